/*
 * Shows a dialog that summarizes drill stages for a date range, a weapon and a person, using the
 * activity's shared filterParms as its filter state. show() builds the view, fills the date,
 * weapon and person fields from filterParms, and then runs one load. After that, any text change
 * in either date field reloads through loadStageSummaries, which resets stageSummaries and hands
 * this dialog to ThreadLoadSummary. buildList binds the current stageSummaries to a new
 * SummaryAdapter and sets the empty-state text. deleteStageStats removes the database rows and
 * shot-string files behind one summary and takes it out of the list.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.threads.ThreadLoadSummary;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DlgSummary {

    public AlertDialog alert;
    public TextView tvGun;
    public TextView tvPerson;
    boolean shotsDeleted = false;
    private LiveFireActivity df;
    private TextView etFrom;
    private TextView etThru;
    private DatePickerDialog datePickerDialog;
    private ListView lv;
    private TextView tvSummary;
    private View vwSummary;
    private SummaryAdapter summaryAdapter;
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private String strFrom;
    private String strThru;
    /**
     * Each load replaces this with a new list instead of clearing it, so a list returned earlier
     * by getStageSummaries keeps its old contents.
     */
    private ArrayList<StageSummary> stageSummaries = new ArrayList<StageSummary>();
    /**
     * The anonymous listeners below use this field to pass the dialog itself, because inside them
     * `this` is the listener.
     */
    private DlgSummary dlgSummary = this;
    /**
     * This is true while show() fills the fields, so the text watchers do not start a load on each
     * setText during setup.
     */
    private boolean isLoading;

    public DlgSummary(LiveFireActivity myActivity)
    {
        df = myActivity;
    }

    public ArrayList<StageSummary> getStageSummaries() {
        return stageSummaries;
    }

    public void show() {

        vwSummary = LayoutInflater.from(df).inflate(R.layout.summary, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(df);
        builder.setTitle(R.string.sDrillSummary);
        builder.setIcon(R.drawable.ic_action_view_as_list);
        builder.setView(vwSummary);
        // Setting etFrom and etThru below fires their text watchers. Without this flag each one
        // would start its own load before the dialog exists; once the flag is cleared, one
        // explicit load runs instead.
        isLoading = true;
        tvSummary = vwSummary.findViewById(R.id.tvNoSummary);
        lv = vwSummary.findViewById(R.id.llSummary);
        etFrom = vwSummary.findViewById(R.id.etFromDt);
        etFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the filter's current from-date.
                datePickerDialog = new DatePickerDialog(df, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                        // getInstance() keeps the current time of day and set() replaces only the
                        // date. The picker's month is 0-based, which is what Calendar expects.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(selectedYear, selectedMonth, selectedDay);
                        // The filter must be updated before setText, because setText fires the
                        // watcher, and the watcher reloads from filterParms. In the other order
                        // the load would use the old date.
                        df.filterParms.setFromDate(calendar);
                        etFrom.setText(dateFormat.format(calendar.getTime()));
                    }

                }, df.filterParms.getFromDate().get(Calendar.YEAR), df.filterParms.getFromDate().get(Calendar.MONTH), df.filterParms.getFromDate().get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();

            }
        });

        etFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {loadStageSummaries();}
        });

        etThru = vwSummary.findViewById(R.id.etThruDt);
        etThru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the from-date picker: it opens on the filter's thru-date and updates the
                // filter before the field's text, for the same reason.
                datePickerDialog = new DatePickerDialog(df, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(selectedYear, selectedMonth, selectedDay);
                        df.filterParms.setThruDate(calendar);
                        etThru.setText(dateFormat.format(calendar.getTime()));
                    }

                }, df.filterParms.getThruDate().get(Calendar.YEAR), df.filterParms.getThruDate().get(Calendar.MONTH), df.filterParms.getThruDate().get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();

            }
        });

        etThru.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {loadStageSummaries();}
        });

        tvGun = vwSummary.findViewById(R.id.tvGun);
        tvPerson = vwSummary.findViewById(R.id.tvPerson);
        tvPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlgFindPerson dlgFindPerson = new DlgFindPerson(df, dlgSummary);
                dlgFindPerson.show();
            }
        });
        tvGun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlgFindGun dlgFindGun = new DlgFindGun(df, dlgSummary);
                dlgFindGun.show();
            }
        });
        // A negative id shows the "all weapons" label; any other id shows the name stored in the
        // filter. The person field below follows the same rule.
        if (df.filterParms.getWeapon_id() < 0)
            tvGun.setText(R.string.sAllWeapons);
        else
            tvGun.setText(df.filterParms.getWeapon_name());
        if (df.filterParms.getPerson_id() < 0)
            tvPerson.setText(R.string.sAllPeople);
        else
            tvPerson.setText(df.filterParms.getPerson_name());
        // Both setText calls fire the watchers, but isLoading makes those loads return at once.
        etFrom.setText(dateFormat.format(df.filterParms.getFromDate().getTime()));
        etThru.setText(dateFormat.format(df.filterParms.getThruDate().getTime()));

        isLoading = false;
        loadStageSummaries();

        // With cancel turned off, the back key and touches outside the dialog do not close it;
        // only the OK button does.
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //just let it close
            }
        });

        alert = builder.create();
        alert.show();
    }

    /**
     * While show() is still setting up, this returns without doing anything.
     */
    public void loadStageSummaries() {

        if (isLoading)
            return;

        stageSummaries = new ArrayList<StageSummary>();
        // The range is formatted with the filter's yyyy-MM-dd formatter. buildList later passes
        // these strings to the adapter.
        strFrom = df.filterParms.getSf().format(df.filterParms.getFromDate().getTime());
        strThru = df.filterParms.getSf().format(df.filterParms.getThruDate().getTime());
        // The tvNoSummaryA text stays visible until buildList hides it or swaps it for
        // tvNoSummaryB.
        tvSummary.setText(R.string.tvNoSummaryA);
        tvSummary.setVisibility(View.VISIBLE);

        new ThreadLoadSummary(df, this).loadSummary();

    }

    /**
     * Each call creates a new adapter over the current stageSummaries. deleteStageStats relies on
     * summaryAdapter being set here.
     */
    public void buildList() {

        summaryAdapter = new SummaryAdapter(df, stageSummaries);
        summaryAdapter.dlgSummary = dlgSummary;
        summaryAdapter.df = df;
        summaryAdapter.strDrill = df.getString(R.string.na_literal);
        summaryAdapter.strFrom = strFrom;
        summaryAdapter.strThru = strThru;
        lv = vwSummary.findViewById(R.id.llSummary);
        lv.setAdapter(this.summaryAdapter);
        // An empty list keeps the message visible, now with the tvNoSummaryB text in place of the
        // text that loadStageSummaries set.
        if (stageSummaries.size() > 0) {
            tvSummary.setVisibility(View.GONE);
        } else {
            tvSummary.setVisibility(View.VISIBLE);
            tvSummary.setText(R.string.tvNoSummaryB);
        }
        this.summaryAdapter.notifyDataSetChanged();

    }

    /**
     * This is a package-level entry to the same reload that the date fields trigger.
     */
    void refresh() {
        loadStageSummaries();
    }

    /**
     * Deletes every stage_stats row for this summary's stage, person and weapon inside its date
     * range, along with each row's shot-string file.
     */
    void deleteStageStats(StageSummary stageSummary)
    {
        // The date bounds are bind parameters and the ids are appended as numbers. The comparison
        // is on text, so it only matches when dtShot begins with the same yyyy-MM-dd form as the
        // summary's dates.
        String sql = "select * from stage_stats "
                + " where fk_stage_master = " + stageSummary.getStageMasterFK()
                + " and dtShot >= ? "
                + " and dtShot <= ? "
                + " and fk_person_master = " + stageSummary.getPerson_id()
                + " and fk_gun_master = " + stageSummary.getWeapon_id();
        // Appending 00:00:00 and 23:59:59 makes both end days count in full. For example, a dtShot
        // at midday on the thru-date still sorts below "thru-date 23:59:59".
        Cursor cStageStats = df.sqlHelper.dbSQL.rawQuery(sql, new String[] {
                stageSummary.getFromDate() + " 00:00:00",
                stageSummary.getThruDate() + " 23:59:59" });
        if (cStageStats.getCount() > 0) {
            cStageStats.moveToFirst();
            do {
                String dtShot = cStageStats.getString(cStageStats.getColumnIndex("dtShot"));
                // The path built with false is tried first, and the path built with true only if
                // that file is missing. So at most one file is deleted for each row.
                String shotStringFilePath = df.helpers.getShotStringFullPath(dtShot, false);
                File shotStringFile = new File(shotStringFilePath);
                if (shotStringFile.exists()) {
                    shotStringFile.delete();
                } else {
                    shotStringFilePath = df.helpers.getShotStringFullPath(dtShot, true);
                    shotStringFile = new File(shotStringFilePath);
                    if (shotStringFile.exists())
                        shotStringFile.delete();
                }
                // Each row is deleted by its own _id after its file has been handled.
                sql = "delete from stage_stats "
                        + " where _id = " + cStageStats.getString(cStageStats.getColumnIndex("_id"));
                df.sqlHelper.dbSQL.execSQL(sql);
            } while (cStageStats.moveToNext());
            cStageStats.close();
            // StageSummary does not override equals, so this removes the exact instance only if
            // that instance is held in stageSummaries.
            stageSummaries.remove(stageSummary);
            summaryAdapter.notifyDataSetChanged();
            df.helpers.alert("Item successfully deleted.");
        }
        else {
            // The cursor is closed on both branches. When no rows match, nothing is deleted and
            // the list stays as it is.
            cStageStats.close();
            df.helpers.alert("Item not deleted. Not in database.");
        }

    }

}
