/*
 * Copies a legacy database file and its sibling "ss" directory tree from external storage to the
 * activity's approved database location, showing progress on the activity's transfer panel.
 * tryThis checks for the legacy file; if it is there, preRun shows the panel and moveIt runs on a
 * new thread, otherwise only the SQL helper is set up. moveIt copies the database through file
 * channels, then xferDirectory walks the "ss" tree recursively, posting each file through
 * progress. From moveIt, postRun always runs last, whether the copy succeeded or not.
 */
package com.lantarel.livefiretrainer.threads;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ThreadMigrate202008 {

    File fileLegacyDB, fileAudio;
    /**
     * Running total of file copies tried across the whole recursive walk, not per directory, so
     * the panel shows for example "File => 7" for the seventh file overall.
     */
    int fileCount = 0;

    LiveFireActivity lfa;
    /**
     * Outcome text, either "Success" or "Failed: " plus the exception message, handed to postRun.
     */
    String resp = null;

    public ThreadMigrate202008(LiveFireActivity activity){
        lfa = activity;
    } // constructor

    public void tryThis(){
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "lantarel" + File.separator + "splits" + File.separator +
                "splits.db";

        fileLegacyDB = new File(fileName);

        if (fileLegacyDB.exists()){
            // preRun changes views directly, so tryThis must be called on the UI thread, while the
            // copy itself runs on the background thread.
            preRun();
            new Thread() {
                public void run() {
                    moveIt();
                }
            }.start();
        } else {
            lfa.instantiateSQL_Helper();
        }
    } // tryThis

    /**
     * Synchronized so two calls on the same instance cannot copy into the same files at once.
     */
    synchronized public void moveIt(){

        FileChannel src = null, dest = null;

        try{
            // copy DB file. if it exists for whatever reason, it will be truncated.

            lfa.fileApprovedDB.createNewFile();

            src = new FileInputStream(fileLegacyDB).getChannel();
            dest = new FileOutputStream(lfa.fileApprovedDB).getChannel();
            // Asks for the whole source length, written from position 0 of the destination, which
            // the output stream has emptied.
            dest.transferFrom(src, 0, src.size());

            // copy the SS directory contents
            File dirSS = new File(lfa.fileApprovedDB.getParent() + "/ss");
            dirSS.mkdirs();

            File dirSrcSS = new File(fileLegacyDB.getParent() + "/ss");
            // The "ss" folder beside the legacy database is mirrored into an "ss" folder beside
            // the approved database.
            xferDirectory(dirSrcSS, dirSS);

            resp = "Success";
        } catch (Exception e){
            Log.e("XFER_FAILED", e.getMessage());
            resp = "Failed: " + e.getMessage();
        } finally{
            // close can throw an exception
            if (src != null){
                try{
                    src.close();
                } catch(Exception e){}
            } // src !null

            if (dest != null){
                try{
                    dest.close();
                } catch (Exception e){}
            }  // dest != null

            // In finally, so the views are restored and the SQL helper started even after an
            // exception.
            postRun(resp);
        } // finally
    } //moveIt

    void xferDirectory(File dirS, File dirD){
        File[] files;
        FileChannel srcC = null, destC = null;

        files = dirS.listFiles();
        // A legacy database without an ss folder has no audio files to copy.
        if (files == null) return;
        String fileName;

        for (int i = 0; i < files.length; i ++){

            fileAudio = files[i];

            if (fileAudio.isDirectory()){
                File newDir = new File(dirD.getAbsolutePath() + File.separator + fileAudio.getName());
                newDir.mkdirs();
                // Recreates the subfolder under the destination and recurses into it, so the tree
                // keeps its shape.
                xferDirectory(fileAudio, newDir);
            } else { // not a directory; copy as normal.

                fileName = fileAudio.getName();
                File destFile = new File(dirD + File.separator + fileName);

                if (destFile.exists()){
                    destFile.delete();
                }

                try {
                    // Counted before copying, so a file that then fails still advances the count.
                    fileCount = fileCount + 1;
                    progress("File => " + fileCount, fileAudio.getName());

                    destFile.createNewFile();
                    srcC = new FileInputStream(fileAudio).getChannel();
                    destC = new FileOutputStream(destFile).getChannel();
                    destC.transferFrom(srcC, 0, srcC.size());
                } catch (Exception e) {
                    // A failed file is only logged and the loop goes on to the next file; resp in
                    // moveIt is not changed by it.
                    Log.e("Xfer", e.getMessage());

                } finally{
                    if (srcC != null){
                        try{
                            srcC.close();
                        } catch(Exception e){}
                    } // srcC != null

                    if (destC != null){
                        try{
                            destC.close();
                        } catch (Exception e){}
                    }  // destC != null
                } // finally
            } // normal file handler
        } // for x < files.length
    } // xferDirectory

    void preRun(){
        lfa.llXFer.setVisibility(View.VISIBLE);
        lfa.scrollView.setVisibility(View.INVISIBLE);
        lfa.tvXferTitle.setText("Starting Upgrade");
    } // preRun

    void postRun(final String status){
        // regardless of success or failure, spin up the SQL connection
        lfa.instantiateSQL_Helper();

        lfa.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // No toast is shown when the status text contains "exist".
                if (!status.contains("exist")) {
                    Utils.toastIt(lfa, "File Upgrade Finished. " + status);
                }
                lfa.llXFer.setVisibility(View.GONE);
                lfa.scrollView.setVisibility(View.VISIBLE);

                lfa.llXFer.invalidate();
                lfa.scrollView.invalidate();
                lfa.tvXferTitle.invalidate();
            }
        });




    } // postRun

    /**
     * Takes two strings: str[0] goes to the title view and str[1] to the date view, as in the call
     * with "File => 3" and a file name.
     */
    void progress(final String... str){
        lfa.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                lfa.tvXferTitle.setText(str[0]);
                lfa.tvXferDate.setText(str[1]);
                lfa.tvXferTitle.invalidate();
                lfa.tvXferDate.invalidate();
                lfa.llXFer.invalidate();
            }
        });
    } // progress
} // class
