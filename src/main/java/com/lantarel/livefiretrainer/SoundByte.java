/*
 * Holds one audio sample's measurements: its sound level, the moment it was taken, time values
 * derived from it, and the averages, standard deviation, threshold and split sequence number
 * stored alongside it. The constructors set only the level and timestamp, and everything else is
 * set through setters. copyFrom duplicates all the values into another instance, and implementing
 * Serializable lets instances be written with Java object streams.
 */
package com.lantarel.livefiretrainer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SoundByte implements Serializable {

    // combine all the datapoint attributes into this class
    private long rawMillis;
    private long zeroBaseMillis;
    private long splitMillis;
    private double splRaw;
    /**
     * Keeps the level given to the two-argument constructor; setSplRaw changes only splRaw, so
     * this field still holds the first reading unless setOrgSpl is called.
     */
    private double orgSpl;
    private double rmsRaw;
    private double average;
    private double movingAverge;
    private double stdDev;
    private double stdDevThreshold;
    private long splitSeq;
    private boolean isMagChange;
    private int mvAvgSpan;


    public SoundByte() {
        initValues();
    }

    /**
     * Sets both splRaw and orgSpl to the same reading, so they start equal; every other value
     * starts at 0 or false.
     */
    public SoundByte(double splRaw, long sbRawMillis) {
        initValues();
        this.splRaw = splRaw;
        this.orgSpl = splRaw;
        this.rawMillis = sbRawMillis;
    }


    public double getOrgSpl() {
        return orgSpl;
    }

    public void setOrgSpl(double orgSpl) {
        this.orgSpl = orgSpl;
    }

    /**
     * Formats any epoch-millisecond value with the given pattern in US locale and the device's
     * default time zone, since Calendar.getInstance() uses it; a new formatter is built on each
     * call.
     */
    public static String getDate(long milliSeconds,
                                 String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    public double getStdDev() {
        return this.stdDev;
    }

    public void setStdDev(double sd) {
        this.stdDev = sd;
    }

    public double getStdDevThreshold() {
        return stdDevThreshold;
    }

    public void setStdDevThreshold(double stdDevThreshold) {
        this.stdDevThreshold = stdDevThreshold;
    }

    public boolean isMagChange() {
        return isMagChange;
    }

    public void setIsMagChange(boolean isMagChange) {
        this.isMagChange = isMagChange;
    }

    public long getSplitSeq() {
        return splitSeq;
    }

    public void setSplitSeq(long splitSeq) {
        this.splitSeq = splitSeq;
    }

    public double getSplRaw() {
        return splRaw;
    }

    public void setSplRaw(double splRaw) {
        this.splRaw = splRaw;
    }

    public double getRmsRaw() {
        return rmsRaw;
    }

    public void setRmsRaw(double rmsRaw) {
        this.rmsRaw = rmsRaw;
    }

    public long getZeroBaseMillis() {
        return zeroBaseMillis;
    }

    public void setZeroBaseMillis(long zeroBaseMillis) {
        this.zeroBaseMillis = zeroBaseMillis;
    }

    /**
     * Converts milliseconds to seconds with floating division, e.g. 1250 ms gives 1.25, where
     * integer division would give 1.
     */
    public double getZeroBaseSeconds() {
        return zeroBaseMillis / 1000.0;
    }

    /**
     * Fields not listed here, such as stdDev, stdDevThreshold and zeroBaseMillis, keep Java's
     * default of 0 for a new object.
     */
    private void initValues() {
        orgSpl = 0;
        splRaw = 0;
        rmsRaw = 0;
        rawMillis = 0;
        splitMillis = 0;
        splitSeq = 0;
        isMagChange = false;
        movingAverge = 0;
        average = 0;
        mvAvgSpan = 0;
    }

    public long getRawMillis() {
        return rawMillis;
    }

    public void setRawMillis(long sbRawMillis) {
        this.rawMillis = sbRawMillis;
    }

    public long getSplitMillis() {
        return splitMillis;
    }

    public void setSplitMillis(long splitMillis) {
        this.splitMillis = splitMillis;
    }

    public double getSplitSeconds() {
        return splitMillis / 1000.0;
    }

    public void setMovingAverge(double mvgAvg) {
        this.movingAverge = mvgAvg;
    }

    public double getMovingAverge() {
        return movingAverge;
    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public int getMvAvgSpan() {
        return mvAvgSpan;
    }

    public void setMvAvgSpan(int mvAvgSpan) {
        this.mvAvgSpan = mvAvgSpan;
    }

    /**
     * Copies each of the thirteen fields from val, overwriting this object's values; all fields
     * are primitives, so the two objects stay independent afterwards.
     */
    public void copyFrom(SoundByte val) {
        this.setStdDevThreshold(val.getStdDevThreshold());
        this.setStdDev(val.getStdDev());
        this.setAverage(val.getAverage());
        this.setIsMagChange(val.isMagChange);
        this.setMovingAverge(val.getMovingAverge());
        this.setMvAvgSpan(val.getMvAvgSpan());
        this.setRawMillis(val.getRawMillis());
        this.setRmsRaw(val.getRmsRaw());
        this.setSplitMillis(val.getSplitMillis());
        this.setSplitSeq(val.getSplitSeq());
        this.setSplRaw(val.getSplRaw());
        this.setZeroBaseMillis(val.getZeroBaseMillis());
        this.setOrgSpl(val.getOrgSpl());
    }


}
