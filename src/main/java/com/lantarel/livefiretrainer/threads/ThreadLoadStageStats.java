/*
 * Loads the stats rows for one stage into StageSummary objects on a background thread, filtered by
 * the date range, optional gun and optional person held by a DlgDetails. It then rebuilds the
 * dialog's list on the UI thread. loadStageStats calls the empty preRun and starts a thread
 * running doIt, which appends each summary to dlgDetails.getStageDetails(). postRun always calls
 * buildList and alerts when the status is not "Success".
 */
package com.lantarel.livefiretrainer.threads;

import android.database.Cursor;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.dialogs.DlgDetails;
import com.lantarel.livefiretrainer.dialogs.StageSummary;

public class ThreadLoadStageStats {
	private static final String TAG = "ThreadLoadStageStats";
	LiveFireActivity lfa;
	DlgDetails   dlgDetails;

	public ThreadLoadStageStats(LiveFireActivity lfa, DlgDetails dlgDetails) {
		this.lfa = lfa;
		this.dlgDetails = dlgDetails;
	}

	public void loadStageStats() {
		preRun();
		new Thread() {
			public void run() {
				doIt();
			}
		}.start();
	}

	/**
	 * The WHERE clause compares dtShot as text, with the from date at the start of the day and the
	 * thru date extended to 23:59:59, so the whole last day is included. The dialog's dates must
	 * use dtShot's format.
	 */
	synchronized private void doIt() {
		String status = "Success";
		try {
			
			/*
			 * Build the WHERE clause.
			 */
			String where ="";
	         
	         where = 	" where ss.dtShot >= '" + dlgDetails.strFrom  + " 00:00:00' "
					+ " and ss.dtShot <= '" + dlgDetails.strThru + " 23:59:59'" 
					+ " and ss.fk_stage_master = " + dlgDetails.idStageMaster;
			
			// A negative fkGun means no gun filter.
			if (dlgDetails.fkGun >= 0) {
				where += " and ss.fk_gun_master = " + dlgDetails.fkGun;
			}

			//* Build the FROM clause.
			String select = "select "
					+ "ss.*  "
	       	         + "  , p.person_name "   
	       	         + "  , g.gun_name"
			+ " from stage_stats ss "
	        + "   left outer join person_master p " 
    		+ "       on ss.fk_person_master = p._ID"
    		+ "   left outer join gun_master g " 
    		+ "       on ss.fk_gun_master = g._ID"
			+ where ;
			// The person filter is appended straight after the WHERE text and before the ORDER BY,
			// so it still belongs to the WHERE clause.
			if (dlgDetails.fkPerson >= 0) {
				select +=( " and ss.fk_person_master = " + dlgDetails.fkPerson); 
			}
			select += " order by dtShot desc ";
			Cursor c = lfa.sqlHelper.getDbSQL().rawQuery(select, new String[] {});
			if (c.getCount() > 0) {
				c.moveToFirst();
				do 
				{
					int idStats = c.getInt(c.getColumnIndex("_id"));
					StageSummary ss = new StageSummary();
					ss.setStageStatsID(idStats);
					ss.setStageMasterFK(c.getInt(c.getColumnIndex("fk_stage_master")));
					ss.setPerson_id(c.getLong(c.getColumnIndex("fk_person_master")));
					ss.setWeapon_id(c.getLong(c.getColumnIndex("fk_gun_master"))); 
					// Dates and the stage name come from the dialog, not from the cursor, so every
					// summary in one load shares them.
					ss.setFromDate(dlgDetails.strFrom);
					ss.setThruDate(dlgDetails.strThru);
					ss.setStageMasterName(dlgDetails.strDrill);
					ss.setStringID(c.getString(c.getColumnIndex("dtShot")));
					ss.setTotalShotCount(c.getLong(c.getColumnIndex("total_shots")));
					ss.setTotalSeconds(c.getDouble(c.getColumnIndex("total_seconds")));
					ss.setFirstShotSeconds(c.getDouble(c.getColumnIndex("first_shot_seconds")));
					ss.setMagChanges(c.getLong(c.getColumnIndex("mag_changes")));
					ss.setMagChangeSeconds(c.getDouble(c.getColumnIndex("mag_change_seconds")));
					ss.setSplitCount(c.getLong(c.getColumnIndex("split_count")));
					ss.setSplitSeconds(c.getDouble(c.getColumnIndex("split_seconds")));
					ss.setMaxPoints(c.getDouble(c.getColumnIndex("score_shots")));
					ss.setPoints(c.getDouble(c.getColumnIndex("score_hits")));
					ss.setWeapon_id(c.getLong(c.getColumnIndex("fk_gun_master"))); 
					ss.setWeapon_name(c.getString(c.getColumnIndex("gun_name")));
					ss.setPerson_id(c.getLong(c.getColumnIndex("fk_person_master")));
					ss.setPerson_name(c.getString(c.getColumnIndex("person_name")));
					dlgDetails.getStageDetails().add(ss);
				} while (c.moveToNext());
			}
			c.close();

		} catch (Exception ex) {
			status = "Stage stats failed to Load. Msg=" + ex.getMessage();
			
		}
		finally 
		{
			postRun(status);
		}
	}

	void preRun() {
	}

	void postRun(final String status) {
		lfa.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// buildList runs on failure too, so the list shows any rows added before the
				// exception.
				dlgDetails.buildList();
				if (!status.equals("Success")) lfa.helpers.alert(status);
			}
		});
	}
	/**
	 * The posted Runnable does nothing, so calls have no visible effect.
	 */
	void progress(final String... status) {
		lfa.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
