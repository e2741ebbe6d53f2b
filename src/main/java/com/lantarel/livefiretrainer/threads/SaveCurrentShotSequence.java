/*
 * Builds a CSV of every sound event in the current ShotSequence and writes it beside the approved
 * database file. save() runs the empty preRun hook on the caller's thread and then starts a new
 * thread that runs doIt. doIt writes a header row and one row per sound event, then hands its
 * result to postRun, which posts to the activity's UI thread and shows an alert only when there is
 * an error message. The static delete builds the same path from any file in that folder and
 * removes the CSV on its own thread, so it needs no instance.
 */
package com.lantarel.livefiretrainer.threads;

import android.util.Log;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.ShotSequence;
import com.lantarel.livefiretrainer.sql.StageMaster;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Writes the current shot sequence to a scratch CSV, tmpSplits.csv, in the folder of
 * fileApprovedDB. The work runs off the UI thread, and only failures are reported back, as an
 * alert.
 */
public class SaveCurrentShotSequence {
    ShotSequence shotSequence;
    StageMaster stageMaster;

    File fileLegacyDB,  fileAudio;



    /**
     * Only its parent folder is used; the CSV is placed next to this file.
     */
    public File fileApprovedDB;
    int fileCount = 0;
    LiveFireActivity lfa;

    public SaveCurrentShotSequence(LiveFireActivity lfa, final File fileApprovedDB, final ShotSequence shotSequence, final StageMaster stageMaster) {
        this.fileApprovedDB = fileApprovedDB;
        this.shotSequence = shotSequence;
        this.stageMaster = stageMaster;
        this.lfa = lfa;
    }

    /**
     * Returns at once; the write finishes later on the background thread, and the user only hears
     * of the outcome through postRun.
     */
    public void save() {
        preRun();
        new Thread() {
            public void run() {
                doIt();
            }
        }.start();
    }
    
    /**
     * Builds the path the same way doIt does, from the parent folder of the given file, so passing
     * the approved database file removes the CSV that save wrote; any exception is logged and the
     * thread ends.
     */
    public static void delete(final File file) {
    	new Thread() {
    		public void run() {
    			try {
    				File f = new File(file.getParent() + "/" + "tmpSplits.csv");
    				if (f.exists()) {
    					f.delete();
    				}
    			} catch (Exception e) {
    				Log.e("delete tmp", e.getMessage());
    			}
    		}
    	}.start();
    }

    /**
     * Null means the last write succeeded; doIt resets it on entry so an earlier failure message
     * is not reported again.
     */
    String resp = null;

    /**
     * Synchronized on this instance, so two save calls on one object write the file one after the
     * other instead of interleaving.
     */
    private synchronized void doIt() {
        resp = null;
        FileWriter shotsFileWriter = null;
        try {

        	String shotsFileName = fileApprovedDB.getParent() + "/" + "tmpSplits.csv";
            File shotsFile = new File(shotsFileName);
            shotsFile.createNewFile();
            // FileWriter opened without append mode truncates the file, so each save replaces the
            // previous contents.
            shotsFileWriter = new FileWriter(shotsFileName);
            shotsFileWriter.append("\"StageDrill/Drill\"," +
                    "\"String ID (Time)\"," +
                    "\"Shot Seq\"," +
                    "\"Splits\"," +
                    "\"Elapsed Splits\"," +
                    "\"Total Seconds\"," +
                    "\"Mag Chg\"," +
                    "\"Raw SPL\"," +
                    "\"DB(est)\"," +
                    "\"Mv Avg\"," +
                    "\"SDV\"," +
                    "\"StdDevPtr\"," +
                    "\"Avg\"," +
                    "\"Span\"" +
                    "\n");

            // Running sum of split times; for splits 1.2, 0 and 0.3 the Elapsed Splits column
            // reads 1.2000, blank, 1.5000, because the zero-split row does not print it.
            double elapsedShotSeconds = 0;
            for (int i = 0; i < shotSequence.getSoundBytesSize(); i++) {
                double shotSplitSeconds = shotSequence.getSoundByte(i).getSplitSeconds();
                elapsedShotSeconds = elapsedShotSeconds + shotSplitSeconds;
                // Milliseconds since the zero base become seconds, so 2500 ms is written as 2.5000
                // in Total Seconds.
                double zeroBaseSeconds = shotSequence.getSoundByte(i).getZeroBaseMillis()/1000d;
                // Events with a positive split fill every column; the rest leave Shot Seq, Splits,
                // Elapsed Splits and Mag Chg empty and keep only Total Seconds and the signal
                // statistics.
                if (shotSplitSeconds > 0) {
                    shotsFileWriter.append(String.format("\"%s\",\"%s\"", stageMaster.getStageName(), ""));
                    // Locale.US keeps the decimal point a dot, so commas stay field separators on
                    // devices whose locale uses a decimal comma.
                    shotsFileWriter.append(String.format(Locale.US,
                            ",%d,%.4f,%.4f,%.4f,%b,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d\n",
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
                            shotSequence.getSoundByte(i).getMvAvgSpan()
                    ));
                }
                else {
                    shotsFileWriter.append(String.format("\"%s\",\"%s\"", stageMaster.getStageName(), ""));
                    shotsFileWriter.append(String.format(Locale.US,
                            ",,,,%.4f,,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d\n",
                            zeroBaseSeconds,
                            shotSequence.getSoundByte(i).getSplRaw(),
                            shotSequence.getSoundByte(i).getRmsRaw(),
                            shotSequence.getSoundByte(i).getMovingAverge(),
                            shotSequence.getSoundByte(i).getStdDev(),
                            shotSequence.getSoundByte(i).getStdDevThreshold(),
                            shotSequence.getSoundByte(i).getAverage(),
                            shotSequence.getSoundByte(i).getMvAvgSpan()
                    ));

                }

            }
            shotsFileWriter.close();

        } catch (Exception e) {
            resp = "Failed to save Current Shot String. Msg=" + e.getMessage();
        } finally {
            if (shotsFileWriter != null)
                try { shotsFileWriter.close(); } catch (Exception e) {}
            // Runs on both paths, so a failure is reported even when the writer could not be
            // opened.
            postRun(resp);
        }

    }

    void preRun() {
    }

    void postRun(final String status) {
        lfa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null status or the text Success shows nothing; any other text is shown as an
                // alert.
                if (status != null && !status.equalsIgnoreCase("Success")) {
                    lfa.helpers.alert(status);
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
