/*
 * Shows a non-cancelable dialog that lists shot summaries by stage for the drill, gun and person
 * set in its public fields, and lets the user delete entries. The caller must set dlgSummary, df
 * and the label fields before calling show(). show() builds the view and starts
 * ThreadLoadStageStats with this dialog. buildList() binds stageDetails to the list. deleteStat()
 * removes a stage's shot-string file, its stage_stats row and its list entry, then sets
 * dlgSummary.shotsDeleted so that pressing OK refreshes the summary dialog.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.threads.ThreadLoadStageStats;

import java.io.File;
import java.util.ArrayList;

public class DlgDetails {
    public DlgSummary dlgSummary;
    public AlertDialog.Builder adb;
    public AlertDialog alert;
    public LiveFireActivity df;
    public String strDrill;
    public String strGun;
    public String strPerson;
    public long fkPerson;
    public long fkGun;
    public long idStageMaster;
    public String strFrom;
    public String strThru;
    private Context _context;
    private DetailAdapter detailAdapter;
    private View vwDetail;
    private ListView lv;
    private TextView tvSummary, tvPerson;
    /**
     * Each load replaces this list with a new one, so a reference taken from getStageDetails
     * before a reload will not see rows added afterwards.
     */
    private ArrayList<StageSummary> stageDetails = new ArrayList<>();

    public ArrayList<StageSummary> getStageDetails() {
        return stageDetails;
    }

// this is to display shot details by stage and, optionally, person
    public DlgDetails(Context context) {
        _context = context;
    }

    public void show() {
        // Cleared first so that only deletions made while this dialog is open cause a refresh when
        // OK is pressed.
        dlgSummary.shotsDeleted = false;
        vwDetail = LayoutInflater.from(_context).inflate(R.layout.detail, null);
        adb = new AlertDialog.Builder(_context);
        adb.setTitle(strDrill);
        adb.setIcon(R.drawable.ic_action_view_as_list);
        adb.setView(vwDetail);
        ((TextView) vwDetail.findViewById(R.id.tvGun)).setText(strGun);
        tvPerson = (TextView) vwDetail.findViewById(R.id.tvPerson);
        tvPerson.setText(strPerson);
        tvSummary = (TextView) vwDetail.findViewById(R.id.tvNoSummary);
        lv = (ListView) vwDetail.findViewById(R.id.llDetail);

        loadStageDetails();     // add list of shot summaries

        adb.setCancelable(false);
        adb.setNeutralButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dlgSummary.shotsDeleted) {
                    dlgSummary.refresh();   // read summaries again so shot numbers add up on display
                }
            }
        });
        alert = adb.create();
        alert.show();
    }

    private void loadStageDetails() {

        stageDetails = new ArrayList<>();
        // This text shows while the stats load; buildList later hides it or replaces it with the
        // no-results text.
        tvSummary.setText(R.string.tvNoSummaryA);
        tvSummary.setVisibility(View.VISIBLE);

        ThreadLoadStageStats threadLoadStageStats = new ThreadLoadStageStats(df, this);
        threadLoadStageStats.loadStageStats();
    }

    public void buildList() {
        detailAdapter = new DetailAdapter(df, stageDetails);
        detailAdapter.dlgDetail = this;
        detailAdapter.df = this.df;
        detailAdapter.strDrill = strDrill;
        detailAdapter.strFrom = strFrom;
        detailAdapter.strThru = strThru;
        lv = (ListView) vwDetail.findViewById(R.id.llDetail);
        lv.setAdapter(detailAdapter);
        // An empty result keeps the label visible but switches it to the second message.
        if (stageDetails.size() > 0) {
            tvSummary.setVisibility(View.GONE);
        } else {
            tvSummary.setVisibility(View.VISIBLE);
            tvSummary.setText(R.string.tvNoSummaryB);
        }
        detailAdapter.notifyDataSetChanged();
    }

    public void deleteStat(StageSummary ss) {
        // The path built with false is tried first, and the path built with true is checked only
        // when that file does not exist, so at most one file is removed.
        String path = df.helpers.getShotStringFullPath(ss.getStringID(), false);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        } else {
            path = df.helpers.getShotStringFullPath(ss.getStringID(), true);
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }

        String delStr = "delete from stage_stats ";
        delStr += " where _id = " + ss.getStageStatsID();
        df.sqlHelper.dbSQL.execSQL(delStr);     // delete row from database
        // ArrayList.remove(Object) drops the first element equal to ss, and the adapter is
        // notified so the row disappears at once.
        stageDetails.remove(ss);
        detailAdapter.notifyDataSetChanged();   // update display after deletion

        dlgSummary.shotsDeleted = true; // set flag to indicate something was deleted
        //  after the dialog is shown, the data needs to be reloaded so the shot numbers are right

        df.helpers.alert("Item successfully deleted.");

    }
}
