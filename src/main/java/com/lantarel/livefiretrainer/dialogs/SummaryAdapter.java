/*
 * Builds one list row per StageSummary, filling its text fields with counts and two-decimal
 * averages, and wires three image buttons on each row. The details and chart buttons each open a
 * dialog loaded with the row's stage, person and weapon ids and names, plus the adapter's
 * strFrom/strThru range. The delete button asks for confirmation in an AlertDialog and then passes
 * the row to dlgSummary.deleteStageStats. The public fields df and dlgSummary must be set before
 * rows are built or clicked, because getView and its listeners use them directly.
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
import android.widget.TextView;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SummaryAdapter extends ArrayAdapter<StageSummary> {
    public LiveFireActivity df;
    public DlgSummary dlgSummary;
    public String strFrom;
    public String strThru;
    public String strDrill;
    public String strGun;
    public String strPerson;
    public ArrayList<StageSummary> alStageSummaries;

    private static final String TAG="SummaryAdapter";
    private Context context;
    /**
     * item is overwritten by every getView call, so the listeners read their row from the button's
     * view tag instead; ssToDelete holds the row waiting for delete confirmation.
     */
    private StageSummary item, ssToDelete;

    public SummaryAdapter(Context context, ArrayList<StageSummary> alStageSummaries) {
        super(context, 0, alStageSummaries);
        this.context = context;
        this.alStageSummaries = alStageSummaries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the
        // view
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches the returned row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.llsummary, parent, false);
        }
        TextView tvDrill = convertView.findViewById(R.id.tvStageSummary);
        ImageButton ibDetails = convertView.findViewById(R.id.ibDrillDetail);
        ibDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgSummary.shotsDeleted = false;    // reset flag
                DlgDetails dlgDetails = new DlgDetails(context);
                dlgDetails.df = df;
                dlgDetails.dlgSummary = dlgSummary;
                // The tag, not the shared item field, identifies which row's button was tapped.
                StageSummary data = (StageSummary) v.getTag();
                dlgDetails.idStageMaster = data.getStageMasterFK();
                dlgDetails.fkPerson = data.getPerson_id();
                dlgDetails.fkGun = data.getWeapon_id();
                dlgDetails.strDrill = data.getStageMasterName();
                dlgDetails.strGun = data.getWeapon_name();
                dlgDetails.strPerson = data.getPerson_name();
                dlgDetails.strFrom = strFrom;
                dlgDetails.strThru = strThru;
                dlgDetails.show();

            }
        });
        // The tag must be reset on every call, because a recycled convertView still carries the
        // previous row's item.
        ibDetails.setTag(item);
        final ImageButton ibGraph = convertView.findViewById(R.id.ibDrillGraph);
        ibGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlgChart dlgChart = new DlgChart(context);
                dlgChart.df = df;
                // The chart dialog receives the summary dialog through a set call on its own
                // dlgSummary field, not by assignment as in the details dialog.
                dlgChart.dlgSummary.set(dlgSummary);

                StageSummary data = (StageSummary) v.getTag();
                dlgChart.strDrill = data.getStageMasterName();
                dlgChart.idStageMaster = data.getStageMasterFK();
                dlgChart.fkPerson = data.getPerson_id();
                dlgChart.fkGun = data.getWeapon_id();
                dlgChart.strGun = data.getWeapon_name();
                dlgChart.strPerson = data.getPerson_name();
                dlgChart.strFrom = strFrom;
                dlgChart.strThru = strThru;

                dlgChart.show();
            }
        });
        ibGraph.setTag(item);
        final ImageButton ibDelete = convertView.findViewById(R.id.ibDrillDelete);
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ssToDelete=(StageSummary) v.getTag();
                strDrill=ssToDelete.getStageMasterName();
                strGun=ssToDelete.getWeapon_name();
                strPerson=ssToDelete.getPerson_name();
                // The message fills the XXX, YYY and ZZZ placeholders with drill, gun and person
                // names, and a null gun or person becomes empty text. The dialog is not
                // cancelable, so the user must pick yes or no.
                AlertDialog.Builder adStage = new AlertDialog.Builder(context);
                // Add the buttons
                adStage.setMessage(df.getString(R.string.summary_adapter_01).replace("XXX", strDrill).replace("YYY", Objects.toString(strGun, "")).replace("ZZZ", Objects.toString(strPerson, "")))
                        .setCancelable(false)
                        .setPositiveButton(df.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs only on yes, with the row captured when the delete button
                                // was tapped.
                                dlgSummary.deleteStageStats(ssToDelete);
                            }
                        })
                        .setNegativeButton(df.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dlg = adStage.create();
                dlg.show();
            }
        });
        ibDelete.setTag(item);
        TextView tvGun = convertView.findViewById(R.id.tvGun);
        TextView tvPerson = convertView.findViewById(R.id.tvPerson);
        TextView tvStageReps = convertView.findViewById(R.id.smReps);
        TextView tvStageCompletedShots = convertView.findViewById(R.id.smShots);
        TextView tvAvgShots = convertView.findViewById(R.id.smAvgShots);
        TextView tvAvgSec = convertView.findViewById(R.id.smAvgSec);
        TextView tvTopShot = convertView.findViewById(R.id.smFirstShot);
        TextView tvMagChg = convertView.findViewById(R.id.smMagChg);
        TextView tvSplits = convertView.findViewById(R.id.smSplit);
        TextView tvAvgShot = convertView.findViewById(R.id.smAvgShot);
        TextView tvPct = convertView.findViewById(R.id.smPct);
        TextView tvHitMissCnt=convertView.findViewById(R.id.smHitFactor);

        // Populate the data into the template view using the data object
        tvDrill.setText(item.getStageMasterName());

        // Shows total reps followed by scored reps in brackets, for example 10 and 4 give "10
        // (4)". Locale.US keeps the digits and the decimal point fixed on every device.
        tvStageReps.setText(String.format(Locale.US,"%d",item.getStageCount()) + " (" + String.format(Locale.US,"%d",item.getScoredReps()) + ")");
        tvStageCompletedShots.setText(String.format(Locale.US,"%d",item.getTotalShotCount()));

        tvAvgShots.setText(String.format(Locale.US,"%.2f",item.getAvgStageShots()));

        String sAvgSeconds = String.format(Locale.US,"%.2f",item.getAvgStageSeconds());
        if (item.getScoredReps()>0){
            // Each missed point adds df.delayTime4HitMiss seconds before averaging over scored
            // reps. For example, scoredElapse 12.0, two missed points and a 1.5 delay over 3
            // scored reps give (12.0 + 3.0) / 3 = "5.00".
            sAvgSeconds += " (" + String.format(Locale.US,"%.2f", (item.getScoredElapse()+item.getMissedPoints()*df.delayTime4HitMiss)/item.getScoredReps()) + ")";
        }else{
            // With no scored reps, the bracket shows the na_literal string, so there is no
            // division by zero.
            sAvgSeconds += " (" + df.getResources().getString(R.string.na_literal) + ")";
        }
        tvAvgSec.setText(sAvgSeconds);

        tvTopShot.setText(String.format(Locale.US,"%.2f",item.getAvgFirstShot()));
        tvMagChg.setText(String.format(Locale.US,"%.2f",item.getAvgMagChange()));
        tvSplits.setText(String.format(Locale.US,"%.2f",item.getAvgSplits()));
        tvAvgShot.setText(String.format(Locale.US,"%.2f",item.getAvgSecondsPerShot()));
        // Accuracy and the hit/miss count arrive as ready-made text and are not formatted here.
        tvPct.setText(item.getPctAccuracy());
        tvHitMissCnt.setText(item.getHitMissCount());

        // A missing name falls back to its id, for example weapon id 7 shows "Unknown-7"; the
        // person field below does the same.
        if (item.getWeapon_name() == null) {
            tvGun.setText("Unknown" + "-" + item.getWeapon_id());
        } else {
            tvGun.setText(item.getWeapon_name());
        }
        if (item.getPerson_name() == null) {
            tvPerson.setText("Unknown" + "-" + item.getPerson_id());
        } else {
            tvPerson.setText(item.getPerson_name());
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
