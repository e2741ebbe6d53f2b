/*
 * Accumulates totals for one drill stage: counts of stages, shots, magazine changes and splits,
 * the seconds for each, and points against maximum points. The add methods sum values across
 * records, and the derived getters turn the sums into averages and display text. Each average
 * returns 0 when its divisor is 0. The N/A checks rely on isScored and maxPoints, so any positive
 * points or maxPoints set through a setter or add method marks the summary as scored.
 */
package com.lantarel.livefiretrainer.dialogs;

import java.util.Locale;

public class StageSummary {

    private String stageMasterName;
    private String stringID;
    private int stageStatsID;
    private int stageMasterFK;
    private String fromDate;
    private String thruDate;
    private String shotStringFileName;
    private long stageCount;
    private double firstShotSeconds;
    private long totalShotCount;
    private double totalSeconds;
    private long magChanges;
    private double magChangeSeconds;
    private long splitCount;
    private double splitSeconds;
    private double points;
    private double maxPoints;
    private boolean isScored;

    private long weapon_id;
    private String weapon_name;
    private long person_id;
    private String person_name;

    private int scoredReps;
    private double scoredElapse;

    /**
     * The constructor sets the defaults through init. The ids are set to -1, which is the value
     * DlgSummary treats as "all" for weapon and person.
     */
    public StageSummary() {

        init();
    }

    public int getScoredReps() {
        return scoredReps;
    }

    public void setScoredReps(int scoredReps) {
        this.scoredReps = scoredReps;
    }

    public double getScoredElapse() {
        return scoredElapse;
    }

    public void setScoredElapse(double scoredElapse) {
        this.scoredElapse = scoredElapse;
    }

    public int getStageStatsID() {
        return stageStatsID;
    }

    public void setStageStatsID(int stageStatsID) {
        this.stageStatsID = stageStatsID;
    }

    public int getStageMasterFK() {
        return stageMasterFK;
    }

    public void setStageMasterFK(int stageMasterFK) {
        this.stageMasterFK = stageMasterFK;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getThruDate() {
        return thruDate;
    }

    public void setThruDate(String thruDate) {
        this.thruDate = thruDate;
    }

    public String getShotStringFileName() {
        return shotStringFileName;
    }

    public void setShotStringFileName(String shotStringFileName) {
        this.shotStringFileName = shotStringFileName;
    }

    public String getStringID() {
        return stringID;
    }

    public void setStringID(String stringID) {
        this.stringID = stringID;
    }

    /**
     * Sets a blank starting state: the name is "Unknown", the ids are -1, and every counter is 0.
     * firstShotSeconds is not set here and keeps Java's default of 0.
     */
    private void init() {

        stageMasterName = "Unknown";
        stringID = "";
        stageCount = 0;
        totalSeconds = 0;
        totalShotCount = 0;
        magChanges = 0;
        magChangeSeconds = 0;
        splitCount = 0;
        splitSeconds = 0;
        points = 0;
        maxPoints = 0;
        isScored = false;

        stageStatsID = -1;
        stageMasterFK = -1;
        weapon_id = -1;
        weapon_name = null;
        person_id = -1;
        person_name = null;

        scoredReps = 0;
        scoredElapse = 0;

    }

    public String getStageMasterName() {
        return stageMasterName;
    }

    public void setStageMasterName(String stageMasterName) {
        this.stageMasterName = stageMasterName;
    }

    long getStageCount() {
        return stageCount;
    }

    public void setStageCount(long stageCount) {
        this.stageCount = stageCount;
    }

    public void addStageCount(long stageCount) {
        this.stageCount += stageCount;
    }

    public double getFirstShotSeconds() {
        return firstShotSeconds;
    }

    public void setFirstShotSeconds(double firstShotSeconds) {
        this.firstShotSeconds = firstShotSeconds;
    }

    public void addFirstShotSeconds(double firstShotSeconds) {
        this.firstShotSeconds += firstShotSeconds;
    }

    public long getTotalShotCount() {
        return totalShotCount;
    }

    public void setTotalShotCount(long totalShotCount) {
        this.totalShotCount = totalShotCount;
    }

    public void addTotalShotCount(long totalShotCount) { this.totalShotCount += totalShotCount; }

    public double getTotalSeconds() {
        return totalSeconds;
    }

    public void setTotalSeconds(double totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    public void addTotalSeconds(double totalSeconds) {
        this.totalSeconds += totalSeconds;
    }

    long getMagChanges() {
        return magChanges;
    }

    public void setMagChanges(long magChanges) {
        this.magChanges = magChanges;
    }

    public void addMagChanges(long magChanges) {
        this.magChanges += magChanges;
    }

    double getMagChangeSeconds() {
        return magChangeSeconds;
    }

    public void setMagChangeSeconds(double magChangeSeconds) {
        this.magChangeSeconds = magChangeSeconds;
    }

    public void addMagChangeSeconds(double magChangeSeconds) {
        this.magChangeSeconds += magChangeSeconds;
    }

    public double getMaxPoints() {
        return maxPoints;
    }

    public void setMaxPoints(double maxPoints) {
        // Only a positive value sets isScored. A value of 0 leaves the flag as it was and never
        // clears it.
        if (maxPoints > 0)
            setScored(true);
        this.maxPoints = maxPoints;
    }

    public void addMaxPoints(double maxPoints) {
        // The check looks at the amount added, not at the new total. Adding 0 or a negative amount
        // leaves isScored unchanged.
        this.maxPoints += maxPoints;
        if (maxPoints > 0)
            setScored(true);
    }

    /**
     * For example, 50 max points and 45 points give 5.
     */
    public double getMissedPoints() {
        return getMaxPoints() - getPoints();
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
        if (points > 0)
            setScored(true);
    }

    public void addPoints(double points) {
        this.points += points;
        if (points > 0)
            setScored(true);
    }

    long getSplitCount() {
        return splitCount;
    }

    public void setSplitCount(long splitCount) {
        this.splitCount = splitCount;
    }

    public void addSplitCount(long splitCount) { this.splitCount += splitCount; }

    double getSplitSeconds() {
        return splitSeconds;
    }

    public void setSplitSeconds(double splitSeconds) {
        this.splitSeconds = splitSeconds;
    }

    public void addSplitSeconds(double splitSeconds) {
        this.splitSeconds += splitSeconds;
    }

    double getAvgStageShots() {
        // The shot count is cast to double so the division is not done on integers. For example,
        // 17 shots over 4 stages give 4.25, not 4.
        return (stageCount > 0 ? (double)totalShotCount / stageCount : 0);
    }

    double getAvgStageSeconds() {
        return (stageCount > 0 ? totalSeconds / stageCount : 0);
    }

    /**
     * The divisor here is scoredReps, not stageCount. So only repetitions counted through
     * setScoredReps affect this average.
     */
    double getAvgScoredElapse() {
        return (scoredReps > 0 ? scoredElapse / scoredReps : 0);
    }

    double getAvgFirstShot() {
        return (stageCount > 0 ? firstShotSeconds / stageCount : 0);
    }

    public double getAvgMagChange() {
        return (magChanges > 0 ? magChangeSeconds / magChanges : 0);
    }

    public double getAvgSplits() {
        return (splitCount > 0 ? splitSeconds / splitCount : 0);
    }

    /**
     * For example, 12 seconds over 8 shots give 1.5 seconds per shot.
     */
    double getAvgSecondsPerShot() {
        return (totalShotCount > 0 ? totalSeconds / totalShotCount : 0);
    }

    String getPctAccuracy() {
        // For example, 45 points of 50 give "90.00". Locale.US keeps the decimal point a dot.
        return (maxPoints > 0 ? String.format(Locale.US, "%.2f", 100 * (points / maxPoints)) : "N/A");
    }

    String getHitMissCount() {
        // Both numbers are truncated to int. For example, 45 points of 50 give "45/5", and 45.7
        // points of 50 give "45/4", because the difference 4.3 becomes 4.
        return (getMaxPoints() > 0 ? String.format("%d/%d", (int)getPoints(), (int)(getMaxPoints() - getPoints())) : "N/A");
    }

    String getHits() {
        // The points value is truncated, so 45.7 is shown as "45".
        return (getMaxPoints() > 0 ? String.format("%d", (int)getPoints()) : "N/A");
    }

    String getMisses() {
        // The missed count is truncated after subtracting. For example, 50 minus 45.7 gives 4.3,
        // which is shown as "4".
        return (getMaxPoints() > 0 ? String.format(Locale.US, "%d", (int)(getMaxPoints() - getPoints())) : "N/A");
    }

    boolean isScored() {
        return isScored;
    }

    public void setScored(boolean scored) {
        isScored = scored;
    }

    public long getWeapon_id() {
        return weapon_id;
    }

    public void setWeapon_id(long weapon_id) {
        this.weapon_id = weapon_id;
    }

    public String getWeapon_name() {
        return weapon_name;
    }

    public void setWeapon_name(String weapon_name) {
        this.weapon_name = weapon_name;
    }

    public long getPerson_id() {
        return person_id;
    }

    public void setPerson_id(long person_id) {
        this.person_id = person_id;
    }

    public String getPerson_name() {
        return person_name;
    }

    public void setPerson_name(String person_name) {
        this.person_name = person_name;
    }

}
