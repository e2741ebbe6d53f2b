package com.lantarel.livefiretrainer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.Utils;
import com.lantarel.livefiretrainer.sql.SQLhelper;
import com.lantarel.livefiretrainer.threads.ThreadBackupFolder;
import com.lantarel.livefiretrainer.threads.ThreadExport;
import com.lantarel.livefiretrainer.threads.ThreadRestoreFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;

public class FileAccess {

    /**
     * These request codes come back through processIntent and must stay distinct from any other
     * code the activity passes to startActivityForResult. BACKUP_DB and RESTORE_DB are dispatched
     * there but no method of this class launches them.
     */
    private static final int BACKUP_DB = 2;   // alphabetical order
    private static final int BACKUP_DB_FOLDER = 12;   // alphabetical order
    private static final int EXPORT_FILE = 4;   // alphabetical order
    private static final int RESTORE_DB = 3;   // alphabetical order
    private static final int RESTORE_DB_FOLDER = 13;   // alphabetical order

    private static final String BAD_DATA = " {bad values ignored}";

    private LiveFireActivity liveFireActivity;
    /**
     * Used as-is when the approved DB path has no "/Android" part.
     */
    private String download_folder  = "/sdcard/Download";

    public FileAccess(LiveFireActivity liveFireActivity) {
        super();

        this.liveFireActivity = liveFireActivity;

        // determine the download folder from the part of the approved path before "/Android"
        String approvedRoot = liveFireActivity.fileApprovedDB.getAbsolutePath();
        // The search starts at index 2 so a "/Android" at the very start of the path is never
        // matched. For example, "/storage/emulated/0/Android/data/x/splits.db" gives
        // "/storage/emulated/0/Download". When "/Android" is not found (-1), the
        // "/sdcard/Download" default is kept.
        int androidIndex = approvedRoot.indexOf("/Android", 2);
        if (androidIndex > 0)
            download_folder =
                approvedRoot.substring(0, androidIndex) + File.separator + "Download";
    }

    // backup the DB to a folder the user selects
    public void backupDBfolder() {
        // Use the Storage Access Framework (SAF) to export output.

        // hint to SAF as to initial location
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:"));
        try {
            // ACTION_OPEN_DOCUMENT_TREE needs LOLLIPOP (API 21), so older devices write straight
            // to download_folder and the intent built above goes unused.
            if (liveFireActivity.sdkNumber < Build.VERSION_CODES.LOLLIPOP)
                // for version < LOLLIPOP, back up to the download folder directly
                processBackupFolder();
            else
                // call the SAF to determine where the user wants the save file
                liveFireActivity.startActivityForResult(intent, BACKUP_DB_FOLDER);
        } catch (Exception ex) {
            Utils.alert( "Backup failed: Error=" + ex.getMessage(), liveFireActivity);
        }
    }

    // restore the DB from a folder the user selects
    public void restoreDBfolder() {
        // Use the Storage Access Framework (SAF) to read input.

        // close DB
        liveFireActivity.sqlHelper.closeDatabase();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Same version split as backupDBfolder: older devices read straight from
            // download_folder.
            if (liveFireActivity.sdkNumber < Build.VERSION_CODES.LOLLIPOP)
                // for version < LOLLIPOP, restore from the download folder directly
                processRestoreFolder();
            else
                // call the SAF to determine where the user keeps the backup
                liveFireActivity.startActivityForResult(intent, RESTORE_DB_FOLDER);
        } catch (Exception ex) {
            Utils.alert( "Restore failed: Error=" + ex.getMessage(), liveFireActivity);
            // reopen the DB closed above, as no restore follows
            liveFireActivity.instantiateSQL_Helper();
        }
    }

    // allow the user to export the DB metrics to a CSV file
    public void exportStats() {
        // Use the Storage Access Framework (SAF) to read/write output.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the result to a Uri that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        // This is only a suggested name; the user may change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "drill_stats.csv");

        // call the SAF to determine where the user wants the save file
        try {
            liveFireActivity.startActivityForResult(intent, EXPORT_FILE);
        } catch (Exception ex) {
            Utils.alert("Export failed: Error=" + ex.getMessage(), liveFireActivity);
        }
    }

    // something is ready
    public void processIntent(int requestCode, int resultCode, Intent resultData) {

        // what was the user plans
        if (resultCode == Activity.RESULT_OK) {
        /*
         * If the request code matches one of our constants,
         * then perform the matching activity.
         */
            if (requestCode == BACKUP_DB) {
                // backup approved DB
                processBackup(resultData);
            }
            else if (requestCode == BACKUP_DB_FOLDER) {
                // backup to the folder selected
                processBackupFolder(resultData);
            }
            else if (requestCode == RESTORE_DB_FOLDER) {
                // restore DB from folder
                processRestoreFolder(resultData);
            }
            else if (requestCode == RESTORE_DB) {
                // restore DB from file
                processRestore(resultData);
            }
            else if (requestCode == EXPORT_FILE) {
                // export stats to a CSV file
                processExport(resultData);
            }
        }
        else {
            // Any non-OK result, including the user cancelling the picker, lands here whatever the
            // request code. The DB that restoreDBfolder closed is reopened.
            Utils.alert("Request failed. Try again later." , liveFireActivity);
            liveFireActivity.instantiateSQL_Helper();
        }
    }

    // restore the DB from a folder
    private void processRestoreFolder(Intent resultData) {
        // A null intent means the picker returned no selection.
        if (resultData == null) {
            Utils.alert("File destination not selected." , liveFireActivity);
            return;
        }
        // get the folder selected
        Uri uriTree = resultData.getData();
        if (uriTree != null) {
            try {
                // close DB
                liveFireActivity.sqlHelper.closeDatabase();
                // restore from the selected folder
                ThreadRestoreFolder threadRestoreFolder = new ThreadRestoreFolder(liveFireActivity);
                // The Uri overload is used for SAF trees; the no-argument variant passes a File
                // instead.
                threadRestoreFolder.save(uriTree);
            }
            catch (Exception ex) {
                Utils.alert("Failed to restore. Error=" + ex.getMessage() , liveFireActivity);
            }
        }
        else {
            Utils.alert("File destination not valid." , liveFireActivity);
        }
    }

    // restore the DB from the download folder
    private void processRestoreFolder() {
        try {
            // get the file reference for download folder
            File downloadFolder = new File(download_folder);
            // double check existence
            if (!downloadFolder.exists())
                throw new Exception("Download Folder not found.");
            // Reached only on devices below LOLLIPOP, where no tree picker exists.
            ThreadRestoreFolder threadRestoreFolder = new ThreadRestoreFolder(liveFireActivity);
            threadRestoreFolder.save(downloadFolder);
        }
        catch (Exception ex) {
            Utils.alert("Backup failed. Err=" + ex.getMessage() , liveFireActivity);
        }
    }

    // backup the DB to the download folder
    private void processBackupFolder() {
        try {
            // get the file reference for download folder
            File downloadFolder = new File(download_folder);
            // double check existence
            if (!downloadFolder.exists())
                throw new Exception("Download Folder not found.");
            ThreadBackupFolder threadBackupFolder = new ThreadBackupFolder(liveFireActivity);
            threadBackupFolder.save(downloadFolder);
        }
        catch (Exception ex) {
            Utils.alert("Backup failed. Err=" + ex.getMessage() , liveFireActivity);
        }
    }

    // backup the DB to a folder
    private void processBackupFolder(Intent resultData) {
        if (resultData == null) {
            Utils.alert("File not selected." , liveFireActivity);
            return;
        }
        // get the folder selected
        Uri uriTree = resultData.getData();
        if (uriTree != null) {
            try {
                ThreadBackupFolder threadBackupFolder = new ThreadBackupFolder(liveFireActivity);
                threadBackupFolder.save(uriTree);
            }
            catch (Exception ex) {
                // This message says "export metrics" although it reports a failed folder backup.
                Utils.alert("Failed to export metrics. Error=" + ex.getMessage() , liveFireActivity);
            }
        }
        else {
            Utils.alert("File not valid." , liveFireActivity);
        }
    }

    // backup the DB to a file
    private void processBackup(Intent resultData){
        if (resultData == null) {
            Utils.alert("File destination not selected." , liveFireActivity);
            return;
        }
        Uri uri = resultData.getData();
        if (uri == null) {
            Utils.alert("File destination not valid." , liveFireActivity);
            return;
        }

        FileChannel srcDBChannel = null;
        FileChannel dstBUChannel = null;
        FileOutputStream fosBU = null;
        ParcelFileDescriptor pfdBU = null;

        try {
            // create file from approved DB
            liveFireActivity.sqlHelper.closeDatabase();
            // The DB is closed first so the copy sees a complete file. The finally block reopens
            // it whether or not the copy succeeded.
            srcDBChannel = new FileInputStream(liveFireActivity.fileApprovedDB).getChannel();
            pfdBU = liveFireActivity.getContentResolver().openFileDescriptor(uri, "w");
            fosBU = new FileOutputStream(pfdBU.getFileDescriptor());
            dstBUChannel = fosBU.getChannel();
            // One transfer copies srcDBChannel.size() bytes, starting at position 0 of the
            // destination.
            dstBUChannel.transferFrom(srcDBChannel, 0, srcDBChannel.size());
        }
        catch (Exception ex) {
            Utils.alert("Could not transfer DB to backup. Error=" + ex.getMessage() , liveFireActivity);
        }
        finally {
            // close file I/O
            try {
                if (srcDBChannel != null)
                    srcDBChannel.close();
                if (dstBUChannel != null)
                    dstBUChannel.close();
            } catch (Exception ex) {
                // nothing to report
            }
            try {
                if (fosBU != null)
                    fosBU.close();
                if (pfdBU != null)
                    pfdBU.close();
            } catch (Exception ex) {
                // nothing to report
            }
            // reopen DB
            liveFireActivity.instantiateSQL_Helper();
        }
    }

    // restore the DB from a file
    private void processRestore(Intent resultData){
        if (resultData == null) {
            Utils.alert("File source not selected." , liveFireActivity);
            return;
        }
        Uri uri = resultData.getData();
        if (uri == null) {
            Utils.alert("File source not valid." , liveFireActivity);
            return;
        }

        FileInputStream fisRS = null;
        ParcelFileDescriptor pfdRS = null;
        FileChannel srcRSChannel = null;
        FileChannel dstDBChannel = null;
        FileReader frRS = null;
        File restoreFile = null;

        try {
            // create file from restore source
            String restoreFileFullName = liveFireActivity.fileApprovedDB.getParent() + "/tmp.db";
            restoreFile = new File(restoreFileFullName);
            // A stale tmp.db from an earlier run is removed so the copy starts from an empty file.
            if (restoreFile.exists())
                restoreFile.delete();
            restoreFile.createNewFile();
            liveFireActivity.sqlHelper.closeDatabase();
            dstDBChannel = new FileOutputStream(restoreFile).getChannel();
            pfdRS = liveFireActivity.getContentResolver().openFileDescriptor(uri, "r");
            fisRS = new FileInputStream(pfdRS.getFileDescriptor());
            srcRSChannel = fisRS.getChannel();
            dstDBChannel.transferFrom(srcRSChannel, 0, srcRSChannel.size());
            // The channels are closed here so tmp.db is complete before its header is read. The
            // outer finally closes them again, which has no effect on an already closed channel.
            srcRSChannel.close();
            dstDBChannel.close();

            // check validity, then try it out
            try {
                if (restoreFile.exists() && restoreFile.canRead()) {
                    frRS = new FileReader(restoreFile);
                    // Only the first 13 characters are compared. A SQLite file begins with the
                    // ASCII text "SQLite format 3" followed by a zero byte, so a non-DB file is
                    // rejected before it replaces the live DB.
                    char[] bytes = new char["SQLite format".length()];
                    frRS.read(bytes, 0, "SQLite format".length());
                    String magicHeader = String.valueOf(bytes);
                    frRS.close();
                    if (!magicHeader.equals("SQLite format"))
                        throw new Exception("Restore file not DB");
                } else
                    throw new Exception("Cannot read restore file.");

                File reOpenFile = new File(liveFireActivity.fileApprovedDB.getParent() + File.separator + SQLhelper.DATABASE_NAME);
                // The old DB file is deleted before the rename so the "splits.db" name is free.
                // From here on, the restored copy is always named "splits.db", and fileApprovedDB
                // is repointed to it.
                liveFireActivity.fileApprovedDB.delete();
                restoreFile.renameTo(reOpenFile);
                liveFireActivity.fileApprovedDB = reOpenFile;
                liveFireActivity.instantiateSQL_Helper();

                // test DB
                if (liveFireActivity.sqlHelper.getDbSQL() == null)
                    throw new Exception("DB not writeable");
                // The integrity check runs on the reopened helper, so a file with a valid header
                // but a damaged body is still reported.
                if (!liveFireActivity.sqlHelper.getDbSQL().isDatabaseIntegrityOk())
                    throw new Exception("DB corrupted");
            }
            catch (Exception ex) {
                Utils.alert("Could not restore DB. Error=" + ex.getMessage(), liveFireActivity);
                if (liveFireActivity.sqlHelper != null && liveFireActivity.sqlHelper.getDbSQL() != null)
                    liveFireActivity.sqlHelper.getDbSQL().close();
                if (frRS != null)
                    frRS.close();
            }
            finally {
                // The handle is closed on success too; the outer finally reopens the DB through
                // openDatabase, so these steps stay in this order.
                if (liveFireActivity.sqlHelper != null && liveFireActivity.sqlHelper.getDbSQL() != null)
                    liveFireActivity.sqlHelper.getDbSQL().close();

                // After a successful rename this path no longer exists, so the delete does
                // nothing. If a failure happens before the rename, it removes the leftover tmp.db.
                restoreFile.delete();
            }
        }
        catch (Exception ex) {
            Utils.alert("Could not transfer DB from source. Error=" + ex.getMessage() , liveFireActivity);
        }
        finally {
            // close file I/O
            try {
                if (srcRSChannel != null)
                    srcRSChannel.close();
                if (dstDBChannel != null)
                    dstDBChannel.close();
            }
            catch (Exception ex) {
                // nothing to report
            }
            try {
                if (fisRS != null)
                    fisRS.close();
                if (pfdRS != null)
                    pfdRS.close();
            }
            catch (Exception ex) {
                // nothing to report
            }
            // reopen DB
            liveFireActivity.sqlHelper.openDatabase();
        }
    }

    // export the DB stats to a CSV file
    private void processExport(Intent resultData) {
        if (resultData == null) {
            Utils.alert("File not selected." , liveFireActivity);
            return;
        }
        // get the file destination selected
        Uri uri = resultData.getData();
        if (uri != null) {
            try {
                ThreadExport threadExport = new ThreadExport(liveFireActivity);
                threadExport.save(uri);
            }
            catch (Exception ex) {
                Utils.alert("Failed to export metrics. Error=" + ex.getMessage() , liveFireActivity);
            }
        }
        else {
            Utils.alert("File not valid." , liveFireActivity);
        }
    }
}
