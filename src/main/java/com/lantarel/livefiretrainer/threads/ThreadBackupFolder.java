/*
 * Copies the app's stats database and the "ss" folder tree beside it to a place the user picked,
 * on a background thread, while the activity shows a transfer panel. The caller passes either a
 * document-tree Uri or a plain File folder. save stores it, then preRun closes the database and
 * swaps the views on the calling thread, and a new Thread runs doIt (document tree) or doIt_19
 * (java.io). Both workers end by rebuilding the SQL helper and posting postRun, which reopens the
 * database, restores the views and shows a toast on "Success" or an alert otherwise.
 */
package com.lantarel.livefiretrainer.threads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ThreadBackupFolder {
	LiveFireActivity lfa;
	/**
	 * Target tree for doIt; it is read only when download_folder is null.
	 */
	Uri uri;
	/**
	 * Set by save(File) and never cleared, so on a reused instance it keeps steering save() to the
	 * java.io branch.
	 */
	File download_folder = null;
	FileDescriptor fd = null;

	public ThreadBackupFolder(LiveFireActivity lfa) {
		this.lfa = lfa;
	}

	/**
	 * Stores the tree Uri that doIt opens with DocumentFile.fromTreeUri.
	 */
	public void save(Uri uri) {
		this.uri = uri;
		save();
	}
	
	public void save(File folder) {
		this.download_folder = folder;
		save();
	}

	/**
	 * preRun touches views, so save must be called on the UI thread; it closes the database before
	 * the worker starts, so no copy reads a file that is still open for writing.
	 */
	private void save() {
		preRun();
		// A plain folder was given: copy with java.io, else write through the document tree.
		if (download_folder != null) {
			new Thread() {
				public void run() {
					doIt_19();
				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					doIt();
				}
			}.start();
		}
		
		
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	synchronized private void doIt()
	{
		FileChannel dbInChannel   = null; 
		FileChannel dbOutChannel  = null; 
		FileOutputStream fos = null;
		String status = "Success";
		try
		{
			DocumentFile root = DocumentFile.fromTreeUri(lfa, uri);
			String splits_backup = "Splits_bk_" + Utils.getDateTimeStamp();
			DocumentFile splitsbkdir = root.createDirectory(splits_backup);
			
			/*
			 * Handle the stats db.
			 */
			dbInChannel   = new FileInputStream(lfa.fileApprovedDB).getChannel();
			// The copy keeps the source file's name and is tagged with the SQLite MIME type.
			DocumentFile df_db = splitsbkdir.createFile("application/x-sqlite3", lfa.fileApprovedDB.getName()); 
			if (df_db == null)
			{
				throw new Exception("Failed to create DB copy");
			}
			ParcelFileDescriptor pfd = lfa.getContentResolver()
		            .openFileDescriptor(df_db.getUri(), "w");
			fos = new FileOutputStream(pfd.getFileDescriptor());
			dbOutChannel  = fos.getChannel(); 
			// A single transferFrom call asks for all size() bytes from position 0.
			dbOutChannel.transferFrom(dbInChannel, 0, dbInChannel.size()); 
			dbOutChannel.close();
			dbInChannel.close();
			progress("Stats DB finished. Processing audio logs.");
			
			// The "ss" folder sits in the same directory as the database file.
			File fdir_in  = new File(lfa.fileApprovedDB.getParent() + File.separator + "ss");
			DocumentFile fdir_out = splitsbkdir.createDirectory("ss");
			xferDirectory(fdir_in,fdir_out);
			
			//* And there you have it.. the backup is complete.
			progress("Backup completed");
		}
		catch (Exception ex)
		{
			status = "Failed to backup Splits. Msg=" + ex.getMessage();
			ex.printStackTrace();
		}
		finally
		{
			if (dbInChannel != null) {
				try {
					dbInChannel.close();
				} catch (Exception x) {
				}
			}
			if (dbOutChannel != null) {
				try {
					dbOutChannel.close();
					fos.close();
				} catch (Exception x) {
				}
			}
			// Runs on success and on failure alike, because preRun closed the database before the
			// copy.
			lfa.instantiateSQL_Helper();
			postRun(status);
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void xferDirectory(File fromdir, DocumentFile todir) throws Exception
	{
		FileChannel inChannel   = null;
		FileChannel outChannel  = null;
		try
		{
			File[] files = fromdir.listFiles(); 
			if (files != null) { // null means an error occurred.
				for (int cnt=0; cnt < files.length; cnt++) 
				{
					File inFile = files[cnt];
					if (inFile.isDirectory()) {
						DocumentFile newdir = todir.createDirectory(inFile.getName());
						xferDirectory(inFile,newdir);
						progress("Backing up audio files for folder: " + newdir.getParentFile().getName());
						continue;
					}
					inChannel = new FileInputStream(inFile).getChannel();
					DocumentFile df_out = todir.createFile("text/csv", inFile.getName());
					ParcelFileDescriptor pfd = lfa.getContentResolver().openFileDescriptor(df_out.getUri(), "w");
					outChannel = new FileOutputStream(pfd.getFileDescriptor()).getChannel();
					outChannel.transferFrom(inChannel, 0, inChannel.size());
					// Nulling each channel after closing it lets finally skip channels that are
					// already closed and close only the ones a failed file left open.
					outChannel.close(); outChannel = null; 
					inChannel.close();  inChannel  = null;
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (Exception x) {
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (Exception x) {
				}
			}
		}
	}
	
	/**
	 * The same walk with java.io: mkdir and recurse for folders, createNewFile and a
	 * FileOutputStream for files, with the same progress text and rethrow.
	 */
	private void xferDirectory_19(File fromdir, File todir) throws Exception
	{
		FileChannel inChannel   = null;
		FileChannel outChannel  = null;
		try
		{
			File[] files = fromdir.listFiles(); 
			for (int cnt=0; cnt < files.length; cnt++) 
			{
				File inFile = files[cnt];
				if (inFile.isDirectory()) {
					File newdir = new File(todir.getAbsolutePath() + File.separator + inFile.getName());
					newdir.mkdir();
					xferDirectory_19(inFile,newdir);
					progress("Backing up audio files for folder: " + newdir.getParentFile().getName());
					continue;
				}
				inChannel = new FileInputStream(inFile).getChannel();
				File outFile = new File(todir +  File.separator + inFile.getName());
				outFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(outFile);
				outChannel = fos.getChannel();
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				outChannel.close(); outChannel = null; 
				inChannel.close();  inChannel  = null;
				fos.close();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (Exception x) {
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (Exception x) {
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	synchronized private void doIt_19()
	{
		String status = "Success";
		try
		{	
			String fpath = download_folder.getAbsolutePath() + File.separator +  "splits_bk";
			File db_root_dir = new File(fpath);
			if (db_root_dir.exists()) {
				Utils.deleteRecursive(db_root_dir);
			}
			db_root_dir.mkdir();
			File dbFolder =  new File (lfa.fileApprovedDB.getParent());
			xferDirectory_19(dbFolder,db_root_dir);
			
			//* And there you have it.. the backup is complete.
			progress("Backup completed");
		}
		catch (Exception ex)
		{
			status = "Failed to backup Splits. Msg=" + ex.getMessage();
			ex.printStackTrace();
		}
		finally
		{
			lfa.instantiateSQL_Helper();
			postRun(status);
		}
	}
	
	/**
	 * Sets the activity's processing flag and closes the database. postRun undoes both.
	 */
	void preRun() {
		lfa.isIntentProcessing = true;
		lfa.sqlHelper.closeDatabase();
		lfa.llXFer.setVisibility(View.VISIBLE);
		lfa.scrollView.setVisibility(View.INVISIBLE);
		lfa.tvXferWarn.setVisibility(View.GONE);
		lfa.tvXferTitle.setText("Backup Starting");
	}

	/**
	 * Compares the status with "Success" ignoring case; any other text is shown as an alert.
	 */
	void postRun(final String status) {
		lfa.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lfa.isIntentProcessing = false;
				lfa.sqlHelper.openDatabase();
				lfa.llXFer.setVisibility(View.GONE);
				lfa.tvXferWarn.setVisibility(View.VISIBLE);
				lfa.scrollView.setVisibility(View.VISIBLE);
				lfa.llXFer.invalidate();
				lfa.scrollView.invalidate();
				lfa.tvXferTitle.invalidate();
				if (status != null) {
					if (status.equalsIgnoreCase("Success")) {
						Utils.toastIt(lfa, status);
					} else {
						lfa.helpers.alert(status);
					}
				}
			}
		});
	}
	
	/**
	 * Only the first argument is shown, so at least one must be passed.
	 */
	void progress(final String... status) {
		lfa.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lfa.tvXferTitle.setText(status[0]);
				lfa.tvXferTitle.invalidate();
				lfa.llXFer.invalidate();
			}
		});
	}
}
