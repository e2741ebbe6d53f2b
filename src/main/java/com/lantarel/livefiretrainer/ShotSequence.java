/*
 * Holds the timed sound-level samples (SoundByte) of one string of shots and finds the shots in
 * them. addShot collects the samples. analyzeByStdDev then drops leading quiet samples, converts
 * raw levels to dB against the first remaining sample's time, skips the start-beep window, smooths
 * the levels with a forward moving average, and sets a threshold of the loudest average minus a
 * chosen multiple of their standard deviation, never below minimumShotThreshold. Each rise to that
 * threshold is marked as a shot with its split time, and calculateSplits then totals counts and
 * split times by kind and, in par mode, drops the samples after the par time. The tuning values
 * come from the constructors or setters and are only read when analyzeByStdDev runs.
 */
package com.lantarel.livefiretrainer;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class ShotSequence implements Serializable {

    /**
     * Lowest threshold in dB that a shot must reach; a computed threshold below it is raised to
     * it.
     */
    public double minimumShotThreshold = 0;
    public static final int STD_DEV_SCROLL_MAX = 30;
    // multiples of the standard deviation below the loudest level that count as a shot (smaller = more sensitive)
    public double[] aStdDev = new double[]{2.0, 1.75, 1.5, 1.25, 1.0, 0.75, 0.5, 0.4, 0.3, 0.2, 0.1};

    /**
     * Index into aStdDev; setStdDevPtr keeps it and stdDevFactor in step.
     */
    int stdDevPtr;
    // multiplier taken from aStdDev at stdDevPtr
    private double stdDevFactor;
    /**
     * Threshold in dB from the last analyzeByStdDev, or minimumShotThreshold when that run stopped
     * early.
     */
    private double stdDevThreshold;

    // moving average span setting (0 - 6)
    private int mvAvgSpan;
    private boolean isPar;
    private float parSeconds;

    private ArrayList<SoundByte> soundBytes;

    private long overallShotCnt;
    private double overallSeconds;
    private double firstSplitSeconds;
    private long magChgCnt;
    private double magChgSplitSeconds;
    private long otherSplitCnt;
    private double otherSplitSeconds;

    private long elapsedMillis;
    private double elapsedSeconds;

    private long parMillis;

    private boolean liveIsRising;
    private SoundByte liveCurrentSB;
    private SoundByte livePriorSB;
    private SoundByte liveLastShot;

    /**
     * dB statistics of the moving averages from the last analyzeByStdDev.
     */
    public double maxDB;
    public double avgDB;
    public double minDB;

    private boolean bIncludeBeep;
    private double beepDurationSeconds;
    private long beepDurationMillis;
    // scale used to convert the raw sound level to dB
    private static final double GAIN = 2500. / Math.pow(10.0, 4.5);

    public ShotSequence(double minSd) {
        minimumShotThreshold = minSd;
        initValues();
    }

    private void initValues() {

        aStdDev = new double[STD_DEV_SCROLL_MAX + 1];
        double dval = 2.1;
        // Index 0 is 2.1, index 15 is 1.05, and index 30 comes out at about zero; any negative
        // drift is clamped to 0.
        for (int i = 0; i <= STD_DEV_SCROLL_MAX; i++) {
            aStdDev[i] = dval;
            dval -= .07;
            if (dval < 0) dval = 0;

        }

        // Index 15 gives a factor of 1.05.
        setStdDevPtr(15);

        mvAvgSpan = 3;

        soundBytes = new ArrayList<SoundByte>();

        elapsedMillis = 0;
        parSeconds = 0.0f;
        isPar = false;

        liveCurrentSB = null;
        liveIsRising = false;
        liveLastShot = null;
        livePriorSB = null;

        elapsedSeconds = 0.0;

        initMetrics();

        beepDurationMillis = 0;
        beepDurationSeconds = 0.0;
        bIncludeBeep = true;

    }

    public ShotSequence(int stdDevPtr, int movingAverageSpan, double minSd) {
        minimumShotThreshold = minSd;
        initValues();
        // The pointer and span are set only after initValues has rebuilt aStdDev, so they index
        // the 31-entry table.
        setStdDevPtr(stdDevPtr);
        setMovingAverageSpan(movingAverageSpan);

    }

    public double getStdDevThreshold() {
        return stdDevThreshold;
    }

    public void setStdDevThreshold(double d) {
        stdDevThreshold = d;
    }

    public boolean isbIncludeBeep() {
        return bIncludeBeep;
    }

    public void setbIncludeBeep(boolean bib) {
        bIncludeBeep = bib;
    }

    public int getStdDevPtr() {
        return stdDevPtr;
    }

    public void setStdDevPtr(int stddevptr) {
        stdDevPtr = stddevptr;
        // An index outside 0 to 30 falls back to 4, which has a factor of about 1.82.
        if (stdDevPtr < 0 || stdDevPtr >= aStdDev.length) {
            stdDevPtr = 4;
            stdDevFactor = aStdDev[stdDevPtr];
            return;
        }
        stdDevFactor = aStdDev[stddevptr];
    }

    public int getMovingAverageSpan() {
        return mvAvgSpan;
    }

    public void setMovingAverageSpan(int span) {
        mvAvgSpan = span;
        // A span outside 0 to 6 falls back to 3; analyzeByStdDev averages twice the span, so 3
        // means 6 samples and 0 means no averaging.
        if (mvAvgSpan < 0 || mvAvgSpan > 6)
            mvAvgSpan = 3;
    }

    public double getBeepDurationSeconds() {
        return beepDurationSeconds;
    }

    public void setBeepDurationSeconds(double b) {
        beepDurationSeconds = b;
    }

    public boolean isPar() {
        return isPar;
    }

    public void setIsPar(boolean par) {
        isPar = par;
    }

    public float getParSeconds() {
        return parSeconds;
    }

    public void setParSeconds(float par) {
        parSeconds = par;
    }

    public double getOverallSeconds() {
        return overallSeconds;
    }

    public long getOverallShotCnt() {
        return overallShotCnt;
    }

    public double getOverallSplitAverage() {
        double avg = 0.0;
        if (overallShotCnt > 0)
            avg = overallSeconds / overallShotCnt;
        return avg;
    }

    public double getFirstSplitSeconds() {
        return firstSplitSeconds;
    }

    public long getMagChgCnt() {
        return magChgCnt;
    }

    public double getMagChgSplitSeconds() {
        return magChgSplitSeconds;
    }

    public double getMagChgSplitAverage() {
        double avg = 0.0;
        if (magChgCnt > 0)
            avg = magChgSplitSeconds / magChgCnt;
        return avg;
    }

    public long getOtherSplitCnt() {
        return otherSplitCnt;
    }

    public double getOtherSplitSeconds() {
        return otherSplitSeconds;
    }

    public double getOtherSplitAverage() {
        double avg = 0.0;
        if (otherSplitCnt > 0)
            avg = otherSplitSeconds / otherSplitCnt;
        return avg;
    }

    private void initMetrics() {
        overallSeconds = 0.0;
        overallShotCnt = 0;

        firstSplitSeconds = 0.0;
        magChgCnt = 0;
        magChgSplitSeconds = 0.0;
        otherSplitCnt = 0;
        otherSplitSeconds = 0.0;
    }

    public ArrayList<SoundByte> getSoundBytes() {
        return soundBytes;
    }

    public void setSoundBytes(ArrayList<SoundByte> sbArray) {
        soundBytes = sbArray;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public void setElapsedMillis(long elapsedMillisValue) {
        elapsedMillis = elapsedMillisValue;
    }

    public double getElapsedSeconds() {
        // Computed from elapsedMillis, so setElapsedMillis changes it; the elapsedSeconds field is
        // not used.
        return elapsedMillis / 1000.;
    }

    /**
     * Only the level and time are stored; the spectrum argument is not used.
     */
    public void addShot(double shotSoundPressureLevel, long elapsedTimeMillis, short[] shotSpectrum) {
        SoundByte sb;
        sb = new SoundByte(shotSoundPressureLevel, elapsedTimeMillis);
        soundBytes.add(sb);
    }

    public void addShot(SoundByte sb) {
        soundBytes.add(sb);
    }

    private void calcRMS(int n) {
        soundBytes.get(n).setSplitMillis(0);
        // Times are rebased on the first sound byte, so the list must not be empty and byte 0 must
        // already be the first loud one.
        long zeroBaseMillis = soundBytes.get(n).getRawMillis() - soundBytes.get(0).getRawMillis();
        soundBytes.get(n).setZeroBaseMillis(zeroBaseMillis);

        double splRaw = soundBytes.get(n).getSplRaw();
        double rms;
        // A non-positive raw level cannot take a logarithm, so it is stored as 0 dB.
        if (splRaw <= 0) {
            rms = 0.0;
        } else {
            rms = 20. * Math.log10(splRaw / GAIN);
        }
        soundBytes.get(n).setRmsRaw(rms);

    }

    /**
     * Only bytes with a split time above 0, the marked shot starts, are counted. For splits of
     * 1.2, 0.3, 2.0 (a magazine change) and 0.25 s this gives 4 shots, a first split of 1.2, one
     * magazine change of 2.0, and two other splits totalling 0.55. overallSeconds ends as the
     * rebased time of the last counted shot.
     */
    public void calculateSplits() {
        int firstValidShot = -99;
        initMetrics();

        for (int n = 0; n < soundBytes.size(); n++) {
            SoundByte sb = soundBytes.get(n);
            if (isPar && sb.getZeroBaseSeconds() > parSeconds) {
                // sound bytes from here on lie past the par time and are dropped
                firstValidShot = n;
                break;
            }
            if (sb.getSplitSeconds() > 0.0) {
                overallShotCnt++;
                overallSeconds = sb.getZeroBaseSeconds();
                if (overallShotCnt == 1) firstSplitSeconds = sb.getSplitSeconds();
                if (sb.isMagChange()) {
                    magChgCnt++;
                    magChgSplitSeconds += sb.getSplitSeconds();
                } else {
                    // The first shot's split, measured from time zero, is kept only in
                    // firstSplitSeconds and not added to the other splits.
                    if (overallShotCnt > 1) {
                        otherSplitCnt++;
                        otherSplitSeconds += sb.getSplitSeconds();
                    }
                }
            }
        }

        // Removal runs from the end of the list backward so that the indexes still to be removed
        // stay valid.
        if (firstValidShot > 0) {
            for (int i = soundBytes.size() - 1; i >= firstValidShot; i--)
                soundBytes.remove(i);
        }

    }

    public SoundByte getSoundByte(int i) {
        SoundByte sb = null;
        if (i >= 0 && i < soundBytes.size())
            sb = soundBytes.get(i);
        return sb;
    }

    public int getSoundBytesSize() {
        int i = 0;
        if (soundBytes != null)
            i = soundBytes.size();
        return i;
    }

    public double getTotalOfSplits() {
        SoundByte sb;
        double total = 0.0;

        // Starting at 1 leaves out byte 0's split.
        for (int n = 1; n < soundBytes.size(); n++) {
            sb = soundBytes.get(n);
            if (sb.getSplitSeconds() > 0.0) {
                total += sb.getSplitSeconds();
            }
        }
        return total;
    }

    public void clearMagChanges() {
        for (int n = 0; n < soundBytes.size(); n++) {
            SoundByte soundByte = soundBytes.get(n);
            soundByte.setIsMagChange(false);
        }
    }

    /**
     * synchronized so that two analyses of this sequence cannot run at once on different threads.
     */
    public synchronized void analyzeByStdDev() {
        // Gives twice the span setting, e.g. span 3 averages 6 samples.
        int movingAvgSpan = (((mvAvgSpan - 3) * 2) + 6);
        SoundByte sb = null;
        long splitSeq = 0;
        double total_Pt = 0.0;
        double total_Sq_Pt = 0.0;
        double zeroBaseMillis = 0.0;
        double s1 = 0.0;
        double s2 = 0.0;
        double s3 = 0.0;
        double div = 0.0;
        maxDB = 0.0;
        minDB = 999.;
        int begin_moving_average = 0;
        int count_RMSs = 0;
        int i;
        int n;

        stdDevThreshold = minimumShotThreshold;

        initMetrics();
        avgDB = 0.0;

        beepDurationMillis = (long) (beepDurationSeconds * 1000);

        int nbrSoundBytes = soundBytes.size();

        // drop leading empty or quiet sound bytes
        for (int nStatToss = 0; nStatToss < nbrSoundBytes; nStatToss++) {
            sb = soundBytes.get(0);
            if (sb == null) {
                soundBytes.remove(0);
                continue;
            }

            if (sb.getOrgSpl() > 10) break;

            soundBytes.remove(0);
        }

        // Taken after trimming; it is -1 when the list is empty.
        int endAnalysis = soundBytes.size() - 1;

        for (n = 0; n < soundBytes.size(); n++) {
            sb = soundBytes.get(n);
            sb.setIsMagChange(false);
            sb.setMvAvgSpan(0);
            sb.setAverage(0);
            sb.setStdDevThreshold(0);
            sb.setStdDev(0);
            sb.setSplitSeq(0);
            // Run after trimming so every zero-based time counts from the first loud byte.
            calcRMS(n);
        }

        // skip the sound bytes that belong to the start beep
        begin_moving_average = 0;
        for (n = 0; n < soundBytes.size(); n++) {
            sb = soundBytes.get(n);
            zeroBaseMillis = sb.getZeroBaseMillis();
            // Bytes within the beep duration plus 80 ms are skipped; with a 0.5 s beep, bytes up
            // to 580 ms are left out.
            if (zeroBaseMillis > (beepDurationMillis + 80)) break;
            begin_moving_average++;
        }
        // If every byte falls inside the beep window, the analysis starts at byte 0 instead of
        // finding nothing.
        if (begin_moving_average >= soundBytes.size()) {
            begin_moving_average = 0;
        }

        count_RMSs = 0;

        total_Pt = 0.0;
        total_Sq_Pt = 0.0;
        double currentSD = 0.0;
        maxDB = 0.0;
        minDB = 99999;

        for (n = begin_moving_average; n < soundBytes.size(); n++) {
            sb = soundBytes.get(n);
            i = n + movingAvgSpan;
            // The average looks forward over bytes n to n+span-1, so the last span bytes have too
            // few followers and get 0.
            if (i < soundBytes.size()) {
                double moving_average = 0.0;
                if (movingAvgSpan > 0) {
                    for (i = n; i < n + movingAvgSpan; i++) {
                        moving_average += soundBytes.get(i).getRmsRaw();
                    }
                    moving_average = moving_average / movingAvgSpan;
                } else {
                    moving_average = sb.getRmsRaw();
                }

                sb.setMovingAverge(moving_average);
                if (moving_average > maxDB) {
                    maxDB = moving_average;
                }
                if (moving_average < minDB) {
                    minDB = moving_average;
                }
                total_Pt += moving_average;
                count_RMSs++;
            } else {
                sb.setMovingAverge(0);
            }
        }

        // With no averaged byte there is no mean or deviation to compute, so the method leaves the
        // metrics at zero.
        if (count_RMSs <= 0) {
            return;
        }

        avgDB = total_Pt / count_RMSs;
        count_RMSs = 0;
        // variance
        for (n = begin_moving_average; n <= endAnalysis; n++) {
            sb = soundBytes.get(n);

            if (sb.getMovingAverge() > 0.0) {
                s1 = sb.getMovingAverge();
                s2 = s1 - avgDB;
                s2 = Math.pow(s2, 2.0);
                total_Sq_Pt += s2;
                count_RMSs++;
            }
        }

        // This is the population standard deviation of the averages about avgDB.
        div = total_Sq_Pt / count_RMSs;
        s3 = Math.sqrt(div);
        currentSD = s3;

        // For example, with a maximum of 80 dB, a deviation of 10 and a factor of 1.05 the
        // threshold is 69.5 dB; with a minimum of 75 it becomes 75.
        stdDevThreshold = maxDB - (stdDevFactor * currentSD);
        if (stdDevThreshold < minimumShotThreshold) // test if below static minimum
            stdDevThreshold = minimumShotThreshold;

        // A threshold at or below the mean would mark most of the string as one long shot, so no
        // shots are marked and the metrics stay zero.
        if (stdDevThreshold <= avgDB) return;

        elapsedMillis = 0L;
        boolean within_a_shot = false;

        // A shot starts where the average first reaches the threshold and ends where it falls
        // below it, so each loud stretch counts once. Shots at 1200 ms and 1500 ms get splits of
        // 1200 and 300 ms.
        for (n = begin_moving_average; n <= endAnalysis; n++) {
            sb = soundBytes.get(n);

            sb.setStdDev(currentSD);
            sb.setStdDevThreshold(stdDevThreshold);
            sb.setAverage(avgDB);
            sb.setMvAvgSpan(mvAvgSpan);

            if (within_a_shot == false) {
                if (sb.getMovingAverge() >= sb.getStdDevThreshold()) {
                    splitSeq++;
                    within_a_shot = true;
                    sb.setSplitSeq(splitSeq);
                    sb.setSplitMillis(sb.getZeroBaseMillis() - elapsedMillis);
                    elapsedMillis = sb.getZeroBaseMillis();
                }
            } else if (sb.getMovingAverge() < sb.getStdDevThreshold()) {
                within_a_shot = false;
            }
        }

        // Run after the marking because it reads the split times set above and may cut off bytes
        // past the par time.
        calculateSplits();

        // backfill the skipped beep sound bytes with their raw levels
        for (n = 0; n < begin_moving_average; n++) {
            // calculateSplits may have shortened the list, so a beep byte that is gone makes get
            // throw and the loop stops.
            try {
                sb = soundBytes.get(n);
                // The beep bytes were left out of the averaging, so their own dB level is used as
                // their average.
                sb.setMovingAverge(sb.getRmsRaw());
            } catch (Exception ex) {
                Log.e("ShotSequence backfill", ex.getMessage().toString());
                break;
            }
        }


        return;
    }

    private boolean isBelowMinimumShotThreshold(double value) {
        boolean b = false;
        if (value < minimumShotThreshold) b = true;
        return b;
    }
}
