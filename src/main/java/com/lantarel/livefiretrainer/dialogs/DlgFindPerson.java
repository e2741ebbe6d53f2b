/*
 * Shows a dialog for managing the people stored in person_master: pick one, rename them, add one
 * or delete one. When it is built with a summary dialog, it instead picks a person filter for that
 * summary. show() first loads every person with a count of their stage_stats rows into
 * personMasters, builds the adapter and picks a starting row, and only then inflates the views and
 * builds the AlertDialog. selectedPosition is shared by the list listeners, the name watcher, add,
 * delete and both dialog buttons. Name edits only flag rows as changed, and saveAll writes the
 * flagged rows when the user selects or agrees to save.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.sql.PersonMaster;

import java.util.ArrayList;

public class DlgFindPerson {
	public AlertDialog alert;
	private TextView tvRepsToDate;
	private AdapterPerson personAdapter;

	private Cursor curPersonMaster; 
	private ListView listPersons;
	/**
	 * Index into personMasters for the row shown in the editor; -1 means nothing is chosen yet,
	 * and show() and showIt pull it back into 0..size-1 before it is used.
	 */
	private int selectedPosition;
	/**
	 * Replaced with a fresh list at the start of show() before the adapter is built; after that it
	 * is only changed in place (clear, add, remove).
	 */
	private ArrayList<PersonMaster> personMasters = new ArrayList<PersonMaster>();
	private LinearLayout llDescription;
	private EditText etName;
	private View vwFind;
	private  LiveFireActivity liveFireActivity;
	private String sLabel;
	/**
	 * True only when a non-null DlgSummary was given; it switches the button labels and actions
	 * and disables the edit controls.
	 */
	private boolean isFiltering;
	private DlgSummary dlgSummary;

	public DlgFindPerson (LiveFireActivity _liveFireActivity) {
		selectedPosition=-1;
		liveFireActivity = _liveFireActivity;
		isFiltering = false;
	}
	/**
	 * Passing a null summary gives the same editing dialog as the one-argument constructor.
	 */
	public DlgFindPerson (LiveFireActivity _liveFireActivity, DlgSummary _dlgSummary) {
		selectedPosition=-1;
		isFiltering = false;
		liveFireActivity = _liveFireActivity;
		dlgSummary = _dlgSummary;
		if (dlgSummary == null) {isFiltering = false;}
		else                    {isFiltering = true;} 
	}

	/**
	 * Loading, adapter creation and the choice of starting row all run before any view exists. If
	 * any of them throws, an error is shown and no dialog opens.
	 */
	public void show() {
		try {
			personMasters = new ArrayList<>();
			loadPersonMasters();
			loadListAdapter();
			setSelectedPosition();
		} catch (Exception e) {
			String errorText = liveFireActivity.getResources().getString(R.string.dlgFindPerson_err);
			liveFireActivity.helpers.alert(errorText);
			return;
		}

		// Runs after loadListAdapter so the ListView gets the adapter built from the loaded
		// list.
		linkViews(); //link references to UI display elements.

		AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
		builder.setTitle(R.string.people_title);
		builder.setIcon(R.drawable.ic_action_search);
		builder.setView(vwFind);

		//BUILD THE LEFT BUTTON => SKIP or ALL PEOPLE
		if (isFiltering) {
			sLabel = liveFireActivity.getString(R.string.sAllPeople);
		} else {
			sLabel = liveFireActivity.getString(R.string.sSkip);
		}
		// In filter mode this clears the person filter (id -1 means all people) and reloads the
		// summaries. Otherwise it only asks about saving when some row is flagged changed.
		// Choosing No saves nothing, and the in-memory edits are dropped because the next show()
		// reloads from the database.
		builder.setNeutralButton(sLabel, new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (isFiltering) {
					liveFireActivity.filterParms.setPerson_name(null);
					liveFireActivity.filterParms.setPerson_id(-1);
					dlgSummary.tvPerson.setText(liveFireActivity.getResources().getString(R.string.sAllPeople));
					dlgSummary.loadStageSummaries();
				}
				else {
					if (checkChanges()) {
						AlertDialog.Builder ab = new AlertDialog.Builder(liveFireActivity);
						ab.setTitle(liveFireActivity.getResources().getString(R.string.save_changes));
						ab.setMessage(liveFireActivity.getResources().getString(R.string.save_changes_made));
						ab.setIcon(R.drawable.ic_action_save);
						ab.setPositiveButton(liveFireActivity.getResources().getString(R.string.yes), new OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								PersonMaster  sm = personMasters.get(selectedPosition);
								// The activity's current person is refreshed only when the
								// selected row is that same person and was edited. The copy
								// follows the save, so a new row brings its new id.
								boolean isCurrent = sm.getPersonID() == liveFireActivity.personMaster.getPersonID() && sm.isChanged();
								saveAll();
								if (isCurrent) {
									liveFireActivity.personMaster.copy(sm);
									liveFireActivity.tvPerson.setText(sm.getPersonName());
								}
							}
						});
						ab.setNegativeButton(liveFireActivity.getResources().getString(R.string.no), null);
						ab.setCancelable(false);
						ab.show();					
					} //end dialog
				} //end else
			} //end onclick
		}); //end inner class
		
		if (isFiltering) {
			sLabel = liveFireActivity.getString(R.string.sFilter);
		} else {
			sLabel = liveFireActivity.getString(R.string.sSelect);
		}
		// BUILD THE RIGHT BUTTON => SELECT or FILTER
		builder.setPositiveButton(sLabel, new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (isFiltering) {
					PersonMaster  sm = personMasters.get(selectedPosition);
					liveFireActivity.filterParms.setPerson_name(sm.getPersonName());
					liveFireActivity.filterParms.setPerson_id(sm.getPersonID());
					dlgSummary.tvPerson.setText(sm.getPersonName());
					dlgSummary.loadStageSummaries();
				}
				else {
					if (checkChanges()) {saveAll();}
					liveFireActivity.personMaster.copy(personMasters.get(selectedPosition));
					liveFireActivity.tvPerson.setText(liveFireActivity.personMaster.getPersonName());
				}
			}});

		builder.setCancelable(false);
		alert = builder.create();
		alert.show();

		//SET THE SELECTION 
		if (selectedPosition < 0) {selectedPosition = 0;}
		listPersons.setSelection(selectedPosition);
		showIt(); //move the data into the display elements.
	}

	//ADD A BLANK STAGE... EDIT THE NAME AND USE A TEXT CHANGED LISTENER TO DICTATE WHERE TO SAVE
	//DEPENDS ON A FOCUS CHANGE OR SAVE BUTTON TO COMMIT TO SQL
	private void addPerson(boolean focuslast) {
		long id = -1;
		PersonMaster sm = new PersonMaster(id, liveFireActivity.getResources().getString(R.string.enter_new) + " " + liveFireActivity.getResources().getString(R.string.default_person));
		sm.setChanged(true);              //ALWAYS FORCE A SAVE ON A NEW
		personMasters.add(sm);
		int selecteditem = personMasters.size() - 1;
		selectedPosition = selecteditem;
		if (focuslast) {
			listPersons.setSelection(selecteditem);
			showIt();
		}
	}

	/**
	 * Rows with a negative id are inserted and take the row id returned by insert; the others are
	 * updated by _ID. The flag is cleared row by row, so if an exception stops the loop, the row
	 * that failed and any later ones stay flagged.
	 */
	private void saveAll() {
		try {
			ContentValues cv;
			for (int a = 0; a < personMasters.size(); a++){
				PersonMaster  sm = personMasters.get(a);
				if (sm.isChanged()){
					cv= new ContentValues();
					cv.put("person_name", sm.getPersonName());
					if (sm.getPersonID() < 0){
						long id = liveFireActivity.sqlHelper.dbSQL.insert("person_master" , null, cv );
						sm.setPersonID(id);
					} else {
						cv.put("_ID", sm.getPersonID());
						liveFireActivity.sqlHelper.dbSQL.update("person_master", cv, "_ID = " + Long.toString(sm.getPersonID()), new String[] {});
					}
					sm.setChanged(false);
				} //end if isChanged
			}
		} catch (Exception e) {
			liveFireActivity.helpers.alert("Drill Save incomplete. Err=" + e.getMessage());
		}
	}

	/**
	 * Pulls selectedPosition back into range before reading the row, for example from 5 to 2 when
	 * there are three rows. An empty list gets a placeholder default-person row, and the adapter
	 * is told about it.
	 */
	private void showIt() {
		if (selectedPosition > personMasters.size() - 1){
			selectedPosition = personMasters.size() - 1;
		} else if (personMasters.size() == 0) {
			personMasters.add(new PersonMaster(-1, liveFireActivity.getResources().getString(R.string.default_person), true));
			selectedPosition = 0;		
			personAdapter.notifyDataSetChanged();
		} else if (selectedPosition < 0){
			selectedPosition = 0;
		}
		PersonMaster  sm = personMasters.get(selectedPosition);
		etName.setText(sm.getPersonName());
		tvRepsToDate.setText(Integer.toString(sm.getRepCount()));
	}

	/**
	 * Deletion is refused when the index is out of range, when the person has stage_stats rows
	 * (their count replaces XXX in the message), or when the id is 0. Otherwise the user must
	 * confirm.
	 */
	private void delete(){
		if (selectedPosition < 0 || selectedPosition >= personMasters.size()) {
			Toast.makeText(liveFireActivity, liveFireActivity.getResources().getString(R.string.dlgFindPerson_4), Toast.LENGTH_SHORT).show();
			return;
		}
		int statCount = checkForStats();
		if (statCount > 0){
			String errorMsg = liveFireActivity.getResources().getString(R.string.dlgFindPerson_1);
			errorMsg = errorMsg.replace("XXX", String.format("%d",statCount));
			liveFireActivity.helpers.alert(errorMsg);
			return;
		}
		if (this.personMasters.get(selectedPosition).getPersonID() == 0){
			String errorMsg = liveFireActivity.getResources().getString(R.string.dlgFindPerson_0);
			liveFireActivity.helpers.alert(errorMsg);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
		builder.setTitle(liveFireActivity.getResources().getString(R.string.dlgFindPerson_2));
		builder.setMessage(liveFireActivity.getResources().getString(R.string.dlgFindPerson_3).replace("XXX", this.personMasters.get(selectedPosition).getPersonName()));    
		builder.setPositiveButton(liveFireActivity.getResources().getString(R.string.yes), new OnClickListener() { //YES
			public void onClick(DialogInterface arg0, int arg1) {
				// deleteFromDB reads the id at selectedPosition, so it must run before the row is
				// removed from the list.
				deleteFromDB();
				personMasters.remove(selectedPosition);
				personAdapter.notifyDataSetChanged();
				// Selection moves to the previous row: deleting row 3 selects 2, and deleting row
				// 0 stays at 0. An emptied list gets a new blank row, so the get below always has
				// a row to return.
				selectedPosition--; if (selectedPosition < 0){selectedPosition = 0;}
				if (personMasters.size() == 0){addPerson(true); personAdapter.notifyDataSetChanged();}
				listPersons.setSelection(selectedPosition);
				// The activity's current person becomes whichever row is now selected, even if
				// that was not the person deleted.
				liveFireActivity.personMaster.copy(personMasters.get(selectedPosition));
				liveFireActivity.tvPerson.setText(liveFireActivity.personMaster.getPersonName());
				showIt();
			}
		});
		builder.setNegativeButton(liveFireActivity.getResources().getString(R.string.no), null);
		builder.show();	
	}

	/**
	 * The subquery counts stage_stats per person, and the left join keeps people without stats,
	 * whose reps is then null. Rows are ordered by upper-cased name, so sorting ignores case.
	 */
	private void loadPersonMasters() {
		String sql = "select sm.person_name, sm._ID, x.reps  from person_master sm  left outer join ( select fk_person_master     , count(*) as reps  from stage_stats group by fk_person_master ) x  on sm._ID = x.fk_person_master order by upper(sm.person_name)";
		curPersonMaster = liveFireActivity.sqlHelper.dbSQL.rawQuery(sql, new String[] {});
		loadPersonMasterArray();
		curPersonMaster.close();
	}
	/**
	 * When the activity's current person has no id yet, the first loaded row whose name matches it
	 * ignoring case gives it that id and clears its flag. If none matches, the unsaved person is
	 * added as an extra last row so it can still be selected and saved.
	 */
	private void loadPersonMasterArray(){
		boolean isNewPerson = false;
		personMasters.clear();
		if (liveFireActivity.personMaster.getPersonID() < 0) {isNewPerson = true;} else {isNewPerson = false;}
		if (curPersonMaster.getCount() > 0){
			curPersonMaster.moveToFirst();
			PersonMaster  sm;
			do {
				sm = new PersonMaster(curPersonMaster.getLong(curPersonMaster.getColumnIndex("_ID")), curPersonMaster.getString(curPersonMaster.getColumnIndex("person_name")));
				//0 if null
				if (curPersonMaster.isNull(curPersonMaster.getColumnIndex("reps"))) {
					sm.setRepCount(0);
				} else {
					sm.setRepCount(curPersonMaster.getInt(curPersonMaster.getColumnIndex("reps")));
				}

				this.personMasters.add(sm);
				if (isNewPerson) {                  //CHECK TO SEE IF IT EXISTS
					String smName = sm.getPersonName();
					if(smName.equalsIgnoreCase(liveFireActivity.personMaster.getPersonName())){
						liveFireActivity.personMaster.setPersonName(sm.getPersonName());
						liveFireActivity.personMaster.setPersonID(sm.getPersonID());
						liveFireActivity.personMaster.setChanged(false);
						isNewPerson = false;
					}
				}
			} while (curPersonMaster.moveToNext());
		}
		if (liveFireActivity.personMaster.getPersonID() < 0) {
			PersonMaster  sm = new PersonMaster(liveFireActivity.personMaster.getPersonID(), liveFireActivity.personMaster.getPersonName(), true); 
			personMasters.add(sm);
		}
	}

	private void loadListAdapter(){
		personAdapter = new AdapterPerson(liveFireActivity, personMasters);
	}

	/**
	 * In filter mode, a negative filter id selects the first row, and a known id selects the row
	 * with that id. In edit mode, an unsaved current person is matched by exact name and a saved
	 * one by id, and the matched row's id and name are copied back into the activity. With no
	 * match the first row is chosen, and an empty list gets a blank row that takes the current
	 * person's name when it has one.
	 */
	private void setSelectedPosition(){
		selectedPosition = -1;

		if (isFiltering) {
			if (liveFireActivity.filterParms.getPerson_id() < 0) {
				selectedPosition = 0;
			} else { //set the selection to the name and id
				for (int i = 0; i < personMasters.size(); i++){
					PersonMaster  sm = personMasters.get(i);
					if (liveFireActivity.filterParms.getPerson_id() == sm.getPersonID()) {
						selectedPosition = i;
						break;
					}
				}
			}
		} else { //FIND BY NAME OR ID
			if (liveFireActivity.personMaster.getPersonID() < 0){
				for (int a = 0; a < personMasters.size(); a++){
					PersonMaster  sm = personMasters.get(a);
					if (sm.getPersonName().equals(liveFireActivity.personMaster.getPersonName())){
						selectedPosition = a;
						liveFireActivity.personMaster.setPersonID(sm.getPersonID());
						liveFireActivity.personMaster.setPersonName(sm.getPersonName());
						liveFireActivity.personMaster.setChanged(false);
						break;                             //exit
					}
				}
			} else {
				for (int a = 0; a < personMasters.size(); a++){
					PersonMaster  sm = personMasters.get(a);
					if (sm.getPersonID() == liveFireActivity.personMaster.getPersonID()) {
						selectedPosition = a;
						liveFireActivity.personMaster.setPersonID(sm.getPersonID());
						liveFireActivity.personMaster.setPersonName(sm.getPersonName());
						liveFireActivity.personMaster.setChanged(false);
						break;
					}
				}
			}
			if (selectedPosition < 0){
				if (personMasters.size() > 0){
					selectedPosition = 0;
				} else {   //NEW ROW... ADD
					addPerson(false);
					selectedPosition = 0;
					if (liveFireActivity.personMaster.getPersonName() != null && liveFireActivity.personMaster.getPersonName().length() > 0){
						personMasters.get(selectedPosition).setPersonName(liveFireActivity.personMaster.getPersonName());
					}
				}			
			}
		}
	}

	/**
	 * Scans every row rather than stopping at the first flagged one; the result is true when any
	 * row is flagged.
	 */
	private boolean checkChanges(){
		boolean changesDetected = false;
		for (int a = 0; a < personMasters.size(); a++){
			PersonMaster  sm = personMasters.get(a);
			if (sm.isChanged()){
				changesDetected = true;
			}
		}
		return changesDetected;
	}

	//return a count of the exercise stats using the selected position. 
	//depends on an established selectedPosition
	private int checkForStats(){
		PersonMaster  sm = personMasters.get(selectedPosition);
		int iResult = 0;

		if (sm.getPersonID() >= 0){
			String sqlCount = "select count(*) as cnt  from stage_stats where fk_person_master = " + sm.getPersonID();
			Cursor cursorCount = liveFireActivity.sqlHelper.dbSQL.rawQuery(sqlCount, new String[] {});
			if (cursorCount.getCount() != 0) {
				cursorCount.moveToFirst();
				iResult = cursorCount.getInt(0);
			}
			cursorCount.close();
		}
		return iResult;		
	}

	/**
	 * Removes only the database row; the caller removes the list entry afterwards.
	 */
	private void deleteFromDB(){
		String sql = "delete  from person_master where _ID = " + personMasters.get(selectedPosition).getPersonID();
		liveFireActivity.sqlHelper.dbSQL.execSQL(sql);
	}

	private void linkViews(){
		LayoutInflater vi = LayoutInflater.from(liveFireActivity);
		vwFind = vi.inflate(R.layout.find_exercise, null);
		// Gives the dialog body at least 70% of the screen height; for example, 1920 pixels gives
		// 1344.
		int setMinHeight = (int)(liveFireActivity.screenHeight * .7);
		vwFind.setMinimumHeight(setMinHeight);


		etName = (EditText)vwFind.findViewById(R.id.etStageName);  etName.setSelectAllOnFocus(true);
		// The description area belongs to the shared layout and is hidden here, so it keeps its
		// space but shows nothing.
		llDescription = (LinearLayout) vwFind.findViewById(R.id.feStageDesc); llDescription.setVisibility(View.INVISIBLE);


		tvRepsToDate = (TextView)vwFind.findViewById(R.id.tvRepsToDate);

		ImageButton ibtAdd = (ImageButton)vwFind.findViewById(R.id.febtAdd);  //Draw new blank row at the last position - position DB save	
		ImageButton ibtDelete = (ImageButton)vwFind.findViewById(R.id.febtDelete);

		listPersons = (ListView)vwFind.findViewById(R.id.listStages);
		// personAdapter must already exist, which is why show() calls loadListAdapter before this
		// method.
		listPersons.setAdapter(personAdapter);

		// Key or trackball selection and taps (below) both move selectedPosition and refill the
		// name box and rep count.
		listPersons.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				showIt();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		listPersons.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				showIt();
			}});

		// Typing renames the selected row and flags it for saving. When showIt fills the box with
		// the row's own name, the text equals the stored name, so no change is recorded and
		// switching rows flags nothing.
		etName.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				PersonMaster sm = personMasters.get(selectedPosition);    //WHICH ROW?
				String sNewText = s.toString();                //WHAT TEXT?
				if (sm.getPersonName() == null) {
					sm.setPersonName(sNewText);   
					sm.setChanged(true);
					personAdapter.notifyDataSetChanged();
				} else if (sNewText.compareTo(sm.getPersonName()) != 0){
					sm.setPersonName(sNewText); 
					sm.setChanged(true);
					personAdapter.notifyDataSetChanged();
				}
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,	int count) {}
		});

		// The adapter is notified after addPerson so the appended row appears in the list.
		ibtAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.requestFocusFromTouch();
				addPerson(true);
				personAdapter.notifyDataSetChanged();

			}});

		ibtDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.requestFocusFromTouch();
				delete();
			}});

		// In filter mode the rows cannot be renamed, added or deleted, so nothing is ever flagged
		// and the filter buttons never need to save.
		if (isFiltering) {
			etName.setEnabled(false);
			ibtDelete.setEnabled(false);
			ibtAdd.setEnabled(false);
		}
	} 
}
