/*
 * Records a finished shot string in two places: a stage_stats row in the SQLite database and a CSV
 * log with one row per sound event. save() starts doIt on a new thread. doIt first makes sure the
 * stage has a database id. It then either inserts a new stats row and picks a fresh log path when
 * the panel is active, or updates the row for a history entry and reuses its file. Finally it
 * writes the CSV. Every outcome goes through postRun, which on the UI thread either shows a toast
 * and calls saveFinished or shows an alert with the error text.
 */
package com.lantarel.livefiretrainer.threads;

import android.content.ContentValues;
import android.database.Cursor;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.ShotSequence;
import com.lantarel.livefiretrainer.Utils;
import com.lantarel.livefiretrainer.sql.GunMaster;
import com.lantarel.livefiretrainer.sql.PersonMaster;
import com.lantarel.livefiretrainer.sql.SQLhelper;
import com.lantarel.livefiretrainer.sql.StageMaster;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveShotSequence{
    ShotSequence shotSequence;
    StageMaster stageMaster;
    SQLhelper sqlHelper;
    float hits, misses;
    GunMaster gunMaster;
    PersonMaster personMaster;
    float startBeepDuration;
    LiveFireActivity lfa;
    /**
     * Compared with MODE_PANEL_ACTIVE to choose between insert and update, and with
     * MODE_PANEL_HISTORY to choose between overwriting and appending to the CSV.
     */
    int modeMainPanel;
    /**
     * Used only outside active mode, as the path of the log file to rewrite.
     */
    String historyFileName;
    /**
     * Outside active mode this is the id of the stage_stats row to update; in active mode doIt
     * replaces it with the new row's id, so the Stat ID column holds the id of the row just
     * written in both cases.
     */
    long historyStatsID;
    /**
     * Used only outside active mode, as the String ID of the first CSV row.
     */
    String historyKey;

    public SaveShotSequence(LiveFireActivity lfa, final ShotSequence shotSequence, final StageMaster stageMaster,
                            final SQLhelper sqlHelper,
                            final float hits, final float misses,
                            GunMaster gunMaster, PersonMaster personMaster,
                            float startBeepDuration, int modeMainPanel, long historyStatsID, String historyFileName, String historyKey
    ) {

        this.lfa = lfa;
        this.shotSequence = shotSequence;
        this.stageMaster = stageMaster;
        this.sqlHelper = sqlHelper;
        this.hits = hits;
        this.misses = misses;
        this.startBeepDuration = startBeepDuration;
        this.personMaster = personMaster;
        this.gunMaster = gunMaster;
        this.modeMainPanel = modeMainPanel;
        this.historyFileName = historyFileName;
        this.historyStatsID = historyStatsID;
        this.historyKey = historyKey;
    }

    public void save() {

        preRun();

        new Thread() {
            public void run() {
                doIt();
            }
        }.start();
    }

    /**
     * resp starts as Success and changes only in a catch, so an empty sound list still reports
     * success with only the database row saved.
     */
    private synchronized void doIt() {
        String resp = "Success";
        // Both formats are applied to the same Date below, so dtShot and the timestamp in the log
        // file name refer to the same second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat shotTimeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        try {

            String stageName = stageMaster.getStageName();
            String stringID;

            // A negative id marks a stage not yet stored; it is looked up by name and inserted if
            // absent, and the resulting id is written back into the shared StageMaster so later
            // saves skip this step.
            if (stageMaster.getStageID() < 0) {

                String dbSql = "select * from stage_master where stage_name = ? ";
                Cursor c;
                c = sqlHelper.getDbSQL().rawQuery(dbSql, new String[]{stageMaster.getStageName()});

                if (c.getCount() == 0) {
                    ContentValues vStage = new ContentValues();
                    vStage.put("stage_name", stageMaster.getStageName());
                    vStage.put("stage_description", stageMaster.getStageDescription());
                    long stageID = sqlHelper.getDbSQL().insert("stage_master", null, vStage);
                    stageMaster.setStageID(stageID);

                } else {
                    c.moveToFirst();
                    // If several rows share the name, the first one returned is used.
                    stageMaster.setStageID(c.getLong(c.getColumnIndex("_ID")));

                }
                c.close();
            }
            
            String logPath;
            String headerString = "\"StageDrill/Drill\"," +
                    "\"String ID (Time)\"," +
                    "\"Shot Seq\"," +
                    "\"Splits\"," +
                    "\"Elapsed Splits\"," +
                    "\"Total Seconds\"," +
                    "\"Mag Chg\"," +
                    "\"Raw SPL\"," +
                    "\"DB(est)\"," +
                    "\"MA\"," +
                    "\"Std Dev\"," +
                    "\"Threshold\"," +
                    "\"Avg\"," +
                    "\"Span\"," +

                    "\"Stat ID\"," +
                    "\"Beep Duration\"" +
                    "\n";
            String shotDate;
            
            if (modeMainPanel == LiveFireActivity.MODE_PANEL_ACTIVE) {

                Date date = new Date();
                String shotTimeStamp = shotTimeStampFormat.format(date);

                shotDate = simpleDateFormat.format(date);
                ContentValues v = new ContentValues();
                v.put("dtShot", shotDate);
                v.put("fk_stage_master", stageMaster.getStageID());
                v.put("total_shots", shotSequence.getOverallShotCnt());
                v.put("total_seconds", shotSequence.getOverallSeconds());
                v.put("first_shot_seconds", shotSequence.getFirstSplitSeconds());
                v.put("mag_changes", shotSequence.getMagChgCnt());
                v.put("mag_change_seconds", shotSequence.getMagChgSplitSeconds());
                v.put("split_count", shotSequence.getOtherSplitCnt());
                v.put("split_seconds", shotSequence.getOtherSplitSeconds());
                // Shots scored are hits plus misses: 8 hits and 2 misses store score_shots 10 and
                // score_hits 8.
                v.put("score_shots", hits + misses);
                v.put("score_hits", hits);
                v.put("fk_gun_master", gunMaster.getGunID());
                v.put("fk_person_master", personMaster.getPersonID());
                v.put("beep_duration", startBeepDuration);
                // The returned row id becomes the Stat ID written on every CSV row.
                historyStatsID = sqlHelper.dbSQL.insert("stage_stats", null, v);
                
                String shotStringFileName = lfa.helpers.getShotStringFileName(shotTimeStamp);
                File file = lfa.helpers.createLogFolder(shotStringFileName);
                // Throwing here skips the CSV and lands in the outer catch, while the stats row
                // inserted above stays in the database.
                if (file == null) {
                	throw new Exception("Could not create log folder structure.");
                }
                /* the actual shot string file */
                logPath = file.getPath() + "/" + shotStringFileName;
                stringID = shotDate;
            }
            else {
            	// Reuses the stored key and file path so the rewritten rows keep the history
            	// entry's identity.
            	stringID = historyKey;
            	
                logPath = historyFileName;

                String updateWhere = "_id = " + historyStatsID;
                ContentValues v = new ContentValues();
                v.put("fk_stage_master", stageMaster.getStageID());
                v.put("total_shots", shotSequence.getOverallShotCnt());
                v.put("total_seconds", shotSequence.getOverallSeconds());
                v.put("first_shot_seconds", shotSequence.getFirstSplitSeconds());
                v.put("mag_changes", shotSequence.getMagChgCnt());
                v.put("mag_change_seconds", shotSequence.getMagChgSplitSeconds());
                v.put("split_count", shotSequence.getOtherSplitCnt());
                v.put("split_seconds", shotSequence.getOtherSplitSeconds());
                v.put("score_shots", hits + misses);
                v.put("score_hits", hits);
                v.put("fk_gun_master", gunMaster.getGunID());
                v.put("fk_person_master", personMaster.getPersonID());
                v.put("beep_duration", startBeepDuration);
                int rowsUpdated;
                rowsUpdated = sqlHelper.getDbSQL().update("stage_stats",
                        v,
                        updateWhere,
                        null);

                // Zero rows means no row has historyStatsID, and the save fails before the file is
                // touched.
                if (rowsUpdated > 0) {
                    //ok
                } else {
                    throw new Exception("Stat update failed");
                }
            }
            /* the shot string */
            if (shotSequence.getSoundBytesSize() > 0) {
                FileWriter shotsFileWriter = null;
                try {
                    // History entries are rewritten from scratch; any other mode opens in append
                    // mode, so the header and rows go after whatever the file already holds.
                    if (modeMainPanel == LiveFireActivity.MODE_PANEL_HISTORY) {
                        shotsFileWriter = new FileWriter(logPath, false);
                    } else {
                        shotsFileWriter = new FileWriter(logPath, true);
                    }


                    shotsFileWriter.append(headerString);

                    double elapsedShotSeconds = 0;
                    for (int i = 0; i < shotSequence.getSoundBytesSize(); i++) {
                        double shotSplitSeconds = shotSequence.getSoundByte(i).getSplitSeconds();
                        elapsedShotSeconds = elapsedShotSeconds + shotSplitSeconds;
                        double zeroBaseSeconds = shotSequence.getSoundByte(i).getZeroBaseMillis()/1000d;
                        // Only the first row carries the stage name and string ID; from the second
                        // row on both are blank, so the rows read as one labelled group.
                        if (i == 1) {
                        	stageName = ""; stringID = "";
                        }
                        if (shotSplitSeconds > 0) {

                            shotsFileWriter.append(String.format("\"%s\",\"%s\"", stageName, stringID));
                            // Same columns as the scratch CSV plus Stat ID and Beep Duration, but
                            // splits, elapsed and total seconds of shot rows are rounded to two
                            // decimals here, while zero-split rows keep four for Total Seconds.
                            shotsFileWriter.append(String.format(Locale.US,
                                    ",%d,%.2f,%.2f,%.2f,%b,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%d,%.2f\n",
                                    shotSequence.getSoundByte(i).getSplitSeq(),
                                    shotSplitSeconds,
                                    elapsedShotSeconds,
                                    zeroBaseSeconds,
                                    shotSequence.getSoundByte(i).isMagChange(),
                                    shotSequence.getSoundByte(i).getSplRaw(),
                                    shotSequence.getSoundByte(i).getRmsRaw(),
                                    shotSequence.getSoundByte(i).getMovingAverge(),
                                    shotSequence.getSoundByte(i).getStdDev(),
                                    shotSequence.getSoundByte(i).getStdDevThreshold(),
                                    shotSequence.getSoundByte(i).getAverage(),
                                    shotSequence.getSoundByte(i).getMvAvgSpan(),
                                    historyStatsID,
                                    startBeepDuration
                            ));
                        }
                        else {
                            shotsFileWriter.append(String.format("\"%s\",\"%s\"", stageName, stringID));
                            shotsFileWriter.append(String.format(Locale.US,
                                    ",,,,%.4f,,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%d,%.2f\n",
                                    zeroBaseSeconds,
                                    shotSequence.getSoundByte(i).getSplRaw(),
                                    shotSequence.getSoundByte(i).getRmsRaw(),
                                    shotSequence.getSoundByte(i).getMovingAverge(),
                                    shotSequence.getSoundByte(i).getStdDev(),
                                    shotSequence.getSoundByte(i).getStdDevThreshold(),
                                    shotSequence.getSoundByte(i).getAverage(),
                                    shotSequence.getSoundByte(i).getMvAvgSpan(),
                                    historyStatsID,
                                    startBeepDuration
                            ));
                        }
                        
                    }

                    shotsFileWriter.close();
                    // Set only after the whole file is written, then stored through
                    // savePreferencesShotStringSavedOnly.
                    lfa.isShotStringSaved = true;
                    lfa.savePreferencesShotStringSavedOnly();
              } catch (Exception e) {
                  // A write failure sets resp but is not rethrown, so the database changes above
                  // remain and the message still reaches postRun.
                  resp = "Could not save string stats. Msg=" + e.getMessage();
                } finally {
                    if (shotsFileWriter != null)
                        try { shotsFileWriter.close(); } catch (Exception e) {}
                }
            }
        } catch (Exception e) {
            resp = "Failed to save shot stats. Msg=" + e.getMessage();
        } finally {
        	// Runs after every path, including a failed stage lookup, so each save ends in one
        	// toast or one alert.
        	postRun(resp);
        }
    }
    void preRun() {
    }

    void postRun(final String resp) {
        lfa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resp != null) {
                    // Only the Success text triggers the toast and saveFinished; any error message
                    // is shown as an alert instead.
                    if (resp.equalsIgnoreCase("Success")) {
                        Utils.toastIt(lfa, lfa.getResources().getString(R.string.saved));
                        lfa.saveFinished();

                    } else {
                        lfa.helpers.alert(resp);
                    }
                }
            }
        });

    }

    void progress(String... values) {
        lfa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }
}
