/*
 * Opens the SQLite store of drill runs and keeps its shape usable. On first creation the helper
 * builds the four tables. On upgrade, and on each real openDatabase call, checkDatabaseStructure
 * runs: it creates missing tables, adds late columns through the fixTable methods, and inserts a
 * default row with ID 0 into the stage, person and gun masters. The shared dbSQL handle is opened
 * by openDatabase or getDbSQL and released by closeDatabase, and loadStageMaster4Fix reads through
 * it. QRY_STAGE_STATS and the static CSV helpers serve code that reads result cursors.
 */
package com.lantarel.livefiretrainer.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Utils;

import java.util.Date;
import java.util.Locale;


//This is the Helper class for SQLite Database
public class SQLhelper extends SQLiteOpenHelper{
		
	//connection info
	private final Context context;
	public static final String DATABASE_NAME = "splits.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which here only re-runs
     * checkDatabaseStructure.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Returns one row per stage, gun and person combination, summing the run columns. cnt counts
     * runs, scored_reps counts runs with score_shots above 0, and scored_elapsed sums
     * total_seconds over those runs only. Example: runs of 5.0 s with 10 scored shots and 4.0 s
     * with none give cnt 2, total_seconds 9.0, scored_reps 1 and scored_elapsed 5.0. The [wh]
     * token sits where a where clause belongs, so it is replaced by string substitution before the
     * query runs.
     */
    public static final String QRY_STAGE_STATS = "select sm." + StageMaster.C_id + ", sm." + StageMaster.C_stage_name + " " 
                 								   + ", ss." + StageStats.C_fk_gun + ", ss." + StageStats.C_fk_person
                                                   + ", g.gun_name, p.person_name" 
                                                   + ", count(*) as cnt " + ", sum(ss." + StageStats.C_total_shots 
                                                   + ") as " + StageStats.C_total_shots + ", sum(ss." + StageStats.C_total_seconds  
                                                   + ") as " + StageStats.C_total_seconds + ", sum(ss." + StageStats.C_first_shot_seconds 
                                                   + ") as " + StageStats.C_first_shot_seconds + ", sum(ss." + StageStats.C_mag_changes 
                                                   + ") as " + StageStats.C_mag_changes + ", sum(ss." + StageStats.C_mag_change_seconds 
                                                   + ") as " + StageStats.C_mag_change_seconds + ", sum(ss." + StageStats.C_split_count 
                                                   + ") as " + StageStats.C_split_count + ", sum(ss." + StageStats.C_split_seconds 
                                                   + ") as " + StageStats.C_split_seconds + ", sum(case when ss." + StageStats.C_score_shots 
                                                   + " > 0 then 1 else 0 end ) as scored_reps" + ", sum(case when ss." + StageStats.C_score_shots 
                                                   + " > 0 then ss." + StageStats.C_total_seconds + " else 0 end ) as scored_elapsed" 
                                                   + ", sum(ss." + StageStats.C_score_shots 
                                                   + ") as " + StageStats.C_score_shots + ", sum(ss." + StageStats.C_score_hits 
                                                   + ") as " + StageStats.C_score_hits  
                                 				   + " from " + StageMaster.TBNM + " sm "
                                 				   + " inner join " + StageStats.TBNM + " ss "
                                 				   + "     on sm." + StageMaster.C_id + " = ss." + StageStats.C_fk_stage_master 
                                 				   + "  left outer join gun_master g "
                                 				   + "     on ss." + StageStats.C_fk_gun + " = g._ID" 
                                 				   + "  left outer join person_master p "
                                 				   + "     on ss." + StageStats.C_fk_person + " = p._ID"  
                                                   + "  [wh] "
                                 				   + " group by sm." + StageMaster.C_id + ", sm." + StageMaster.C_stage_name + " " 
						                           + ", ss." + StageStats.C_fk_gun + ", ss." + StageStats.C_fk_person
						                           + ", g.gun_name, p.person_name" 
                                                   + " order by sm." + StageMaster.C_stage_name + ", g.gun_name, p.person_name";

    /**
     * Year-month-day with zero-padded parts, so text order matches date order.
     */
    public static String getDate() {
        return DateFormat.format("yyyy-MM-dd", new Date().getTime()).toString();
    }

	// Constructor
	public SQLhelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// Kept for the resource strings and alerts used by checkDatabaseStructure and
		// loadStageMaster4Fix.
		this.context = context;
	}

	//Constructor
	public SQLhelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		this.context = context;
	}
	
	// Open database handle
	public SQLiteDatabase dbSQL;


    /**
     * Opens a writable handle only when none is held or the held one is closed. Unlike
     * openDatabase it skips checkDatabaseStructure and keeps an open read-only handle.
     */
    public SQLiteDatabase getDbSQL() {
        if ((dbSQL == null) || (! dbSQL.isOpen()))
    	    dbSQL = this.getWritableDatabase();
        return dbSQL;
    }

	// This is Called when the database is first created
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only creates the tables; the default ID 0 rows come from checkDatabaseStructure.
		StageMaster.onCreate( db );
		StageStats.onCreate( db );
		GunMaster.onCreate( db );
		PersonMaster.onCreate( db );
	}

	// When we need to update the database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, is handled alike: missing tables and columns
        // are added and existing rows are kept.
        checkDatabaseStructure( db );
	}

    /**
     * Inserts a placeholder master row for each ID that stage_stats references but the matching
     * master table lacks. Example: runs with gun ID 7 and no gun 7 yield one gun named Unknown
     * ID=7, since distinct collapses repeats. This stops the inner join on stage_master from
     * dropping runs and fills the left-joined names. Each insert has its own try, so a failure is
     * only logged and the others still run.
     */
    public void repairDB ( Context context , SQLiteDatabase db ) {
        try {
            db.execSQL ( "insert into gun_master (_ID, gun_name) "
                     + " select distinct a." + StageStats.C_fk_gun + ", 'Unknown ID=' || a." + StageStats.C_fk_gun 
                     + "  from " + StageStats.TBNM + " a left outer join gun_master b "
                     + "  on a." + StageStats.C_fk_gun + " = b._ID" 
                     + "  where b._ID is null ");
        } catch ( Exception e ) {
            Log.d ( "GunMaster repair" , e.toString() );
        }
        try {
            db.execSQL ( "insert into person_master (_ID, person_name) "
                     + " select distinct a." + StageStats.C_fk_person + ", 'Unknown ID=' || a." + StageStats.C_fk_person 
                     + "  from " + StageStats.TBNM + " a left outer join person_master b "
                     + "  on a." + StageStats.C_fk_person + " = b._ID" 
                     + "  where b._ID is null ");
        } catch ( Exception e ) {
            Log.d ( "Person Master repair" , e.toString() );
        }
        try {
            db.execSQL ( "insert into " + StageMaster.TBNM + " (" + StageMaster.C_id + ", " + StageMaster.C_stage_name + ") "
                     + " select distinct a." + StageStats.C_fk_stage_master + ", 'Unknown ID=' || a." + StageStats.C_fk_stage_master 
                     + "  from " + StageStats.TBNM + " a left outer join " + StageMaster.TBNM + " b "
                     + "  on a." + StageStats.C_fk_stage_master + " = b." + StageMaster.C_id 
                     + "  where b." + StageMaster.C_id + " is null ");
        } catch ( Exception e ) {
            Log.d ( "Person Master repair" , e.toString() );
        }

    }
	
	//This opens the database
	public void openDatabase () { 
		// An open writable handle is kept and the method returns early. A read-only one is closed
		// so it reopens writable.
		Log.d ( "SQLhelper" , "Open DB Start" );
		if ( dbSQL != null ) {
			if ( dbSQL.isOpen() ) {
				if ( dbSQL.isReadOnly() ) 
				{
	            Log.d ( "openDatanase" , "Closing in open" );
					dbSQL.close() ;
				}
				else
				{
	            Log.d ( "openDatanase" , "Is already Open" );
					// The structure check is skipped here, so a handle first opened by getDbSQL is
					// not checked on this path.
					return;
				} // end if ( dbSQL.isReadOnly() )
			} // end if ( dbSQL.isOpen() )
		} // end if ( dbSQL != null )
		
	    Log.d ( "SQLhelper" , "*** Openning ***" );
		dbSQL = this.getWritableDatabase() ;
		// Runs after every fresh open; the default-row inserts then fail and are only logged.
		checkDatabaseStructure( dbSQL );
	}
 
	//this closes the database
	public void closeDatabase() {
	    Log.d ( "SQLhelper" , "***** Starting Close *****" );
		if ( dbSQL != null )  {
			if ( dbSQL.isOpen() ) {
	            Log.d ( "SQLhelper" , "***** Closing DB *****" );
				dbSQL.close();
			}
			// Cleared even if already closed, so the next open creates a new handle.
			dbSQL = null;
		}
	}

    /**
     * An unknown column gives "" even when quoting. A null gives "" or a pair of quotes. Newlines
     * become spaces so the value stays on one CSV line. Quotes in a quoted value are doubled.
     */
    public static String convertFieldToCSV ( Cursor cursor , String colName , boolean isQuoteString ) {
        int cx = cursor.getColumnIndex ( colName );
        String res = "";
        if ( cx > -1 )  {
            if ( cursor.isNull ( cx ) ) {
                if ( isQuoteString ) res = "\"\"";
            } else {
                // getString also returns numeric values as text, so numeric columns can be
                // exported this way.
                res = cursor.getString ( cx ).replace ( "\n" ," " );
                if ( isQuoteString ) res = "\"" + res.replace ( "\"" , "\"\"" ) + "\"";
            }
        }
        return res;
    }

    /**
     * Formats num divided by den with a String.format pattern in Locale.US, so the decimal
     * separator is a dot. A missing or null column, or one getDouble cannot read, counts as 0. A
     * zero denominator gives an empty field, and so does a pattern that fails. Example: 9.0 over 4
     * with %.2f gives 2.25.
     */
    public static String convertNumericFactorToCSV ( Cursor cursor , String colNameNum , String colNameDen  , String decimalFormat ) {
        int cxNum = cursor.getColumnIndex ( colNameNum );
        int cxDen = cursor.getColumnIndex ( colNameDen );
        double num = 0.0;
        double den = 0.0;
        String res = "";
        if ((cxNum > -1) && (! cursor.isNull ( cxNum )))
        try {
            num = cursor.getDouble ( cxNum );
        } catch ( Exception ee ) {
            num = 0.0;
        }
        if ((cxDen > -1) && (! cursor.isNull ( cxDen )))
        try {
            den = cursor.getDouble ( cxDen );
        } catch ( Exception ee ) {
            den = 0.0;
        }
        if ( den != 0 ) {
            try {
                res = String.format( Locale.US, decimalFormat, num / den );
            } catch ( Exception ee ) {

                }
        }
        return res;
    }
	
	/**
	 * Each table is checked in its own try, so a failure is shown through Utils.alert and the rest
	 * are still checked. A table is created only when sqlite_master has no entry of that name. The
	 * ID 0 inserts fail once the row exists, so the method can run on every open.
	 */
	public void checkDatabaseStructure ( SQLiteDatabase db ) {

		// Stage Master
		try {
			Cursor cur = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' and name='" + StageMaster.TBNM +"'", null);
			if(cur.getCount() == 0) {
				StageMaster.onCreate( db );
			}
			cur.close();
            // Must precede the insert below, which writes stage_timer_style and stage_par_time;
            // StageMaster's create statement lacks both and only fixTable adds them.
            StageMaster.fixTable( db );
			// Insert the default drill with ID 0
			String sql;
			// Row 0 is the fallback drill: default name and description, the first timing style,
			// par time 0.
			sql = 	   "insert into " + StageMaster.TBNM 
						  + "(" + StageMaster.C_id 
						  + "," + StageMaster.C_stage_name 
						  + "," + StageMaster.C_stage_description 
                          + "," + StageMaster.C_stage_timer_style + ","  +  StageMaster.C_stage_par_time
						  + ") values (0" 
						  + ",'" + context.getResources().getString( R.string.default_drill) + "'" 
						  + ",'" + context.getResources().getString( R.string.default_drill_description) + "'" 
						  + ", '" + context.getResources().getStringArray( R.array.timingStyles)[0] + "'" 
						  + ", 0"
						  + " );";

			try {
				db.execSQL(sql);
			} catch (Exception e) {
       	 		// Reached when row 0, or a row with the same UNIQUE stage_name, already exists.
       	 		Log.d("checkDatabaseStructure", "StageMaster already exists");
				
			}
		} catch (Exception e) {
			Utils.alert ( "Issue creating Drill Master. Reason=" + e.getMessage() , context );
		}

		// Person Master
		try {
			Cursor cur = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' and name='person_master'", null);
			if(cur.getCount() == 0) {
				PersonMaster.onCreate( db );
			}
			cur.close();
			// Insert the default person with ID 0
			String sql;
			sql = 	   "insert into person_master"
  					  + "(_ID"
 					  + ",person_name"
  					  + ") values (0" 
  					  + ",'" + context.getResources().getString( R.string.default_person) + "'" 
  					  + ");";

			try {
				db.execSQL(sql);
			} catch (Exception e) {
				Log.d("checkDatabaseStructure", "PersonMaster already exists");
			}
		} catch (Exception e) {
			Utils.alert ( "Issue creating Person Master. Reason=" + e.getMessage() , context );
		}

		// GunMaster
		try {
			Cursor cur = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' and name='gun_master'", null);
			if(cur.getCount() == 0) {
				GunMaster.onCreate( db );
			}
			cur.close();

			// Insert the default weapon with ID 0
			String sql;
			sql = 	   "insert into gun_master"
						  + "(_ID"
						  + ",gun_name"
						  + ") values (0" 
						  + ",'" + context.getResources().getString( R.string.default_weapon) + "'" 
						  + ");";

			try {
				db.execSQL(sql);
			} catch (Exception e) {
				Log.d("checkDatabaseStructure", "GunMaster already exists");
			}
		} catch (Exception e) {
			Utils.alert ( "Issue creating Gun Master. Reason=" + e.getMessage() , context );
		}

		// Stage Stats
		try {
			// stage_stats gets no default row; fixTable adds beep_duration and the person and gun
			// IDs, defaulting to 0 so older runs join to the default rows.
			Cursor cur = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' and name='" + StageStats.TBNM +"'", null);
			if(cur.getCount() == 0) {
				StageStats.onCreate( db );
			}
			cur.close();

            StageStats.fixTable( db );

		} catch (Exception e) {
			Utils.alert ( "Issue creating Stage Stats. Reason=" + e.getMessage() , context );
		}
	}
	
	/**
	 * Fills sm from the row with the given ID. If that row cannot be read and the ID is 0 or less,
	 * it looks for row 0. If still nothing is found, it inserts row 0, named by stageMaster_name
	 * or the default drill name when that is null or empty, and loads row 0. So a missing positive
	 * ID also falls back to row 0: ID 5 absent with row 0 present loads row 0. dbSQL must be open,
	 * as the final lookup has no try.
	 */
	public void loadStageMaster4Fix ( StageMaster sm , long stageMaster_id , String stageMaster_name) throws Exception {
        boolean isOK = false;
		Cursor cur = null;
        try {
            cur = dbSQL.rawQuery( "select * from " + StageMaster.TBNM + " where _ID = " + Long.toString ( stageMaster_id ) + ";" , null );
	        if ( cur.getCount() > 0) isOK = true;            
        } catch ( Exception ee ) {
            isOK = false;
        }
        if(( ! isOK) && ( stageMaster_id < 1)) {
	        try {
	            if ( cur != null ) cur.close();
	            cur = dbSQL.rawQuery( "select * from " + StageMaster.TBNM  + " where _ID = 0;" , null );
		        if ( cur.getCount() > 0)
		            isOK = true;
	        } catch ( Exception ee ) {
	            isOK = false;
	        }
        }

        if ( ! isOK ) {
			// Create the default drill with ID 0
			String sql;
			sql = 	   "insert into " + StageMaster.TBNM 
						  + "(" + StageMaster.C_id 
						  + "," + StageMaster.C_stage_name 
						  + "," + StageMaster.C_stage_description 
                          + "," + StageMaster.C_stage_timer_style + ","  +  StageMaster.C_stage_par_time
						  + ") values (0" 
						  + ",?" 
						  + ",?" 
						  + ", ?" 
						  + ", 0"
						  + " );";

			try {
				dbSQL.execSQL(sql, new Object[] {
						( stageMaster_name == null || stageMaster_name.length() == 0 ? context.getResources().getString( R.string.default_drill): stageMaster_name ),
						context.getResources().getString( R.string.default_drill_description),
						context.getResources().getStringArray( R.array.timingStyles)[0] });
			} catch (Exception e) {
				// Row 0 already exists when a positive id was missed; it is still loaded below.
			}
			if ( cur != null ) cur.close();
	            cur = dbSQL.rawQuery( "select * from " + StageMaster.TBNM  + " where _ID = 0;" , null );
		        if ( cur.getCount() > 0)
		            isOK = true;
		}
		
		// cur holds whichever query ran last, the requested ID or row 0; moveToFirst positions it
		// on that row.
		if ( isOK && cur != null && cur.moveToFirst() )  {
			// Resets repCount, isChanged and fields not read here; isActiveStage is kept.
			sm.clear();
			sm.setStageID( cur.getLong( cur.getColumnIndex(StageMaster.C_id)));
			sm.setStageName( cur.getString(cur.getColumnIndex(StageMaster.C_stage_name)));
			sm.setStageDescription(cur.getString(cur.getColumnIndex(StageMaster.C_stage_description)));
			sm.setStageTimerStyle( cur.getString(cur.getColumnIndex(StageMaster.C_stage_timer_style)));
			sm.setStageParTime( cur.getFloat(cur.getColumnIndex(StageMaster.C_stage_par_time) ));
			cur.close();
		} else {
			if ( cur != null ) cur.close();
			throw new Exception ( "StageMaster not found" );
		}
	}


}
