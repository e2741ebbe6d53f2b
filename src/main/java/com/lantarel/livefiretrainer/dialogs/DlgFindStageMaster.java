/*
 * Provides a modal dialog for browsing, editing, adding and deleting rows of the stage_master
 * table, and for choosing one of them as the activity's current stage. show() copies every row
 * into stageMasters, together with its count of stage_stats rows. It then finds the entry that
 * matches the activity's stage, inflates the layout and wires up the list, the add and delete
 * buttons and the style spinner. Form edits reach the selected StageMaster only through
 * recordChanges, so it must run before the selection moves or a dialog button acts. saveDrills
 * later writes each entry whose changed flag is set: it inserts rows with a negative ID and
 * updates the others.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.sql.StageMaster;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DlgFindStageMaster {
    private final LiveFireActivity liveFireActivity;
    /**
     * Timing style names from resources. Index 0 hides the par fields and forces the par time to
     * zero; index 1 shows them.
     */
    private final String[] styles;
    /**
     * The entry shown in the form. Before show() it is a standalone copy of the activity's stage;
     * afterwards it is an element of stageMasters, so edits made to it change the list item
     * directly.
     */
    private StageMaster selectedStage;
    /**
     * Index of selectedStage in stageMasters, or -1 while it is still unresolved.
     */
    private int selectedPosition = -1;
    private Cursor curStageMaster;
    private ArrayList<StageMaster> stageMasters;
    public AlertDialog alert;
    private View vwFind;
    private EditText etName, etDesc, etParMin, etParSec;
    private TextView tvRepsToDate;
    private AdapterStage stageAdapter;
    private ListView listStages;
    private LinearLayout llPar, llStyle;
    private Spinner spnStyle;
    private int spnPos;

    /**
     * Copies the activity's current stage into a separate object marked active, so that
     * setSelectedPosition can later match it by ID or by name against the rows loaded from the
     * database.
     */
    public DlgFindStageMaster(LiveFireActivity mainActivity) {
        this.liveFireActivity = mainActivity;
        this.styles = mainActivity.getResources().getStringArray(R.array.timingStyles);
        // create a copy of the active drill so we can work with it
        selectedStage = new StageMaster(mainActivity, null);
        selectedStage.copy(mainActivity.stageMaster);
        selectedStage.setActiveStage(true);

        stageMasters = new ArrayList<>();

    }

    public void show() {
        selectedPosition = -1;
        try {
            // A failure in the query or in building the adapter stops show() with an alert before
            // any view is created.
            loadStageMaster();
            loadListAdapter();
        } catch (Exception e) {
            liveFireActivity.helpers.alert(liveFireActivity.getResources().getString(R.string.dlgFindDrill_err));
            return;
        }
        // find the currently active item
        try {
            setSelectedPosition();
        } catch (Exception e) {
            liveFireActivity.helpers.alert(liveFireActivity.getResources().getString(R.string.dlgFindDrill_err));
            return;
        }

        if (selectedPosition == -1) {
            selectedPosition = 0;
            selectedStage = stageMasters.get(selectedPosition);
        }

        // setup the dialog
        linkViews();
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(liveFireActivity);
        alertDialog.setTitle(R.string.drills_title);
        alertDialog.setIcon(R.drawable.ic_action_search);
        alertDialog.setView(vwFind);
        // The Skip button stores pending form edits. If any entry is flagged as changed, it asks
        // whether to save; answering No leaves the edits unsaved and the dialog closes anyway.
        alertDialog.setNeutralButton(liveFireActivity.getString(R.string.sSkip), (dialog, which) -> {
            recordChanges();
            if (checkChanges()) {
                AlertDialog.Builder changeAlert = new AlertDialog.Builder(liveFireActivity);
                changeAlert.setTitle(liveFireActivity.getResources().getString(R.string.save_changes));
                changeAlert.setMessage(liveFireActivity.getResources().getString(R.string.save_changes_made));
                changeAlert.setIcon(R.drawable.ic_action_save);
                changeAlert.setPositiveButton(liveFireActivity.getResources().getString(R.string.yes),
                        (dialog1, which1) -> {
                            // The changed active entry is looked up before saveDrills, because
                            // saveDrills clears every changed flag and the search would then find
                            // nothing.
                            StageMaster activeStage = null;
                            for (int i = 0; i < stageMasters.size(); i++) {
                                StageMaster exerciseMaster = stageMasters.get(i);
                                if (exerciseMaster.isActiveStage() && exerciseMaster.isChanged()) {
                                    activeStage = exerciseMaster;
                                    break;
                                }
                            }
                            saveDrills();
                            // The activity's stage is replaced only when the active entry was
                            // among the changed ones. Other saved edits do not change the current
                            // stage.
                            if (activeStage != null) {
                                liveFireActivity.stageMaster.copy(activeStage);
                                liveFireActivity.tvDrill.setText(activeStage.getStageName());
                                liveFireActivity.setStyle();
                            }
                        });
                changeAlert.setNegativeButton(liveFireActivity.getResources().getString(R.string.no), null);
                changeAlert.setCancelable(false);
                changeAlert.show();
            }
        });

        // Saving before the copy gives a newly added entry its database ID from insert, so the
        // activity receives a stage with a real row ID. The copy happens even when nothing
        // changed.
        alertDialog.setPositiveButton(R.string.select, (dialog, which) -> {
            recordChanges();
            if (checkChanges()) {
                saveDrills();
            }
            liveFireActivity.stageMaster.copy(selectedStage);
            liveFireActivity.tvDrill.setText(liveFireActivity.stageMaster.getStageName());
            liveFireActivity.setStyle();
        });
        // The dialog is not cancelable, so it closes only through the two buttons, and both of
        // them call recordChanges.
        alertDialog.setCancelable(false);
        alert = alertDialog.create();
        alert.show();
        // scroll list so that selected entry visible
        listStages.setSelection(selectedPosition);
        showDrill();
    }

    /**
     * Appends a new entry with ID -1, which saveDrills treats as an insert. Its changed flag is
     * set so that it is saved even if the user never edits it. Its name joins two resource strings
     * with a space, and it starts with style index 0 and a par time of 0. When show is false, only
     * the list state moves and the views are left alone.
     */
    private void addStage(boolean show) {
        String desc = liveFireActivity.getResources().getString(R.string.default_drill_description);
        StageMaster newDrill = new StageMaster(-1L, liveFireActivity
                .getResources().getString(R.string.enter_new)
                + " "
                + liveFireActivity.getResources().getString(R.string.default_drill), desc);
        newDrill.setStageTimerStyle(styles[0]);
        newDrill.setStageParTime(0);
        newDrill.setChanged(true);
        stageMasters.add(newDrill);
        selectedPosition = stageMasters.size() - 1;
        selectedStage = stageMasters.get(selectedPosition);
        if (show) {
            listStages.setSelection(selectedPosition);
            showDrill();
        }
    }

    /**
     * Walks every entry and writes only those with the changed flag set, using the same four
     * columns for insert and update. A negative ID means the row does not exist yet, so it is
     * inserted and the returned row ID is stored on the entry. Otherwise the row whose _ID equals
     * the entry's ID is updated. The flag is cleared per entry right after its write, so if an
     * exception stops the loop, the entries already written stay clean and the rest stay flagged.
     */
    private void saveDrills() {
        try {
            for (int i = 0; i < stageMasters.size(); i++) {
                StageMaster stageMaster = stageMasters.get(i);
                if (stageMaster.isChanged()) {
                    ContentValues values = new ContentValues();
                    values.put("stage_name", stageMaster.getStageName());
                    values.put("stage_description", stageMaster.getStageDescription());
                    values.put("stage_timer_style", stageMaster.getStageTimerStyle());
                    values.put("stage_par_time", stageMaster.getStageParTime());
                    if (stageMaster.getStageID() < 0) {
                        long newID = liveFireActivity.sqlHelper.dbSQL.insert("stage_master", null, values);
                        stageMaster.setStageID(newID);
                    } else {
                        values.put("_ID", stageMaster.getStageID());
                        liveFireActivity.sqlHelper.dbSQL.update("stage_master", values,
                                "_ID" + " = " + Long.toString(stageMaster.getStageID()), new String[]{});
                    }
                    stageMaster.setChanged(false);
                }
            }
        } catch (Exception e) {
            liveFireActivity.helpers.alert("Drill Save incomplete. Err=" + e.getMessage());
        }
    }

    /**
     * Fills the form from selectedStage. The spinner goes to index 1 only when the stored style
     * equals styles[1], ignoring case; any other value, including null, selects index 0.
     */
    private void showDrill() {
        etName.setText(selectedStage.getStageName());
        etDesc.setText(selectedStage.getStageDescription());
        tvRepsToDate.setText(Integer.toString(selectedStage.getRepCount()));
        int spnPos = 0;
        if (null != selectedStage.getStageTimerStyle() &&
                selectedStage.getStageTimerStyle().equalsIgnoreCase(styles[1]))
            spnPos = 1;
        spnStyle.setSelection(spnPos, true);
        // setStyle is called directly so the par row's visibility is right immediately. For index
        // 0 it writes zeros into the par fields, which the next lines then overwrite with the
        // stored values.
        setStyle(spnPos);
        NumberFormat nf2 = new DecimalFormat("00");
        // Locale.US forces a dot decimal separator, so Float.parseFloat in recordChanges can read
        // the text back. For example, minutes 1 and seconds 5.5 display as "01" and "05.50".
        NumberFormat nf5 = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
        long minutes = selectedStage.getMinutes();
        float seconds = selectedStage.getSeconds();
        etParMin.setText(nf2.format(minutes));
        etParSec.setText(nf5.format(seconds));
    }

    /**
     * Refuses to delete when fewer than two entries exist, when the entry's ID is 0, or when stats
     * rows reference the entry; in that last case XXX in the message is replaced by the rep count.
     * Keeping at least one entry guarantees that stageMasters.get works after a removal.
     */
    private void delete() {
        if (stageMasters.size() < 2) {
            String msg = liveFireActivity.getResources().getString(R.string.dlgFindDrill_0);
            liveFireActivity.helpers.alert(msg);
            return;
        }
        if (selectedStage.getStageID() == 0L) {
            String msg = liveFireActivity.getResources().getString(R.string.dlgFindDrill_0);
            liveFireActivity.helpers.alert(msg);
            return;
        }
        if (selectedStage.getRepCount() > 0) {
            String msg = liveFireActivity.getResources().getString(R.string.dlgFindDrill_1).replace("XXX", String.format("%d", selectedStage.getRepCount()));
            liveFireActivity.helpers.alert(msg);
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(liveFireActivity);
        alertDialog.setTitle(liveFireActivity.getResources().getString(R.string.dlgFindDrill_2));
        alertDialog.setMessage(liveFireActivity.getResources().getString(R.string.dlgFindDrill_3).replace("XXX", selectedStage.getStageName()));
        alertDialog.setIcon(R.drawable.ic_action_discard);
        alertDialog.setPositiveButton(liveFireActivity.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After the row is removed, the selection moves to the previous entry, or
                        // to index 0 when the first entry was deleted. If the deleted entry was
                        // the active one, the flag passes to the new selection, and marking that
                        // entry changed lets the Skip path find it and push it onto the activity.
                        boolean oldActive = selectedStage.isActiveStage();
                        deleteFromDB();
                        stageMasters.remove(selectedPosition);
                        stageAdapter.notifyDataSetChanged();
                        selectedPosition--;
                        if (selectedPosition < 0) selectedPosition = 0;
                        selectedStage = stageMasters.get(selectedPosition);
                        if (oldActive) {
                            selectedStage.setActiveStage(oldActive);
                            selectedStage.setChanged(true);
                        }
                        listStages.setSelection(selectedPosition);
                        showDrill();
                    }
                });
        alertDialog.setNegativeButton(liveFireActivity.getResources().getString(R.string.no), null);
        alertDialog.show();
    }

    /**
     * Reads every stage row with its number of stage_stats rows through a left outer join, ordered
     * by upper-cased name. Stages without stats get a null reps value, which loadStageMasterArray
     * turns into 0. The cursor is closed once its rows have been copied.
     */
    private void loadStageMaster() {
        String query = "select sm." + "stage_name" + ", "
                + "sm." + "stage_description" + ", "
                + "sm." + "_ID" + ", "
                + "sm." + "stage_timer_style" + ", "
                + "sm." + "stage_par_time" + ", "
                + "x.reps  from " + "stage_master" + " sm  "
                + "left outer join ( select " + "fk_stage_master"
                + "     , count(*) as reps  from " + "stage_stats" + " group by "
                + "fk_stage_master" + " ) x  on sm." + "_ID" + " = x."
                + "fk_stage_master" + " order by upper(sm." + "stage_name" + ")";
        curStageMaster = liveFireActivity.sqlHelper.dbSQL.rawQuery(query, new String[]{});
        loadStageMasterArray();
        curStageMaster.close();
    }

    /**
     * Rebuilds stageMasters from the open cursor. A null style becomes styles[0], and a failure
     * reading the style or the par column falls back to styles[0] or 0.
     */
    private void loadStageMasterArray() {
        StageMaster exerciseMaster;
        stageMasters.clear();
        boolean needSelected = false;
        // A negative ID means the activity's stage has never been saved, so the loop tries to
        // match it to a loaded row by name.
        if (liveFireActivity.stageMaster.getStageID() < 0)
            needSelected = true;
        if (curStageMaster.getCount() > 0) {
            curStageMaster.moveToFirst();
            do {
                exerciseMaster = new StageMaster(curStageMaster.getLong(curStageMaster
                        .getColumnIndex("_ID")), curStageMaster
                        .getString(curStageMaster
                                .getColumnIndex("stage_name")),
                        curStageMaster.getString(curStageMaster
                                .getColumnIndex("stage_description")));
                if (curStageMaster.isNull(curStageMaster
                        .getColumnIndex("reps"))) {
                    exerciseMaster.setRepCount(0);
                } else {
                    exerciseMaster.setRepCount(curStageMaster
                            .getInt(curStageMaster.getColumnIndex("reps")));
                }
                try {
                    String style = curStageMaster.getString(curStageMaster
                            .getColumnIndex("stage_timer_style"));
                    if (style == null) {
                        style = styles[0];
                    }
                    exerciseMaster.setStageTimerStyle(style);
                } catch (Exception e) {
                    exerciseMaster.setStageTimerStyle(styles[0]);
                }
                try {
                    float par = curStageMaster.getFloat(curStageMaster
                            .getColumnIndex("stage_par_time"));
                    exerciseMaster.setStageParTime(par);
                } catch (Exception e) {
                    exerciseMaster.setStageParTime(0f);
                }
                stageMasters.add(exerciseMaster);
                // The first row whose name matches, ignoring case, gives the activity's stage its
                // ID, description, style and par time, and clears its changed flag. needSelected
                // then stops any further matching.
                if (needSelected) {
                    String name = exerciseMaster.getStageName();
                    if (name.equalsIgnoreCase(liveFireActivity.stageMaster.getStageName())) {
                        liveFireActivity.stageMaster.setStageName(exerciseMaster.getStageName());
                        liveFireActivity.stageMaster.setStageID(exerciseMaster.getStageID());
                        liveFireActivity.stageMaster.setStageDescription(exerciseMaster.getStageDescription());
                        liveFireActivity.stageMaster.setStageTimerStyle(exerciseMaster.getStageTimerStyle());
                        liveFireActivity.stageMaster.setStageParTime(exerciseMaster.getStageParTime());
                        liveFireActivity.stageMaster.setChanged(false);
                        needSelected = false;
                    }
                }
            } while (curStageMaster.moveToNext());
        }
        // If no row matched, the ID is still negative, and an active entry for the unsaved stage
        // is appended after the sorted rows. saveDrills will insert it once it is flagged as
        // changed.
        if (liveFireActivity.stageMaster.getStageID() < 0) {
            exerciseMaster = new StageMaster(
                    liveFireActivity.stageMaster.getStageID(),
                    liveFireActivity.stageMaster.getStageName(),
                    liveFireActivity.stageMaster.getStageDescription(), true);
            exerciseMaster.setStageTimerStyle(styles[0]);
            exerciseMaster.setStageParTime(0);
            stageMasters.add(exerciseMaster);
        }
    }

    private void loadListAdapter() {
        stageAdapter = new AdapterStage(liveFireActivity, stageMasters);
    }

    /**
     * Resolves selectedStage to a list element. It matches by ID first, then by exact,
     * case-sensitive name. If neither matches, it appends an active copy with ID -1, so
     * selectedPosition always ends at 0 or above.
     */
    private void setSelectedPosition() {
        selectedPosition = -1;
        // first try to match ID...
        for (int i = 0; i < stageMasters.size(); i++) {
            if (stageMasters.get(i).getStageID() == selectedStage.getStageID()) {
                selectedPosition = i;
                selectedStage = stageMasters.get(i);
                break;
            }
        }
        // if that failed, try the name
        if (selectedPosition < 0) {
            for (int i = 0; i < stageMasters.size(); i++) {
                if (stageMasters.get(i).getStageName()
                        .equals(selectedStage.getStageName())) {
                    selectedPosition = i;
                    selectedStage = stageMasters.get(i);
                    break;
                }
            }
        }
        // if that failed, add the entry to the collection
        if (selectedPosition < 0) {
            StageMaster exerciseMaster =
                    new StageMaster(-1L, selectedStage.getStageName(), selectedStage.getStageDescription(),
                            selectedStage.getStageTimerStyle(), selectedStage.getStageParTime(), true);
            stageMasters.add(exerciseMaster);
            selectedPosition = stageMasters.size() - 1;
            selectedStage = stageMasters.get(selectedPosition);
        }
        // mark it as the active entry
        selectedStage.setActiveStage(true);
    }

    /**
     * Returns true as soon as any entry in stageMasters has its changed flag set; an empty list
     * gives false.
     */
    private boolean checkChanges() {
        boolean changes = false;
        for (int i = 0; i < stageMasters.size(); i++) {
            if (stageMasters.get(i).isChanged()) {
                changes = true;
                break;
            }
        }
        return changes;
    }

    /**
     * Counts the stage_stats rows that reference the entry at selectedPosition. An entry with a
     * negative ID returns 0 without running a query.
     */
    private int checkForStats() {
        int count = 0;
        StageMaster sm = stageMasters.get(selectedPosition);
        if (sm.getStageID() >= 0) {
            String query = "select count(*) as cnt  from "
                    + "stage_stats" + " where "
                    + "fk_stage_master" + " = " + sm.getStageID();
            Cursor curstats = liveFireActivity.sqlHelper.dbSQL.rawQuery(query, new String[]{});
            if (curstats.getCount() != 0) {
                curstats.moveToFirst();
                count = curstats.getInt(0);
            }
            curstats.close();
        }
        return count;
    }

    /**
     * Removes only the stage_master row with selectedStage's ID. delete() calls this only after
     * checking that the rep count is 0.
     */
    private void deleteFromDB() {
        String delete = "delete " + " from " + "stage_master"
                + " where " + "_ID" + " = "
                + selectedStage.getStageID();
        liveFireActivity.sqlHelper.dbSQL.execSQL(delete);
    }

    private void linkViews() {
        vwFind = LayoutInflater.from(liveFireActivity).inflate(
                R.layout.find_exercise, null);
        // The minimum height is 70% of the activity's screenHeight; for example, 2000 px gives
        // 1400 px.
        vwFind.setMinimumHeight((int) (liveFireActivity.screenHeight * 0.7));
        etName = (EditText) vwFind.findViewById(R.id.etStageName);
        etName.setSelectAllOnFocus(true);
        etDesc = (EditText) vwFind.findViewById(R.id.etStageDesc);
        etDesc.setSelectAllOnFocus(true);
        tvRepsToDate = (TextView) vwFind.findViewById(R.id.tvRepsToDate);
        ImageButton febtAdd = (ImageButton) vwFind.findViewById(R.id.febtAdd);
        ImageButton febtDelete = (ImageButton) vwFind.findViewById(R.id.febtDelete);
        listStages = (ListView) vwFind.findViewById(R.id.listStages);
        listStages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listStages.setAdapter(stageAdapter);

        llStyle = (LinearLayout) vwFind.findViewById(R.id.llStyle);
        llStyle.setVisibility(View.VISIBLE);
        // Both the selection and click listeners store the form edits into the old entry before
        // switching, so edits are kept when the user moves to another entry.
        listStages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recordChanges();
                selectedPosition = position;
                selectedStage = stageMasters.get(selectedPosition);
                showDrill();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        listStages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                recordChanges();
                selectedPosition = position;
                selectedStage = stageMasters.get(selectedPosition);
                showDrill();
            }
        });

        febtAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taking focus from the text fields before recordChanges makes sure the field
                // being typed in is no longer focused when the add or delete runs.
                v.requestFocusFromTouch();
                recordChanges();
                addStage(true);
                stageAdapter.notifyDataSetChanged();
            }
        });
        febtDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.requestFocusFromTouch();
                delete();
            }
        });

        llPar = (LinearLayout) vwFind.findViewById(R.id.llPar);
        spnStyle = (Spinner) vwFind.findViewById(R.id.spnSettingsStyle);
        ArrayAdapter<CharSequence> adapterStyle = ArrayAdapter.createFromResource(
                this.liveFireActivity, R.array.timingStyles, android.R.layout.simple_spinner_item);
        adapterStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnStyle.setAdapter(adapterStyle);
        spnStyle.setSelection(spnPos);
        // The listener only toggles the par row. recordChanges reads the chosen style from the
        // spinner itself.
        spnStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setStyle(position);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        etParMin = (EditText) vwFind.findViewById(R.id.etParMin);
        etParMin.setSelectAllOnFocus(true);
        etParSec = (EditText) vwFind.findViewById(R.id.etParSec);
        etParSec.setSelectAllOnFocus(true);
    }

    /**
     * Position 0 hides the par row and resets its fields to zero. Position 1 shows the row and
     * leaves the current text untouched. Any other position changes nothing.
     */
    private void setStyle(int position) {
        switch (position) {
            case 0:
                llPar.setVisibility(View.GONE);
                etParMin.setText("0");
                etParSec.setText("0.00");
                break;
            case 1:
                llPar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Copies the form back into selectedStage. Each field is compared with the stored value, and
     * the changed flag is set only when they differ.
     */
    private void recordChanges() {
        String temp;
        int minutes;
        float seconds;

        temp = etName.getText().toString();
        if (!temp.equals(selectedStage.getStageName())) {
            selectedStage.setStageName(temp);
            selectedStage.setChanged(true);
        }
        temp = etDesc.getText().toString();
        if (!temp.equals(selectedStage.getStageDescription())) {
            selectedStage.setStageDescription(temp);
            selectedStage.setChanged(true);
        }
        temp = spnStyle.getSelectedItem().toString();
        if (!temp.equals(selectedStage.getStageTimerStyle())) {
            selectedStage.setStageTimerStyle(temp);
            selectedStage.setChanged(true);
        }
        // save selected par time
        temp = spnStyle.getSelectedItem().toString();
        minutes = 0;
        seconds = 0;
        // Par fields are read only when the style is not styles[0]; otherwise the par time is
        // taken as 0. Text that does not parse counts as 0.
        if (!temp.equalsIgnoreCase(styles[0])) {
            temp = etParMin.getText().toString();
            try {
                minutes = Integer.parseInt(temp);
            } catch (Exception ignored) {
            }
            temp = etParSec.getText().toString();
            try {
                seconds = Float.parseFloat(temp);
            } catch (Exception ignored) {
            }
            // Minutes become seconds and are added. For example, "02" and "15.50" give 2*60+15.5 =
            // 135.5 seconds, which is compared with the stored float.
            seconds += (minutes * 60);
        }
        if (seconds != selectedStage.getStageParTime()) {
            selectedStage.setStageParTime(seconds);
            selectedStage.setChanged(true);
        }

        // Refreshing the adapter makes a renamed entry show its new name in the list right away.
        if (selectedStage.isChanged()) {
            stageAdapter.notifyDataSetChanged();
        }
    }

}
