package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.sql.GunMaster;

import java.util.ArrayList;

/**
 * Lists the gun_master rows. When a summary dialog is given, picking a row sets the weapon filter
 * and the list is read-only. Otherwise rows can be added, renamed and deleted, and the chosen row
 * is copied into the activity's gunMaster.
 */
public class DlgFindGun {

    private DlgSummary dlgSummary;
    private LiveFireActivity liveFireActivity;
    private AdapterGun adapterGun;
    public AlertDialog alert;
    private View vwFind;
    private EditText etName;
    private LinearLayout llDescription;
    private TextView tvRepsToDate;
    private ListView listGuns;
    private ArrayList<GunMaster> masters = new ArrayList<>();
    private int selectedPosition = -1;
    private boolean isFiltering;
    private String sLabel;
    private Cursor curGunMaster;

    public DlgFindGun( LiveFireActivity lfa) {

        this.liveFireActivity = lfa;
        this.isFiltering = false;
    }

    public DlgFindGun(LiveFireActivity lfa, DlgSummary dlgSummary)  {

        this.isFiltering = false;               // assume loading master file, not filtering
        this.liveFireActivity = lfa;
        this.dlgSummary = dlgSummary;    // save reference to summary dialog instance
        // Filtering mode depends only on whether dlgSummary is null.
        if ( dlgSummary == null) {
            this.isFiltering = false;
        } else {
            this.isFiltering = true;        // dlgSummary not null, must be doing filtering
        }
    }


    public void show() {
        try {
            masters = new ArrayList<>();
            loadGunMasters();
            loadListAdapter();
            setSelectedPosition();
        }catch(Exception e){
            liveFireActivity.helpers.alert(liveFireActivity.getString(R.string.dlgFindGun_err));
            return;
        }
        // Inflate a custom view

        linkViews();
        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
        builder.setTitle(liveFireActivity.getString(R.string.weapons));
        builder.setIcon(R.drawable.ic_action_search);

        builder.setView(vwFind);

        // Add action buttons

        if( isFiltering) {
            sLabel = liveFireActivity.getString(R.string.sAllWeapons) ;
        } else {
            sLabel = liveFireActivity.getString(R.string.sSkip);
        }

        builder.setNeutralButton(sLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if( isFiltering) {
                    // A null name with id -1 clears the weapon filter, which means all weapons.
                    liveFireActivity.filterParms.setWeapon_name(null);
                    liveFireActivity.filterParms.setWeapon_id(-1);
                    dlgSummary.tvGun.setText( liveFireActivity.getResources().getString( R.string.sAllWeapons));
                    dlgSummary.loadStageSummaries();   // re-load after setting filter changes
                } else {
                    if (checkChanges()) {
                        // save changes made
                        AlertDialog.Builder builder = new AlertDialog.Builder( liveFireActivity);
                        builder.setTitle( liveFireActivity.getResources().getString(R.string.save_changes));
                        builder.setMessage( liveFireActivity.getResources().getString( R.string.save_changes_made));
                        builder.setIcon( R.drawable.ic_action_save);
                        builder.setPositiveButton( liveFireActivity.getResources().getString( R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        GunMaster sm = masters.get(selectedPosition);
                                        // The activity's weapon is overwritten only when the
                                        // selected entry is the current weapon and was edited.
                                        // Other edits are saved without changing it. The copy
                                        // follows the save, so a new entry brings its new id.
                                        boolean isCurrent = sm.getGunID() == liveFireActivity.gunMaster.getGunID()
                                                && sm.isChanged();
                                        saveAll();     // doing save
                                        if( isCurrent) {
                                            liveFireActivity.gunMaster.copy( sm);
                                            liveFireActivity.tvGun.setText( sm.getGunName());
                                        }
                                    }
                                });
                        builder.setNegativeButton( liveFireActivity.getResources().getString(R.string.no),
                                null);  // user did not want to do the save
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            }
        });

        if( isFiltering) {
            sLabel = liveFireActivity.getString( R.string.sFilter);
        } else {
            sLabel = liveFireActivity.getString(R.string.sSelect);
        }

        builder.setPositiveButton( sLabel,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if( isFiltering) {
                    // After show(), selectedPosition is at least 0 and the list has at least one
                    // entry.
                    GunMaster sm = masters.get(selectedPosition);
                    liveFireActivity.filterParms.setWeapon_name(sm.getGunName());
                    liveFireActivity.filterParms.setWeapon_id(sm.getGunID());
                    dlgSummary.tvGun.setText(sm.getGunName());
                    dlgSummary.loadStageSummaries();
                } else {
                    // user just doing find/editing to change masters file if needed
                    if( checkChanges()) {        // save any changes
                        saveAll();
                    }
                    // Saving first lets a newly added entry receive its row id from the insert
                    // before it is copied into gunMaster.
                    liveFireActivity.gunMaster.copy(masters.get(selectedPosition));
                    liveFireActivity.tvGun.setText(liveFireActivity.gunMaster.getGunName());
                }
            }
        });

        builder.setCancelable(false);
        alert = builder.create();
        alert.show();

        // make selected item show on screen
        if (selectedPosition < 0) {
            selectedPosition = 0;     // if not found, zero will be selected
        }
        listGuns.setSelection(selectedPosition);
        showIt();
    }

    /**
     * An id of -1 marks the entry as unsaved, and the changed flag makes saveAll insert it.
     */
    private void addGun( boolean redisplay) {

        // set up new add to masters array
        GunMaster sm = new GunMaster( -1, liveFireActivity.getResources().getString( R.string.enter_new)
                + " " + liveFireActivity.getResources().getString( R.string.default_weapon));
        sm.setChanged( true);
        masters.add( sm);
        selectedPosition = masters.size() -1; // last one
        if (redisplay) {
            listGuns.setSelection( selectedPosition);
            showIt();
        }
    }

    /**
     * Rows with a negative id are inserted and take the returned row id. Other rows are updated by
     * _ID. Each row's changed flag is cleared only after it is written, so if an exception ends
     * the loop, later rows stay flagged.
     */
    private void saveAll() {
        // save records that need adding or changing
        long rtn;
        try {
            for ( int x = 0; x < masters.size(); x++) {
                GunMaster sm = masters.get(x);
                if (sm.isChanged()) {
                    ContentValues cv = new ContentValues();
                    cv.put("gun_name", sm.getGunName());
                    if (sm.getGunID() < 0) {
                        // add a new row
                        rtn = liveFireActivity.sqlHelper.dbSQL.insert(
                                "gun_master", null, cv);
                        sm.setGunID(rtn);
                    } else {
                        // update existing row
                        cv.put("_ID", sm.getGunID());
                        liveFireActivity.sqlHelper.dbSQL.update("gun_master", cv,
                                "_ID = " + Long.toString(sm.getGunID()), new String[]{});
                    }
                    sm.setChanged( false);      // clear change flag on master entry before leaving
                }
            }
        }catch( Exception e) {
            liveFireActivity.helpers.alert(
                    "Drill Save incomplete. Err=" + e.getMessage());
        }
    }

    private void showIt() {

        // Brings selectedPosition back into range before reading the entry. An empty list first
        // gets a default entry.
        if( selectedPosition > masters.size() -1 ) {
            selectedPosition = masters.size() -1;
        } else if ( masters.size() == 0 ) {
            masters.add( new GunMaster( -1, liveFireActivity.getResources().getString(R.string.default_weapon), true ) );
            selectedPosition = 0;
            adapterGun.notifyDataSetChanged();
        } else if ( selectedPosition < 0 ) {
            selectedPosition = 0;
        }

        etName.setText( masters.get(selectedPosition).getGunName());
        tvRepsToDate.setText( Integer.toString( masters.get( selectedPosition).getRepCount()));
    }

    private void delete() {

        if ( selectedPosition < 0 || selectedPosition >= masters.size() ) {
            Toast toast = Toast.makeText(
                    liveFireActivity, liveFireActivity.getResources().getString(R.string.dlgFindGun_4),Toast.LENGTH_SHORT );
            toast.show();
            return;
        }

        // A weapon referenced by stage_stats rows cannot be deleted. The count replaces XXX in the
        // message.
        int repCount = checkForStats();
        if ( repCount > 0 ) {
            String msg = liveFireActivity.getResources().getString( R.string.dlgFindGun_1);
            msg = msg.replace( "XXX", String.format( "%d", repCount));
            liveFireActivity.helpers.alert( msg);
            return;     // can't delete if stats exist
        }
        GunMaster sm = masters.get( selectedPosition);
        // The row with id 0 can never be deleted.
        if ( sm.getGunID() == 0) {
            liveFireActivity.helpers.alert( liveFireActivity.getResources().getString(R.string.dlgFindGun_0));
            return;     // can't delete weapon is zero record
        }

        // delete from array and data base
        // display confirmation message on delete

        AlertDialog.Builder builder = new AlertDialog.Builder(
                liveFireActivity);
        builder.setTitle(liveFireActivity.getResources().getString(R.string.dlgFindGun_2));
        String msg = liveFireActivity.getResources().getString(R.string.dlgFindGun_3);
        msg = msg.replace("XXX", masters.get(selectedPosition).getGunName());
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_action_discard);

        builder.setPositiveButton( liveFireActivity.getResources().getString( R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The database row must be deleted before the array entry, because deleteFromDB
                // reads the id at selectedPosition.
                deleteFromDB();
                masters.remove( selectedPosition );
                adapterGun.notifyDataSetChanged();
                // The previous entry becomes selected. For example, deleting index 3 selects 2,
                // and deleting index 0 keeps 0.
                selectedPosition--;
                if ( selectedPosition < 0 ) {
                    selectedPosition = 0;
                }
                // The list is never left empty. A new unsaved entry replaces the last one deleted.
                if ( masters.size() == 0 ) {
                    addGun( true);
                    adapterGun.notifyDataSetChanged();
                }
                listGuns.setSelection( selectedPosition);
                // After a delete, the activity's current weapon follows the new selection.
                liveFireActivity.gunMaster.copy( masters.get(selectedPosition));
                liveFireActivity.tvGun.setText( liveFireActivity.gunMaster.getGunName());
                showIt();
            }
        });

        builder.setNegativeButton( liveFireActivity.getResources().getString(R.string.no), null);
        builder.show();
    }

    private void loadGunMasters() {

        // The left join keeps weapons that have no stage_stats rows. Their reps is NULL and is
        // read as 0 below. Sorting ignores case.
        curGunMaster = liveFireActivity.sqlHelper.dbSQL.rawQuery(
                "select sm.gun_name, sm._ID, x.reps "
                        + " from gun_master sm "                    // weapons master table
                        + " left outer join "
                        + " ( select fk_gun_master "     // pull rep count here
                        + "     , count(*) as reps "
                        + " from stage_stats group by fk_gun_master "
                        + " ) x "
                        + " on sm._ID = x.fk_gun_master "
                        + " order by upper(sm.gun_name)"
                , new String[]{});

        loadGunMasterArray();
        this.curGunMaster.close();
    }

    private void loadGunMasterArray() {

        this.masters.clear();
        // An unsaved current weapon (id < 0) adopts the id of the first row whose name matches,
        // ignoring case, and its changed flag is cleared.
        boolean isNewGun =
                liveFireActivity.gunMaster.getGunID() < 0;
        GunMaster gun;
        long gunId;
        // is there anything to process?

        if ( this.curGunMaster.getCount() > 0 ) {

            this.curGunMaster.moveToFirst();
            do {
                gunId = this.curGunMaster.getLong(this.curGunMaster.getColumnIndex("_ID"));
                gun = new GunMaster( gunId, this.curGunMaster.getString(this.curGunMaster.getColumnIndex("gun_name")));
                if ( this.curGunMaster.isNull(this.curGunMaster.getColumnIndex("reps")) ) {
                    gun.setRepCount( 0);
                } else {
                    gun.setRepCount( this.curGunMaster.getInt(this.curGunMaster.getColumnIndex("reps")));
                }
                this.masters.add(gun);
                // process check if gun already existed on the master
                if ( isNewGun ) {
                    if ( gun.getGunName().equalsIgnoreCase( liveFireActivity.gunMaster.getGunName()) ) {

                        // stage master already existed on file, turn off the flag
                        isNewGun = false;
                        // treat this as the current master, switch from gun name to record id
                        liveFireActivity.gunMaster.setGunName( gun.getGunName() );
                        liveFireActivity.gunMaster.setGunID( gun.getGunID() );
                        liveFireActivity.gunMaster.setChanged( false);
                    }
                }
            } while( this.curGunMaster.moveToNext());
        }
        // If nothing matched, the current weapon is appended at the end, outside the sorted order,
        // and keeps its negative id.
        if ( liveFireActivity.gunMaster.getGunID() < 0) {

            // treat gun as new entry
            gun = new GunMaster( liveFireActivity.gunMaster.getGunID(), liveFireActivity.gunMaster.getGunName(), true);
            masters.add( gun);
        }
    }

    private void loadListAdapter() {
        adapterGun = new AdapterGun( liveFireActivity, masters);
    }

    /**
     * Filter mode matches on the filter's weapon id. Edit mode matches on the id, or on the exact
     * name when the id is still negative, which by now means the case-insensitive load found no
     * match.
     */
    private void setSelectedPosition() {

        // this method is called to position the list at the current stage

        this.selectedPosition = -1;
        long filterGunId = -1;

        if( isFiltering) {      // position at the filter's gun
            filterGunId = liveFireActivity.filterParms.getWeapon_id();
            for (int x = 0; x < this.masters.size(); x++) {
                GunMaster sm = this.masters.get( x);
                if (sm.getGunID() == filterGunId) {
                    this.selectedPosition = x;
                    break;          // exit for
                }
            }
        } else {                // doing look up / edit master

            if ( liveFireActivity.gunMaster.getGunID() < 0) {
                // for new entries, compare text name since it may not be on master table yet
                for ( int x = 0; x < masters.size(); x++) {
                    GunMaster sm = masters.get( x);
                    if ( sm.getGunName().equals(liveFireActivity.gunMaster.getGunName())) {
                        this.selectedPosition = x;
                        // save the record id from the master table into the gun master
                        liveFireActivity.gunMaster.setGunID( sm.getGunID());
                        liveFireActivity.gunMaster.setGunName( sm.getGunName() );
                        liveFireActivity.gunMaster.setChanged( false);
                        break;
                    }
                }
            } else {
                // this is not a new entry being added to the masters file
                // match master file's record id to whatever is in gun master
                for ( int x = 0; x < masters.size(); x++) {
                    GunMaster sm = masters.get(x);
                    if (sm.getGunID() == liveFireActivity.gunMaster.getGunID()) {
                        this.selectedPosition = x;
                        // save the record id from the master table into the gun master
                        liveFireActivity.gunMaster.setGunID( sm.getGunID());
                        liveFireActivity.gunMaster.setGunName( sm.getGunName() );
                        liveFireActivity.gunMaster.setChanged( false);
                        break;
                    }
                }
            }
        }

        // If nothing matches, the first entry is used. An empty list gets a new entry, named after
        // the current weapon when that name is non-empty.
        if ( this.selectedPosition < 0 ) {

            // current record is not on file, check if at least one record already exists

            if ( this.masters.size() > 0 ) {
                this.selectedPosition = 0;
            } else {
                // must be first run, weapons file is empty.  add the current weapon
                addGun( false);       // adds a new weapon entry to the list
                this.selectedPosition = 0;

                if( liveFireActivity.gunMaster.getGunName() != null
                    &&  liveFireActivity.gunMaster.getGunName().length() > 0) {

                    masters.get( this.selectedPosition).setGunName( liveFireActivity.gunMaster.getGunName());   // set name into master array

                }
            }
        }
    }

    private boolean checkChanges() {

        boolean changes = false;
        for ( int x = 0; x < this.masters.size(); x++) {
            GunMaster sm = this.masters.get(x);
            if (sm.isChanged()) {
                changes = true;
                break;
            }
        }
        return changes;
    }

    /**
     * An unsaved entry (negative id) reports 0 without querying.
     */
    private int checkForStats() {

        int cnt = 0;
        GunMaster sm = masters.get( this.selectedPosition);
        if ( sm.getGunID() >= 0) {

            String SQL = "select count(*) as cnt "
                    + " from stage_stats"
                    + " where fk_gun_master = " + sm.getGunID();
            Cursor curSum = liveFireActivity.sqlHelper.dbSQL.rawQuery(SQL, new String[]{});
            if ( curSum.getCount() != 0 ) {

                curSum.moveToFirst();
                cnt = curSum.getInt( 0);
            }
            curSum.close();
        }
        return cnt;
    }

    private void deleteFromDB() {

        String Sql = "delete  from gun_master where _ID = "
                + masters.get( this.selectedPosition).getGunID();
        liveFireActivity.sqlHelper.dbSQL.execSQL( Sql);
    }

    private void linkViews() {

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        vwFind = LayoutInflater.from( liveFireActivity).inflate(R.layout.find_exercise, null);
        // The dialog is at least 70% of the screen height, for example 1344 px on a 1920 px
        // screen.
        vwFind.setMinimumHeight((int) ( liveFireActivity.screenHeight * 0.7));

        etName = (EditText) vwFind.findViewById(R.id.etStageName);
        etName.setSelectAllOnFocus( true);
        llDescription = (LinearLayout) vwFind.findViewById( R.id.feStageDesc);
        llDescription.setVisibility( View.INVISIBLE);
        tvRepsToDate = (TextView) vwFind.findViewById( R.id.tvRepsToDate);
        ImageButton btAdd = (ImageButton) vwFind.findViewById(R.id.febtAdd);
        ImageButton btDel = (ImageButton) vwFind.findViewById(R.id.febtDelete);

        listGuns = (ListView) vwFind.findViewById(R.id.listStages);
        // attach the adapter that returns a view for each item
        listGuns.setAdapter(adapterGun);

        // Both selection and click update the selected entry, so keyboard and touch navigation
        // behave the same.
        listGuns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                showIt();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listGuns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                showIt();
            }
        });

        // Typing renames the selected entry in place and flags it as changed. The setText in
        // showIt also triggers this, but the text is equal there, so nothing is flagged.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                GunMaster sm = masters.get(selectedPosition);
                String vl = s.toString();
                if (sm.getGunName() == null) {
                    sm.setGunName(vl);
                    sm.setChanged(true);
                    adapterGun.notifyDataSetChanged();
                } else if (vl.compareTo(sm.getGunName()) != 0) {
                    sm.setGunName(vl);
                    sm.setChanged(true);
                    adapterGun.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.requestFocusFromTouch();
                addGun( true);
                adapterGun.notifyDataSetChanged();
            }
        });

        btDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.requestFocusFromTouch();
                delete();
            }
        });

        // In filtering mode the list cannot be renamed, added to or deleted from.
        if ( isFiltering) {
            etName.setEnabled( false);
            btDel.setEnabled( false);
            btAdd.setEnabled( false);
        }
    }
}
