/*
 * Loads the separate stage_stats rows of one drill for the chart dialog on a background thread,
 * then shows or hides the chart on the UI thread. loadChart starts a worker that runs doIt. doIt
 * takes the drill id, date range and optional gun and person ids from fields of DlgChart, queries
 * matching rows oldest first, and appends one StageSummary per row to dlgChart.stageDetails.
 * postRun then draws the chart when that list has entries and otherwise shows a no-data message in
 * place of the plot.
 */
package com.lantarel.livefiretrainer.threads;

import android.database.Cursor;
import android.util.Log;
import android.view.View;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.dialogs.DlgChart;
import com.lantarel.livefiretrainer.dialogs.StageSummary;

public class ThreadLoadSummaryChart
{
    private static final String TAG = "ThreadLoadSummaryChart";

    /**
     * Owning activity; supplies the database helper and runOnUiThread.
     */
    LiveFireActivity lfa;

    /**
     * Dialog that supplies the filter fields and receives the rows in stageDetails, plus the plot
     * and status views toggled in postRun.
     */
    DlgChart dlgChart;

    public ThreadLoadSummaryChart(LiveFireActivity l, DlgChart dc)
    {
        this.lfa = l;
        this.dlgChart = dc;
    }

    /**
     * Runs preRun on the caller's thread, then queries on a new thread; the chart is shown later
     * from postRun.
     */
    public void loadChart()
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
     * Synchronized on this instance, so repeated loadChart calls on one object append to
     * stageDetails one load at a time.
     */
    private synchronized void doIt()
    {
        String result = "initialized";
        try
        {
            // Restricts rows to the dialog's drill and to the inclusive day range from strFrom at
            // 00:00:00 through strThru at 23:59:59.
            String where = " where dtShot >= '" + dlgChart.strFrom + " 00:00:00' "
                    + " and dtShot <= '" + dlgChart.strThru + " 23:59:59' "
                    + "and fk_stage_master = " + Long.toString(dlgChart.idStageMaster);
            // A negative fkGun or fkPerson means all weapons or all persons.
            if (dlgChart.fkGun >= 0)
            {
                where = where + " and ss.fk_gun_master = " + Long.toString(dlgChart.fkGun);
            }
            // No grouping here: each stats row stays separate, and ascending dtShot puts the chart
            // points in time order.
            String sql = "select ss.* " +
                    "   , p.person_name " +
                    "  , g.gun_name" +
                    " from stage_stats ss " +
                    "   left outer join person_master p " +
                    "       on ss.fk_person_master = p._ID " +
                    "  left outer join gun_master g " +
                    "       on ss.fk_gun_master = g._ID" +
                    "[wh] order by dtShot asc ";
            // Added after the SQL template, like the gun filter; both are in place before [wh] is
            // replaced.
            if (dlgChart.fkPerson >= 0)
            {
                where = where + " and ss.fk_person_master = " + Long.toString(dlgChart.fkPerson);
            }
            sql = sql.replace("[wh]", where);
            Log.d(TAG, sql);
            Cursor C = this.lfa.sqlHelper.getDbSQL().rawQuery(sql, new String[]{});
            // The count check keeps moveToFirst and the do-while from reading an empty cursor.
            if (C.getCount() > 0)
            {
                int ssID = 0;
                C.moveToFirst();
                do
                {
                    // Retrieve the ID
                    ssID = C.getInt(C.getColumnIndex("_id"));

                    // Stage stats row
                    StageSummary stageSummary = new StageSummary();
                    // The drill name comes from the dialog, since this query does not join
                    // stage_master.
                    stageSummary.setStageMasterName(dlgChart.strDrill);
                    stageSummary.setStageStatsID(ssID);
                    stageSummary.setFromDate(dlgChart.strFrom);
                    stageSummary.setThruDate(dlgChart.strThru);
                    // The row's dtShot timestamp is kept as the string id for this point.
                    stageSummary.setStringID(C.getString(C.getColumnIndex("dtShot")));
                    stageSummary.setStageMasterFK(C.getInt(C.getColumnIndex("fk_stage_master")));
                    stageSummary.setWeapon_id(C.getLong(C.getColumnIndex("fk_gun_master")));
                    stageSummary.setWeapon_name(C.getString(C.getColumnIndex("gun_name")));
                    stageSummary.setPerson_id(C.getLong(C.getColumnIndex("fk_person_master")));
                    stageSummary.setPerson_name(C.getString(C.getColumnIndex("person_name")));
                    // A failure reading one row is logged with its stats id and that row is
                    // skipped, while the loop goes on with the next row.
                    try
                    {
                        // Each chart point stands for exactly one rep, unlike the grouped counts
                        // of the summary.
                        stageSummary.setStageCount(1);

                        stageSummary.setTotalShotCount(C.getLong(C.getColumnIndex("total_shots")));

                        stageSummary.setTotalSeconds(
                                C.getDouble(C.getColumnIndex("total_seconds")));

                        stageSummary.setFirstShotSeconds(
                                C.getDouble(C.getColumnIndex("first_shot_seconds")));

                        stageSummary.setMagChanges(C.getLong(C.getColumnIndex("mag_changes")));

                        stageSummary.setMagChangeSeconds(
                                C.getDouble(C.getColumnIndex("mag_change_seconds")));

                        stageSummary.setSplitCount(C.getLong(C.getColumnIndex("split_count")));

                        stageSummary.setSplitSeconds(
                                C.getDouble(C.getColumnIndex("split_seconds")));

                        stageSummary.setMaxPoints(C.getDouble(C.getColumnIndex("score_shots")));

                        stageSummary.setPoints(C.getDouble(C.getColumnIndex("score_hits")));

                        // All done. Add to the chart details.
                        dlgChart.stageDetails.add(stageSummary);
                    } catch (Exception exInner)
                    {
                        Log.e(TAG, "Could not load " + Long.toString(stageSummary.getStageStatsID()));
                    }
                } while (C.moveToNext());
            }
            C.close();

            // All done.
            result = "Success";
        } catch (Exception ex)
        {
            result = "Stage stats failed to Load. Msg=" + ex.getMessage();
        } finally
        {
            this.postRun(result);
        }
    }

    void preRun()
    {
    }

    void postRun(String results)
    {
        this.lfa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The result text is not consulted; the choice rests only on whether stageDetails
                // has entries, so a failed load with no rows shows the no-data text.
                if (dlgChart.stageDetails.size() > 0)
                {
                    dlgChart.tvChartStatus.setVisibility(View.GONE);
                    dlgChart.loadChart();
                    dlgChart.plot.setVisibility(View.VISIBLE);
                } else
                {
                    dlgChart.tvChartStatus.setVisibility(View.VISIBLE);
                    dlgChart.tvChartStatus.setText(R.string.tvNoSummaryB);
                    // INVISIBLE rather than GONE keeps the plot's layout space while the status
                    // text shows.
                    dlgChart.plot.setVisibility(View.INVISIBLE);
                }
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
