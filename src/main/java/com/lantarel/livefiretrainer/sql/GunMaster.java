/*
 * Holds the gun_master table schema and a row model for one weapon with an id, name, changed flag
 * and rep count. onCreate builds the table, and onUpgrade rebuilds it only on the exact move from
 * version 1 to 2. The model normalises names through setGunName, parses names from "||"-separated
 * text lines, and can be cleared or copied.
 */
package com.lantarel.livefiretrainer.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lantarel.livefiretrainer.R;

public class GunMaster {
	/**
	 * gun_name is UNIQUE, so inserting a second row with the same name fails at the database.
	 */
	private static final String CREATE_TABLE = "create table gun_master (_ID integer primary key autoincrement , gun_name text not null UNIQUE )";
	public static final String TBNM = "gun_master";
	public static final String C_id = "_ID";
	public static final String C_gun_name = "gun_name";
    public static final String sqlByName="select * from gun_master where gun_name = ? ";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion==2){
            db.execSQL(CREATE_TABLE);
        }
	}

	/**
	 * gunID is -1 after clear; repCount starts at 0 and is set only through setRepCount or copy.
	 */
	private long gunID;
	private String gunName;
	private boolean isChanged;
	private int repCount;

    public GunMaster(long id, String name,boolean aChanged){
        gunID=id;
        setGunName(name);
        isChanged =aChanged;
        repCount=0;
    }

    public GunMaster(long id,String name){
		gunID=id;
		setGunName(name);
		isChanged =false;
		repCount=0;
	}
	
	/**
	 * Only the text before the first "||" is kept and trimmed: "Rifle A || notes" gives "Rifle A".
	 * gunID, isChanged and repCount keep their Java defaults of 0, false and 0.
	 */
	public GunMaster(Context context,String line){
		// split the string
		String elements[]=line.split("\\|\\|");
		if (elements.length>0){
			setGunName(elements[0].trim());
		}else{
			gunName =context.getResources().getString(R.string.default_weapon);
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

	public long getGunID() {
		return gunID;
	}
	public void setGunID(long id) {
		this.gunID = id;
	}
	public String getGunName() {
		return gunName;
	}
	public void setGunName(String name){
        // Removes every CR and LF so the name stays on one line. A null name throws a
        // NullPointerException here.
        this.gunName = name.replaceAll("\\r|\\n","");
    }
	@Override
	public String toString(){
		return gunName;
	}

	/**
	 * For example, name "Rifle" with repCount 5 gives "Rifle => 5 reps".
	 */
	public String getGunNameWithReps() {
		return gunName +" => " + repCount + " reps";
	}

	public void clear() {
		gunID=-1L;
		gunName =null;
		isChanged=false;
		repCount=0;
	}

	/**
	 * The name is copied as is, skipping setGunName, and isChanged is reset to false, so the copy
	 * starts out unchanged.
	 */
	public void copy(GunMaster gm) {
		gunID=gm.getGunID();
		gunName =gm.getGunName();
		isChanged =false;
		repCount=gm.getRepCount();
	}
}
