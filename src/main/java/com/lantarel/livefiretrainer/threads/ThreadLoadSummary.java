/*
 * Loads grouped drill statistics for the summary dialog on a background thread and hands the
 * result back to the UI thread. loadSummary starts a worker that runs doIt. doIt reads the date,
 * person and weapon filters from the activity's filterParms, runs one grouped query over
 * stage_stats, and appends one StageSummary per stage, weapon and person group to the dialog's
 * list. postRun then rebuilds the dialog's list on the UI thread, and raises an alert when the
 * load did not succeed.
 */
package com.lantarel.livefiretrainer.threads;

import android.database.Cursor;
import android.util.Log;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.dialogs.DlgSummary;
import com.lantarel.livefiretrainer.dialogs.StageSummary;

public class ThreadLoadSummary
{
    private static final String TAG = "ThreadLoadSummary";

    /**
     * Owning activity; supplies filterParms, the database helper, runOnUiThread and the alert
     * helper.
     */
    LiveFireActivity lfa;

    /**
     * Target dialog whose stage summary list receives the loaded rows and is rebuilt in postRun.
     */
    DlgSummary dlgSummary;

    public ThreadLoadSummary(LiveFireActivity l, DlgSummary dlg)
    {
        this.lfa = l;
        this.dlgSummary = dlg;
    }

    /**
     * Runs preRun on the caller's thread, then runs the query on a new thread so the caller
     * returns at once; results arrive later through postRun.
     */
    public void loadSummary()
    {
        preRun();
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                doIt();
            }
        };
        thread.start();
    }

    /**
     * Synchronized on this instance, so two loadSummary calls on the same object run their queries
     * one after the other rather than interleaving appends to the dialog's list.
     */
    private synchronized void doIt()
    {
        String result = "Initialize";
        try
        {
            // Load stage summary data
            String from = this.lfa.filterParms.getFromDateString();
            String thru = this.lfa.filterParms.getThruDateString();

            // Null means no filter; a negative person or weapon id in filterParms leaves the
            // matching clause out.
            String weapon = null;
            String person = null;
            if (this.lfa.filterParms.getPerson_id() >= 0)
            {
                person = Long.toString(this.lfa.filterParms.getPerson_id());
            }

            if (this.lfa.filterParms.getWeapon_id() >= 0)
            {
                weapon = Long.toString(this.lfa.filterParms.getWeapon_id());
            }

            // Both ends are inclusive: with from F and thru T, rows from F at 00:00:00 up to T at
            // 23:59:59 match, compared as text against dtShot.
            String where = " where ss.dtShot >= '" + from + " 00:00:00' "
                    + " and ss.dtShot <= '" + thru + " 23:59:59' ";
            // Example: person id 3 and weapon id -1 add only " and ss.fk_person_master = 3 " to
            // the where text.
            if (person != null)
            {
                where = where + " and ss.fk_person_master = " + person + " ";
            }

            // Each result row is one stage, weapon and person combination; the left joins keep
            // stats whose gun or person has no master row, leaving gun_name or person_name null.
            // scored_reps and scored_elapsed count only reps with score_shots above zero, so two
            // rows with score_shots 10 and 0 and total_seconds 5.0 and 7.0 give scored_reps 1,
            // scored_elapsed 5.0 and total_seconds 12.0.
            String sql = "select sm._ID"
                    + ", sm.stage_name "
                    + ", ss.fk_gun_master"
                    + ", ss.fk_person_master"
                    + ", g.gun_name"
                    + ", p.person_name"
                    + ", count(*) as cnt "
                    + ", sum(ss.total_shots) as total_shots"
                    + ", sum(ss.total_seconds) as total_seconds"
                    + ", sum(ss.first_shot_seconds) as first_shot_seconds"
                    + ", sum(ss.mag_changes) as mag_changes"
                    + ", sum(ss.mag_change_seconds) as mag_change_seconds"
                    + ", sum(ss.split_count) as split_count"
                    + ", sum(ss.split_seconds) as split_seconds"
                    + ", sum(case when ss.score_shots > 0 then 1 else 0 end ) as scored_reps"
                    + ", sum(case when ss.score_shots > 0 then ss.total_seconds else 0 end ) as scored_elapsed"
                    + ", sum(ss.score_shots) as score_shots"
                    + ", sum(ss.score_hits) as score_hits "
                    + "from stage_master sm "
                    + " inner join stage_stats ss "
                    + "     on sm._ID = ss.fk_stage_master "
                    + " left outer join gun_master g "
                    + "     on ss.fk_gun_master = g._ID "
                    + " left outer join person_master p "
                    + "     on ss.fk_person_master = p._ID "
                    + " [wh] "
                    + " group by sm._ID, sm.stage_name "
                    + ", ss.fk_gun_master, ss.fk_person_master, g.gun_name, p.person_name "
                    + "order by sm.stage_name, g.gun_name, p.person_name";
            // Appended after the SQL text is built but before the placeholder is replaced, so it
            // still lands in the final where clause.
            if (weapon != null)
            {
                where = where + " and ss.fk_gun_master = " + weapon + " ";
            }
            // The [wh] marker sits between the joins and the group by, so the filters apply to
            // single stats rows before they are grouped.
            sql = sql.replace("[wh]", where);
            Log.d(TAG, sql);

            Cursor C = this.lfa.sqlHelper.getDbSQL().rawQuery(sql, new String[]{});
            // The count check keeps moveToFirst and the do-while from reading an empty cursor.
            if (C.getCount() > 0)
            {
                C.moveToFirst();
                do
                {
                    // Primary Key
                    int sm_ID = C.getInt(C.getColumnIndex("_ID"));

                    // Stage master row
                    StageSummary stageSummary = new StageSummary();
                    stageSummary.setStageMasterFK(sm_ID);
                    stageSummary.setFromDate(from);
                    stageSummary.setThruDate(thru);
                    stageSummary.setStageMasterName(C.getString(C.getColumnIndex("stage_name")));
                    stageSummary.addStageCount(C.getLong(C.getColumnIndex("cnt")));
                    stageSummary.addTotalShotCount(C.getLong(C.getColumnIndex("total_shots")));
                    stageSummary.addTotalSeconds(C.getDouble(C.getColumnIndex("total_seconds")));
                    stageSummary.addFirstShotSeconds(C.getDouble(C.getColumnIndex("first_shot_seconds")));
                    stageSummary.addMagChanges(C.getLong(C.getColumnIndex("mag_changes")));
                    stageSummary.addMagChangeSeconds(C.getDouble(C.getColumnIndex("mag_change_seconds")));
                    stageSummary.addSplitCount(C.getLong(C.getColumnIndex("split_count")));
                    stageSummary.addSplitSeconds(C.getDouble(C.getColumnIndex("split_seconds")));
                    // Shots scored feed the maximum points and hits feed the points earned.
                    stageSummary.addMaxPoints(C.getDouble(C.getColumnIndex("score_shots")));
                    stageSummary.addPoints(C.getDouble(C.getColumnIndex("score_hits")));

                    stageSummary.setWeapon_name(C.getString(C.getColumnIndex("gun_name")));
                    stageSummary.setWeapon_id(C.getLong(C.getColumnIndex("fk_gun_master")));

                    stageSummary.setPerson_name(C.getString(C.getColumnIndex("person_name")));
                    stageSummary.setPerson_id(C.getLong(C.getColumnIndex("fk_person_master")));

                    stageSummary.setScoredElapse(C.getDouble(C.getColumnIndex("scored_elapsed")));
                    stageSummary.setScoredReps(C.getInt(C.getColumnIndex("scored_reps")));

                    // All done. Add to the summary list.
                    this.dlgSummary.getStageSummaries().add(stageSummary);
                } while (C.moveToNext());
            }
            C.close();

            // All done.
            progress("Summary Loaded");
            // Set only after every row has been appended; any exception above replaces it with a
            // message that postRun shows as an alert.
            result = "Success";
        } catch (Exception ex)
        {
            result = "Summary failed to Load. Msg=" + ex.getMessage();
        } finally
        {
            // Runs on success and failure alike, so the dialog list is rebuilt even when no rows
            // or only some rows were added.
            this.postRun(result);
        }
    }

    void preRun()
    {
    }

    void postRun(final String results)
    {
        this.lfa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Call the list view builder
                dlgSummary.buildList();
                // Any result other than the exact text Success is shown to the user as an alert
                // after the list is built.
                if (!results.equals("Success")) lfa.helpers.alert(results);

            }
        });
    }

    void progress(String... msgs)
    {
        this.lfa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }
}
