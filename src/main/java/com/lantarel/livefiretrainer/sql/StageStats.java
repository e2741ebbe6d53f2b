/*
 * Defines the stage_stats table, with one row per recorded drill run holding its timestamp, stage,
 * shot counts, timing sums and scores. It also holds the SQL that creates the table, adds later
 * columns and lists runs newest first. Runs refer to stage_master, person_master and gun_master by
 * ID with no declared foreign key, so missing master rows are possible; SQLhelper.repairDB
 * backfills those.
 */
package com.lantarel.livefiretrainer.sql;

import android.database.sqlite.SQLiteDatabase;

public class StageStats
{
	public static final String TBNM = "stage_stats";  
	public static final String C_id = "_id"; 
	/**
	 * Stored as text and sorted as text in sqlAllStageStats, so its format must sort in time
	 * order.
	 */
	public static final String C_dtShot = "dtShot"; 
	public static final String C_fk_stage_master = "fk_stage_master"; 
	public static final String C_total_shots = "total_shots";   
	public static final String C_total_seconds = "total_seconds";   
	public static final String C_first_shot_seconds = "first_shot_seconds";   
	public static final String C_split_count = "split_count";   
	public static final String C_split_seconds = "split_seconds";   
	public static final String C_mag_change_seconds = "mag_change_seconds";   
	public static final String C_mag_changes = "mag_changes";   
	public static final String C_score_shots = "score_shots";   
	public static final String C_score_hits = "score_hits"; 
	public static final String C_fk_person = "fk_person_master";
    public static final String C_fk_gun = "fk_gun_master";
    public static final String C_beep_duration = "beep_duration";

	// Create Table Statement  
	public static final String CREATE_TABLE = "create table " + TBNM + " (" 
		 + C_id + " integer primary key autoincrement , " 
		 + C_dtShot + " text not null , " 
		 + C_fk_stage_master + " integer not null , " 
		 + C_total_shots + " integer not null , " 
		 + C_total_seconds + " real not null , " 
		 + C_first_shot_seconds + " real not null , " 
		 + C_mag_changes + " integer not null , " 
		 + C_mag_change_seconds + " real not null , " 
		 + C_split_count + " integer not null , " 
		 + C_split_seconds + " real not null , " 
		 + C_score_shots + " integer not null , " 
		 + C_score_hits + " integer not null , " 
		 + C_fk_person + " integer not null default 0, "
		 + C_fk_gun + " integer not null  default 0 , "
		 + C_beep_duration + " real " 
		 + ")"; 

	// Called to create Table as Needed  
	public static void onCreate(SQLiteDatabase db) {
    	// The statement already includes the person, gun and beep_duration columns, so on a new
    	// table every fixTable alter fails and is ignored.
    	db.execSQL(CREATE_TABLE);  
	} 

	public static void onUpgrade(SQLiteDatabase db, int oldV, int newV) { 
        fixTable ( db );
	} 

	public static void fixTable ( SQLiteDatabase db ) {
		try {
			db.execSQL ( "alter table " + TBNM + " add " + C_beep_duration + " real " );
		} catch ( Exception e ) {
		}
		try {
			// SQLite needs a non-null default to add a not null column to a table with rows;
			// existing runs read 0 and join to the default person row.
			db.execSQL ( "alter table " + TBNM + " add " + C_fk_person + " integer not null default 0" );
		} catch ( Exception e ) {
		}
		try {
			db.execSQL ( "alter table " + TBNM + " add " + C_fk_gun + " integer not null default 0" );
		} catch ( Exception e ) {
		}
	}

	/**
	 * The inner join drops runs whose stage row is missing, while left joins keep runs with an
	 * unknown person or gun, giving null names. Both _id columns are aliased, as StageMaster_ID
	 * and Stats_ID, so a cursor can tell them apart by name.
	 */
	public static final String sqlAllStageStats = "select  a." + StageMaster.C_id + " as StageMaster_ID "
													+ ", a." + StageMaster.C_stage_name 
													+ ", b." + StageStats.C_id + " as Stats_ID "
													+ ", b." + StageStats.C_dtShot 
													+ " ,b." + StageStats.C_total_seconds 
													+ " ,b." + StageStats.C_total_shots 
													+ " ,b." + StageStats.C_first_shot_seconds 
													+ " ,b." + StageStats.C_split_count 
													+ " ,b." + StageStats.C_split_seconds 
													+ " ,b." + StageStats.C_mag_change_seconds 
													+ " ,b." + StageStats.C_mag_changes 
													+ " ,b." + StageStats.C_score_shots 
													+ " ,b." + StageStats.C_score_hits 
													+ " ,b." + StageStats.C_fk_person 
													+ " ,b." + StageStats.C_fk_gun 
													+ " ,p.person_name as person " 
													+ " ,g.gun_name as firearm " 
													+ " from " + StageMaster.TBNM + " a " 
													+ " inner join " + StageStats.TBNM + " b " 
													+ " on a." + StageMaster.C_id + " = b." + StageStats.C_fk_stage_master  
													+ " left outer join person_master p"
													+ "   on b." + StageStats.C_fk_person + " = p._ID"  
													+ " left outer join gun_master g"
													+ "   on b." + StageStats.C_fk_gun + " = g._ID"
													+ " order by b." + StageStats.C_dtShot + " desc ";
}
