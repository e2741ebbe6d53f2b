/*
 * Holds the person_master table schema and a row model for one shooter with an id, name, changed
 * flag and rep count. onCreate creates the table, and onUpgrade creates it only when moving from
 * exactly version 1 to version 2. Names pass through setPersonName, which strips line breaks.
 * Instances can be built from ids, parsed from "||"-separated lines, cleared or copied.
 */
package com.lantarel.livefiretrainer.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lantarel.livefiretrainer.R;

public class PersonMaster {
	/**
	 * person_name is NOT NULL and UNIQUE, so a duplicate name is rejected by SQLite on insert.
	 */
	private static final String CREATE_TABLE = "create table person_master (_ID integer primary key autoincrement , person_name text not null UNIQUE )";
	public static final String TBNM = "person_master";
	public static final String C_id = "_ID";
	public static final String C_person_name = "person_name";
    public static final String sqlByName="select * from person_master where person_name = ? ";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion==2){
            db.execSQL(CREATE_TABLE);
        }
	}

	/**
	 * clear sets personID to -1 and personName to null; repCount is 0 unless set through
	 * setRepCount or copy.
	 */
	private long personID;
	private String personName;
	private boolean isChanged;
	private int repCount;

    public PersonMaster(long id, String name, boolean aChanged){
        personID=id;
        setPersonName(name);
        isChanged =aChanged;
        repCount=0;
    }

    public PersonMaster(long id, String name){
		personID=id;
		setPersonName(name);
		isChanged =false;
		repCount=0;
	}
	
	/**
	 * Keeps the trimmed text before the first "||": "Sam || left" gives "Sam". personID, isChanged
	 * and repCount stay at Java defaults of 0, false and 0.
	 */
	public PersonMaster(Context context,String line){
		// split the string
		String elements[]=line.split("\\|\\|");
		// split drops trailing empty strings, so a line made only of "||" separators yields no
		// elements and takes the else branch.
		if (elements.length>0){
			setPersonName(elements[0].trim());
		}else{
			personName =context.getResources().getString(R.string.default_weapon);
		}
	}

	public int getRepCount() {
		return repCount;
	}

	public void setRepCount(int repCount) {
		this.repCount = repCount;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean aChanged) {
		this.isChanged = aChanged;
	}

	public long getPersonID() {
		return personID;
	}
	public void setPersonID(long id) {
		this.personID = id;
	}
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String name){
        // CR and LF characters are removed wherever they occur, so "Sam\r\n" becomes "Sam". The
        // name must not be null.
        this.personName = name.replaceAll("\\r|\\n","");
    }
	@Override
	public String toString(){
		return personName;
	}

	/**
	 * For example, "Sam" with repCount 3 gives "Sam => 3 reps".
	 */
	public String getPersonNameWithReps() {
		return personName +" => " + repCount + " reps";
	}

	public void clear() {
		personID=-1L;
		personName =null;
		isChanged=false;
		repCount=0;
	}

	/**
	 * The copy takes id, name and rep count, but isChanged always resets to false. The name
	 * bypasses setPersonName.
	 */
	public void copy(PersonMaster pm) {
		personID=pm.getPersonID();
		personName =pm.getPersonName();
		isChanged =false;
		repCount=pm.getRepCount();
	}
}
