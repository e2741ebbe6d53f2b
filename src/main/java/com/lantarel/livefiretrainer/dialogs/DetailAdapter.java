/*
 * Shows one row of a stage-history list for each StageSummary, with its timings, split,
 * magazine-change and accuracy figures and three action buttons. getView first checks the disk for
 * the item's shot-string file, trying the current path and then the legacy one, and records the
 * result on the item. The chart button then uses that recorded file name, so a row must have been
 * drawn before its chart can open. Delete and fix both ask for confirmation, then hand the work
 * back to the owning DlgDetails or to the LiveFireActivity. Callers must set df and dlgDetail
 * before the list is drawn.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * getView reads df right away, and the button handlers read df and dlgDetail, so the creator must
 * assign both public fields before the adapter is attached to a list.
 */
public class DetailAdapter extends ArrayAdapter<StageSummary> {
    public DlgDetails dlgDetail;
    public String strDrill;
    public String strFrom;
    public String strThru;
    private Context context;
    public ArrayList<StageSummary> detailStats;
    public LiveFireActivity df;
    /**
     * Holds the item picked for deletion between the delete-button tap and the Yes answer; each
     * tap overwrites it, and only the latest pick reaches deleteStat.
     */
    private StageSummary ssToDelete;

    public DetailAdapter(Context context, ArrayList<StageSummary> detailStats) {
        super(context, 0, detailStats);
        this.context = context;
        this.detailStats = detailStats;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StageSummary statitem = getItem(position);
        View l;

        // Inflates a new row only when no recycled view is offered; otherwise the old row is
        // refilled in place.
        if (convertView == null) {
            l = LayoutInflater.from(getContext()).inflate(R.layout.lldetail, parent, false);
        } else {
            l = convertView;
        }

        ImageButton ibDelete = l.findViewById(R.id.ibDrillDelete);
        // The item comes from the button's tag at click time rather than from statitem, so it
        // matches whatever row the view is showing when tapped.
        ibDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StageSummary stageSummary = (StageSummary) view.getTag();

                ssToDelete = stageSummary;
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailAdapter.this.context);
                builder.setMessage(R.string.detailadapter_01).setCancelable(false).setPositiveButton(df.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dlgDetail.deleteStat(ssToDelete);
                    }
                }).setNegativeButton(df.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });

        // Set on every pass so a reused row's delete button points at its current item.
        ibDelete.setTag(statitem);

        ImageButton ibFix = l.findViewById(R.id.ibDrillFix);
        // Shows a note before fixing; choosing Fix closes both the detail dialog and its parent
        // summary dialog before calling fixShotString, so the fix runs with neither dialog open.
        ibFix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DetailAdapter.this.context);
                String strMsg = DetailAdapter.this.context.getString(R.string.fix_shot_string);
                strMsg += "\n\n" + DetailAdapter.this.context.getString(R.string.fix_shot_string_note);
                strMsg += "\n\n" + DetailAdapter.this.context.getString(R.string.fix_shot_string_bkup);
                // The extra save note and the "save then fix" button appear only while the
                // activity's save button is enabled.
                if (df.btSave.isEnabled()) {
                    strMsg += "\n\n" + DetailAdapter.this.context.getString(R.string.fix_shot_string_save);
                }
                builder.setMessage(strMsg).setCancelable(false).setPositiveButton(df.getString(R.string.fix_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dlgDetail.alert.cancel();
                        dlgDetail.dlgSummary.alert.cancel();
                        // The second argument is false here and true for the neutral button below,
                        // which is the only thing that tells the two choices apart.
                        df.fixShotString((StageSummary) view.getTag(), false);
                    }
                }).setNegativeButton(df.getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                if (df.btSave.isEnabled()) {
                    builder.setNeutralButton(df.getString(R.string.save_then_fix_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlgDetail.alert.cancel();
                            dlgDetail.dlgSummary.alert.cancel();
                            df.fixShotString((StageSummary) view.getTag(), true);
                        }
                    });
                }
                builder.create().show();
            }
        });
        ibFix.setTag(statitem);

        ImageButton ibChart = l.findViewById(R.id.ibChart);
        // Reads the file name recorded during getView; null means neither the current nor the
        // legacy file was found when the row was drawn.
        ibChart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StageSummary stageSummary = (StageSummary) view.getTag();
                if (stageSummary.getShotStringFileName() == null) {
                    Utils.alert(df.getString(R.string.missing_audio_file_chart), df);
                } else {
                    // df has to be set on the chart dialog before show.
                    DlgHistoryChart dlgHistoryChart = new DlgHistoryChart(DetailAdapter.this.context);
                    dlgHistoryChart.df = df;
                    dlgHistoryChart.setStageSummary((StageSummary) view.getTag());
                    dlgHistoryChart.show();
                }
            }
        });
        ibChart.setTag(statitem);

        // The boolean picks the path layout: false for the current one, true for the legacy one
        // tried next. Whichever exists decides the chart icon and the file name kept on the item.
        String fileName = df.helpers.getShotStringFullPath(statitem.getStringID(), false);
        File f = new File(fileName);

        if (f.exists()) {
            // normal file exists ...
            statitem.setShotStringFileName(fileName);
            ibChart.setImageDrawable(ContextCompat.getDrawable(df, R.drawable.ic_action_picture));
            ibFix.setImageDrawable(ContextCompat.getDrawable(df, R.drawable.ic_menu_preferences));
        } else { // check for legacy versions ...
            fileName = df.helpers.getShotStringFullPath(statitem.getStringID(), true);
            f = new File(fileName);
            if (f.exists()) {
                // old version exists ...
                statitem.setShotStringFileName(fileName);
                ibChart.setImageDrawable(ContextCompat.getDrawable(df, R.drawable.ic_action_picture));
                ibFix.setImageDrawable(ContextCompat.getDrawable(df, R.drawable.ic_menu_preferences));
            } else {
                // neither version found.  Show as no data ...
                statitem.setShotStringFileName(null);
                ibChart.setImageDrawable(ContextCompat.getDrawable(df, R.drawable.ic_action_picture_no_data));
                ibFix.setImageDrawable(ContextCompat.getDrawable(df, R.drawable.ic_menu_preferences));
            }
        }

        TextView tvDate = l.findViewById(R.id.tvDtlDate);

        TextView tv1stShot = l.findViewById(R.id.lldetail_1st_shot);
        TextView tvShots = l.findViewById(R.id.lldetail_total_shots);
        TextView tvSecs = l.findViewById(R.id.lldetail_total_seconds);
        TextView tvAvg = l.findViewById(R.id.lldetail_total_avg);

        TextView tvSplitCnt = l.findViewById(R.id.lldetail_split_cnt);
        TextView tvSplitSecs = l.findViewById(R.id.lldetail_split_seconds);
        TextView tvSplitAvg = l.findViewById(R.id.lldetail_split_avg);

        TextView tvMagCnt = l.findViewById(R.id.lldetail_mag_cnt);
        TextView tvMagSecs = l.findViewById(R.id.lldetail_mag_seconds);
        TextView tvMagAvg = l.findViewById(R.id.lldetail_mag_avg);

        TextView ptHits = l.findViewById(R.id.lldetail_hits);
        TextView ptMisses = l.findViewById(R.id.lldetail_misses);
        TextView ptAvg = l.findViewById(R.id.lldetail_accuracy_avg);

        TableRow trAdjElapsedTime = l.findViewById(R.id.trAdjElapsed);
        TextView tvAdjElapsedTime = l.findViewById(R.id.tvAdjElapsed);

        // The stage's string ID is shown as-is as the row's date text.
        tvDate.setText(statitem.getStringID());

        // Locale.US keeps a dot as the decimal separator whatever the device locale is; for
        // example, 1.5 is shown as "1.50".
        tv1stShot.setText(String.format(Locale.US, "%.2f", statitem.getFirstShotSeconds()));

        tvShots.setText(String.format(Locale.US, "%d", statitem.getTotalShotCount()));

        tvSecs.setText(String.format(Locale.US, "%.2f", statitem.getTotalSeconds()));

        // The adjusted-time row is shown only for scored stages and is removed from the layout
        // (GONE) otherwise.
        if (statitem.isScored()) {
            trAdjElapsedTime.setVisibility(View.VISIBLE);

            // Adds a fixed time penalty for each missed point: with 10.00 s total, 3 missed points
            // and a 2.00 s penalty, the result is 10.00 + 2.00 × 3 = 16.00.
            double dblAdjElapsedTime = statitem.getTotalSeconds() + df.delayTime4HitMiss * statitem.getMissedPoints();
            String strAdjTime = df.getResources().getString(R.string.strScoredTime);
            tvAdjElapsedTime.setText(strAdjTime + "  " + String.format(Locale.US, "%.2f", dblAdjElapsedTime) + "   ...  " + df.getResources().getString(R.string.hdHitMissPenalty) + "  " + String.format(Locale.US, "%.2f", df.delayTime4HitMiss));

        } else {
            trAdjElapsedTime.setVisibility(View.GONE);
        }

        tvAvg.setText(String.format(Locale.US, "%.2f", statitem.getAvgSecondsPerShot()));

        tvSplitCnt.setText(String.format(Locale.US, "%d", statitem.getSplitCount()));
        tvSplitSecs.setText(String.format(Locale.US, "%.2f", statitem.getSplitSeconds()));
        tvSplitAvg.setText(String.format(Locale.US, "%.2f", statitem.getAvgSplits()));

        tvMagCnt.setText(String.format(Locale.US, "%d", statitem.getMagChanges()));
        tvMagSecs.setText(String.format(Locale.US, "%.2f", statitem.getMagChangeSeconds()));
        tvMagAvg.setText(String.format(Locale.US, "%.2f", statitem.getAvgMagChange()));

        // Unscored stages show the N/A string in all three accuracy fields instead of numbers.
        if (statitem.isScored()) {
            ptHits.setText(statitem.getHits());
            ptMisses.setText(statitem.getMisses());
            ptAvg.setText(statitem.getPctAccuracy());
        } else {
            ptHits.setText(R.string.na_literal);
            ptMisses.setText(R.string.na_literal);
            ptAvg.setText(R.string.na_literal);
        }

        return l;
    }

}
