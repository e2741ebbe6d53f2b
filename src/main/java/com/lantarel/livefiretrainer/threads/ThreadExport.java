/*
 * Writes every stage_stats row, joined with its stage name, person and firearm, as CSV to a
 * document Uri on a background thread. save stores the Uri, preRun shows the transfer panel, and a
 * new Thread runs doIt. doIt writes a header and then one line per row, newest first, posting
 * progress for each row. postRun restores the views and shows a toast or an alert. Unlike the
 * backup, the database stays open throughout.
 */
package com.lantarel.livefiretrainer.threads;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.Utils;
import com.lantarel.livefiretrainer.sql.SQLhelper;

import java.io.FileDescriptor;
import java.io.FileWriter;

public class ThreadExport {
	LiveFireActivity lfa;
	Uri uri;
	FileDescriptor fd = null;

	public ThreadExport(LiveFireActivity lfa) {
		this.lfa = lfa;
	}

	public void save(Uri uri) {
		this.uri = uri;
		save();
	}

	private void save() {
		preRun();
		new Thread() {
			public void run() {
				doIt();
			}
		}.start();
	}

	/**
	 * Opens the Uri for writing through the content resolver and wraps its descriptor in a
	 * FileWriter. The header is written before the row count is checked, so an empty result still
	 * leaves a file holding only the header. Its status text is not "Success", so it is shown as
	 * an alert.
	 */
	synchronized private void doIt() {
		String    line = "";
		FileWriter buff = null;
		String status = "Success";
		try {
			ParcelFileDescriptor pfd = lfa.getContentResolver().openFileDescriptor(uri, "w");
			buff =  new FileWriter(pfd.getFileDescriptor());
 
			lfa.sqlHelper.openDatabase();
			// The inner join keeps only stats rows that have a stage. The left joins keep rows
			// with no matching person or gun, leaving those names null.
			String select = "select "
					+ " a._ID as StageMaster_ID "
					+ ", a.stage_name" 
					+ ", b._id as Stats_ID "
					+ ", b.dtShot "
					+ ",b.total_seconds "
					+ ",b.total_shots "
					+ ",b.first_shot_seconds "
					+ ",b.split_count "
					+ ",b.split_seconds "
					+ ",b.mag_change_seconds "
					+ ",b.mag_changes "
					+ ",b.score_shots "
					+ ",b.score_hits "
					+ ",b.fk_person_master "
					+ ",b.fk_gun_master "
					+ ",p.person_name as person  "
					+ ",g.gun_name as firearm " 
					+ " from stage_master a "
					+ " inner join stage_stats b "
					+ " on a._ID = b.fk_stage_master"
					+ " left outer join person_master p "
					+ "  on b.fk_person_master = p._ID"
					+ " left outer join gun_master g "
					+ "  on b.fk_gun_master = g._ID"
					+ " order by b.dtShot desc "
					;
			Cursor c = lfa.sqlHelper.getDbSQL().rawQuery(select, new String[] {});
            line = "\"Stage ID\",\"Stage Name\",\"Firearm\",\"Person\",\"Shot String ID\",\"Date\",\"First Shot Seconds\",\"Total Seconds\",\"Total Shots\",\"Average Shot\",\"Split Seconds\",\"Split Count\",\"Average Split\",\"Mag Change Seconds\",\"Mag Changes\",\"Average Mag Change\",\"Score Shots\",\"Score Hits\",\"Hit Ratio\"\n" ;
            buff.write(line);
			if (c.getCount() <= 0) {
				status = "No stage statistics to export.";
			}
			else
			{
				c.moveToFirst();
				do
				{
					String shotstring = c.getString(c.getColumnIndex("dtShot"));
					progress("Exporting shot string from " + shotstring);
					line = ""; 
					// Field order must follow the header. Text columns (names and date) pass true
					// and ids and numbers pass false. Each of the four derived columns passes its
					// two source columns and a "%.4f" format to convertNumericFactorToCSV.
					line = line + SQLhelper.convertFieldToCSV(c,"StageMaster_ID",false) + "," + SQLhelper.convertFieldToCSV(c,"stage_name",true) + "," 
					+ SQLhelper.convertFieldToCSV(c,"firearm",true) + "," 
					+ SQLhelper.convertFieldToCSV(c,"person",true) + "," 
					+ SQLhelper.convertFieldToCSV(c,"Stats_ID",false) + "," + SQLhelper.convertFieldToCSV(c,"dtShot",true) + "," 
					+ SQLhelper.convertFieldToCSV(c,"first_shot_seconds",false) + "," 
					+ SQLhelper.convertFieldToCSV(c,"total_seconds",false) + "," + 
					SQLhelper.convertFieldToCSV(c,"total_shots",false) + "," +
					SQLhelper.convertNumericFactorToCSV(c, "total_seconds" , "total_shots","%.4f") + "," 
					+ SQLhelper.convertFieldToCSV(c,"split_seconds",false) + "," 
					+ SQLhelper.convertFieldToCSV(c,"split_count",false) + "," + 
					SQLhelper.convertNumericFactorToCSV(c, "split_seconds" , "split_count","%.4f") + "," +
					SQLhelper.convertFieldToCSV(c,"mag_change_seconds",false) + "," +  
					SQLhelper.convertFieldToCSV(c,"mag_changes",false) + "," +
					SQLhelper.convertNumericFactorToCSV(c, "mag_change_seconds" , "mag_changes","%.4f") + "," +
					SQLhelper.convertFieldToCSV(c,"score_shots",false) + "," +  
					SQLhelper.convertFieldToCSV(c,"score_hits",false) + "," +
					SQLhelper.convertNumericFactorToCSV(c, "score_hits" , "score_shots","%.4f")+ "\n"; 
					buff.write(line);
				} 
				while (c.moveToNext());
			}
			c.close();
			buff.close();
			// Closes the descriptor obtained from openFileDescriptor once the writer is closed.
			pfd.close();
			progress("Export completed");
		} catch (Exception ex) {
			status = "Failed to export. Msg=" + ex.getMessage();
			ex.printStackTrace();
		}
		finally 
		{
			// Closes the writer if an exception skipped the close above.
			if (buff != null) 
			{
				try {
					buff.close();
				} catch (Exception x) {
				}
			}
			postRun(status);
		}
	}

	/**
	 * Changes only views; unlike the backup it neither sets the processing flag nor closes the
	 * database.
	 */
	void preRun() {
		lfa.llXFer.setVisibility(View.VISIBLE);
		lfa.scrollView.setVisibility(View.INVISIBLE);
		lfa.tvXferWarn.setVisibility(View.GONE);
		lfa.tvXferTitle.setText("Export Starting");
	}

	void postRun(final String status) {
		lfa.runOnUiThread(new Runnable() {
			@Override
			public void run() {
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
	 * Shows only the first argument, so callers must pass at least one.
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
