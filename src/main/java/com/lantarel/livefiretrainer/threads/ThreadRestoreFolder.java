/*
 * Restores a database file and an optional "ss" folder from a backup, taken either from a Storage
 * Access Framework tree Uri or from a plain directory. Each entry point first calls preRun on the
 * caller's thread to show the transfer panel, then starts a background thread. That thread copies
 * the database into tmp.db beside the live file, copies "ss" into "sstmp", swaps both into place
 * and ends with postRun. progress and postRun post their view updates through runOnUiThread, and
 * both doIt methods are synchronized on this instance, so restores started from one object run one
 * at a time.
 */
package com.lantarel.livefiretrainer.threads;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ThreadRestoreFolder {
    /**
     * Shared activity whose views, database helper and fileApprovedDB field are read and replaced
     * during a restore.
     */
    LiveFireActivity lfa;
    /**
     * Set only by save(Uri) and read by doIt on the worker thread.
     */
    Uri uri;
    /**
     * Set only by save(File) before save_19 starts its thread; doIt_19 dereferences it, so calling
     * save_19 directly without setting it fails the restore.
     */
    File srcPath = null;

    public ThreadRestoreFolder(LiveFireActivity lfa) {
        this.lfa=lfa;
    }

    public void save(Uri uri) {
        this.uri=uri;
        save();
    }

    public void save(File path) {
        this.srcPath=path;
        save_19();
    }

    public void save_19() {
        // preRun touches views, so these entry points must be called on the UI thread.
        preRun();
        Thread t = new Thread() {
            public void run() {
                doIt_19();
            }
        };
        t.start();
    }

    private void save() {
        preRun();
        Thread t = new Thread() {
            public void run() {
                doIt();
            }
        };
        t.start();
    }

    synchronized private void doIt() {
        FileOutputStream fos;
        File file;
        File tmp;
        ParcelFileDescriptor pfd;
        FileInputStream input;
        FileChannel src = null;
        FileChannel dst = null;
        String status="Success";
        try {
            // findFile returns null when the tree has no document with the live database's file
            // name, which is turned into the "not found" failure below.
            DocumentFile docDir = DocumentFile.fromTreeUri(lfa, uri);
            DocumentFile df = docDir.findFile(lfa.fileApprovedDB.getName());
            if (df == null)
                throw new Exception("Splits database not found.");
            pfd = lfa.getContentResolver().openFileDescriptor(df.getUri(), "r");
            input = new FileInputStream(pfd.getFileDescriptor());
            tmp = new File(lfa.fileApprovedDB.getParent() + File.separator + "tmp.db");
            if (tmp.exists()) tmp.delete();
            tmp.createNewFile();
            fos = new FileOutputStream(tmp);
            src = input.getChannel();
            dst = fos.getChannel();
            // Copies the whole source in one call, from offset 0 for src.size() bytes, into the
            // freshly created tmp.db.
            dst.transferFrom(src, 0, src.size());
            dst.close();
            src.close();
            input.close();
            fos.close();
            pfd.close();
            // At this point the live database is still untouched; any failure up to the delete
            // below leaves it in place, with tmp.db left behind.
            progress(lfa.getString(R.string.ThreadRestoreFolder_status_1));

            // Restore the audio log folder through a temp folder, if the backup has one
            DocumentFile documentDirectory = docDir.findFile("ss");
            if (documentDirectory!=null) {
                File tmpDir = new File(lfa.fileApprovedDB.getParent()+File.separator+"sstmp");
                if (tmpDir.exists())
                    Utils.deleteRecursive(tmpDir);
                tmpDir.mkdir();
                xferDirectory(documentDirectory, tmpDir);
                // The old folder is deleted before the rename, so if the rename fails the old
                // audio files are already gone and the exception skips the database swap.
                file = new File(lfa.fileApprovedDB.getParent()+File.separator+"ss");
                String thePath = file.getAbsolutePath();
                try {
                    Utils.deleteRecursive(file);
                } catch (Exception ignored) {}
                if (!tmpDir.renameTo(new File(thePath)))
                    throw new Exception("Failed to rename temp Audio Log Folder");
            }

            lfa.fileApprovedDB.delete();
            // The result of this rename is not read; success is judged by the existence check on
            // the re-created path that follows.
            tmp.renameTo(lfa.fileApprovedDB);
            // Replaces the activity's shared File with one built from getDB_FileName, so later
            // readers see the path the existence check tested.
            lfa.fileApprovedDB = new File(lfa.getDB_FileName());
            if (!lfa.fileApprovedDB.exists())
                throw new Exception("Database file not created.");
            progress("Restore completed");
        } catch (Exception e) {
            // Any text other than "Success" (compared without case) is treated as a failure by
            // postRun.
            status="Failed to restore Splits. Msg="+ e.getMessage();
            Log.e("RestoreDoIt", Log.getStackTraceString(e));
        } finally {
            // Closes channels only when an exception skipped the explicit closes; closing a
            // channel that is already closed has no effect. postRun runs on every outcome.
            if (src!=null)
                try {src.close();} catch (Exception ignored) {}
            if (dst!=null)
                try {dst.close();} catch (Exception ignored) {}
            postRun(status);
        }
    }

    /**
     * Recreates the tree under source inside destDir, depth first, copying each file's bytes
     * through its content Uri.
     */
    private void xferDirectory(DocumentFile source, File destDir) throws Exception {
        FileChannel src = null;
        FileChannel dst = null;
        ParcelFileDescriptor pfd;
        FileInputStream input=null;
        FileOutputStream fos=null;
        File file;
        try {
            DocumentFile[] list = source.listFiles();
            for (DocumentFile df : list) {
                if (df.isDirectory()) {
                    file = new File(destDir + File.separator + df.getName());
                    file.mkdir();
                    xferDirectory(df, file);
                    // Posted after the subfolder finishes; getParentFile of a child is the folder
                    // being listed, so the message names that folder.
                    progress("Restoring audio files for folder: " + df.getParentFile().getName());
                } else {
                    pfd = lfa.getContentResolver().openFileDescriptor(df.getUri(), "r");
                    input = new FileInputStream(pfd.getFileDescriptor());
                    file = new File(destDir + File.separator + df.getName());
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    src = input.getChannel();
                    dst = fos.getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    input.close();
                    fos.close();
                    pfd.close();
                    // Nulling after a clean copy lets the finally block close only the streams of
                    // an iteration that failed part way.
                    input = null;
                    fos = null;
                    src = null;
                    dst = null;
                }
            }
        } catch (Exception e) {
            // Rethrows unchanged so doIt reports the failure and skips the swap.
            throw e;
        } finally {
            if (src!=null)
                try {src.close();} catch (Exception ignored) {}
            if (dst!=null)
                try {dst.close();} catch (Exception ignored) {}
            if (input!=null)
                try {input.close();} catch (Exception ignored) {}
            if (fos!=null)
                try {fos.close();} catch (Exception ignored) {}
        }
    }

    synchronized private void doIt_19() {
        FileOutputStream fos;
        File file;
        File tmpDB;
        FileInputStream input;
        FileChannel src = null;
        FileChannel dst = null;
        String status="Success";

        try {
            // Closed again here even though preRun already called closeDatabase; the finally block
            // below calls instantiateSQL_Helper on every outcome, which the Uri path does not do.
            lfa.sqlHelper.closeDatabase();
            // Expects the layout srcPath/splits_bk/<database name>, with the "ss" folder as a
            // sibling of that file inside splits_bk.
            file = new File(srcPath.getAbsolutePath() + File.separator + "splits_bk" + File.separator + lfa.fileApprovedDB.getName());
            if (!file.exists())
                throw new Exception("Splits database not found.");
            input = new FileInputStream(file);
            tmpDB = new File(lfa.fileApprovedDB.getParent() + File.separator + "tmp.db");
            if (tmpDB.exists()) tmpDB.delete();
            tmpDB.createNewFile();
            fos = new FileOutputStream(tmpDB);
            src = input.getChannel();
            dst = fos.getChannel();
            dst.transferFrom(src, 0, src.size());
            dst.close();
            src.close();
            input.close();
            fos.close();
            // Same ordering as doIt: the live database is only deleted after the audio folder has
            // been swapped in.
            progress(lfa.getString(R.string.ThreadRestoreFolder_status_1));

            // Restore the audio log folder through a temp folder, if the backup has one
            File tmpDir;
            File audioSourceDir = new File(file.getParent() + File.separator + "ss");
            if (audioSourceDir.exists()) {
                tmpDir = new File(lfa.fileApprovedDB.getParent() + File.separator + "sstmp");
                if (tmpDir.exists())
                    Utils.deleteRecursive(tmpDir);
                tmpDir.mkdir();
                xferDirectory(audioSourceDir, tmpDir);
                file = new File(lfa.fileApprovedDB.getParent() + File.separator + "ss");
                String fpath = file.getAbsolutePath();
                try {
                    Utils.deleteRecursive(file);
                } catch (Exception ignored) {}
                if (!tmpDir.renameTo(new File(fpath)))
                    throw new Exception("failed to rename audio log temp directory.");
            }
            lfa.fileApprovedDB.delete();
            tmpDB.renameTo(lfa.fileApprovedDB);
            lfa.fileApprovedDB = new File(lfa.getDB_FileName());
            if (!lfa.fileApprovedDB.exists())
                throw new Exception("Database file not created.");
            progress("Restore completed");
        } catch (Exception e) {
            status="Failed to restore Splits. Msg="+ e.getMessage();
            // Unlike doIt, the trace goes to standard error rather than the Android log.
            e.printStackTrace();
        } finally {
            if (src!=null)
                try {src.close();} catch (Exception ignored) {}
            if (dst!=null)
                try {dst.close();} catch (Exception ignored) {}
            lfa.instantiateSQL_Helper();
            postRun(status);
        }
    }

    private void xferDirectory(File source, File destDir) throws Exception {
        FileChannel src = null;
        FileChannel dst = null;
        FileInputStream input=null;
        FileOutputStream fos=null;
        File file;
        try {
            // listFiles returns null if source cannot be listed, which makes the loop throw and
            // fails the whole restore.
            File[] list = source.listFiles();
            for (File srcFile : list) {
                if (srcFile.isDirectory()) {
                    file = new File(destDir + File.separator + srcFile.getName());
                    file.mkdir();
                    xferDirectory(srcFile, file);
                    // srcFile's parent is source, so this names the folder being listed, after its
                    // subfolder is done.
                    progress("Restoring audio files for folder: " + srcFile.getParentFile().getName());
                } else {
                    input = new FileInputStream(srcFile);
                    file = new File(destDir + File.separator + srcFile.getName());
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    src = input.getChannel();
                    dst = fos.getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    input.close();
                    fos.close();
                    input = null;
                    fos = null;
                    src = null;
                    dst = null;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (src!=null)
                try {src.close();} catch (Exception ignored) {}
            if (dst!=null)
                try {dst.close();} catch (Exception ignored) {}
            if (input!=null)
                try {input.close();} catch (Exception ignored) {}
            if (fos!=null)
                try {fos.close();} catch (Exception ignored) {}
        }
    }

    /**
     * Runs on the caller's thread before the worker starts; the title stays "Backup Starting"
     * until the first progress message replaces it.
     */
    void preRun() {
        // Stays true until postRun clears it on the UI thread, covering the whole restore.
        lfa.isIntentProcessing = true;
        lfa.sqlHelper.closeDatabase();
        lfa.llXFer.setVisibility(View.VISIBLE);
        lfa.scrollView.setVisibility(View.INVISIBLE);
        lfa.tvXferWarn.setVisibility(View.GONE);
        lfa.tvXferTitle.setText("Backup Starting");
    }

    /**
     * Called from the worker thread; all view changes are posted so they run on the UI thread.
     */
    void postRun(String status) {
        lfa.runOnUiThread(new Runnable() {
            public void run() {
                lfa.isIntentProcessing = false;
                lfa.llXFer.setVisibility(View.GONE);
                lfa.tvXferWarn.setVisibility(View.VISIBLE);
                lfa.scrollView.setVisibility(View.VISIBLE);
                lfa.llXFer.invalidate();
                lfa.scrollView.invalidate();
                lfa.tvXferTitle.invalidate();
                // A null status skips both dialogs, but the panels are still reset above.
                if (status!=null) {
                    if (status.equalsIgnoreCase("Success")) {
                        // Both outcomes show the shut-down dialog with the status text; only
                        // success adds a toast.
                        lfa.helpers.alertRestoreShutDown(status);
                        Utils.toastIt(lfa, status);
                    } else {
                        lfa.helpers.alertRestoreShutDown(status);
                    }
                }

            }
        });

    }

    /**
     * Needs at least one argument; only the first string is shown and any others are ignored.
     */
    void progress(String... status) {
        lfa.runOnUiThread(new Runnable() {
            public void run() {
                lfa.tvXferTitle.setText(status[0]);
                lfa.tvXferTitle.invalidate();
                lfa.llXFer.invalidate();
            }
        });
    }
}
