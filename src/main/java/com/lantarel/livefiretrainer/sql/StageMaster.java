/*
 * Describes one drill, both as the stage_master table schema with its create and fix-up statements
 * and as an object callers fill and edit. Par time is held as total seconds and as separate
 * minutes and seconds. setStageParTime splits the total, while changeMinutes and changeSeconds
 * parse text and rebuild it, so the two stay in step only through these methods.
 */
package com.lantarel.livefiretrainer.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lantarel.livefiretrainer.R;

public class StageMaster {
	
    public static final String TBNM = "stage_master";
    public static final String C_id = "_ID";
    public static final String C_stage_name = "stage_name";
    public static final String C_stage_description = "stage_description";
	public static final String C_stage_timer_style = "stage_timer_style";
	public static final String C_stage_par_time = "stage_par_time";
	
	/**
	 * Creates only _ID, a UNIQUE stage_name and the description; par time and timer style exist
	 * only after fixTable runs.
	 */
	private static final String CREATE_TABLE = "create table " + TBNM + " (" 
											 + C_id + " integer primary key autoincrement , "  
  											 + C_stage_name + " text not null " + "UNIQUE , " 
											 + C_stage_description + "  text " 
  										+ ")";

	/**
	 * Matches at most one row, since stage_name is UNIQUE, and SQLite's default comparison is
	 * case-sensitive.
	 */
	public static final String sqlByName = "select * from " + TBNM + " where " + C_stage_name + " = ? ";
    

    //Called to create Table as Needed
    public static void onCreate ( SQLiteDatabase db ) {
        db.execSQL(CREATE_TABLE);
    }
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    
    // Member Variables
    private long stageID;
    private String stageName;
    private String stageDescription;
	private float stageParTime;      
	private String stageTimerStyle;      

	private int minutes;
	private float seconds;
	
	private boolean isChanged;
	private int repCount;
	/**
	 * Not a table column; clear and copy leave it untouched.
	 */
	private boolean isActiveStage;

	public StageMaster()
	{}

		public StageMaster( long stageID, String stageName,
							String stageDescription) {
			this.stageID = stageID;
			setStageName(stageName);
			this.stageDescription = stageDescription;
			this.isChanged = false;
			this.repCount = 0;
			setStageParTime ( 0.00f );
			this.stageTimerStyle = null;
			this.isActiveStage = false;
		}

	    public StageMaster(long stageID, String stageName, String stageDescription,
				String stageTimerStyle, float stageParTime ) {
			this.stageID = stageID;
			setStageName(stageName);
			this.stageDescription = stageDescription;
			this.isChanged = false;
			this.repCount = 0;
			setStageParTime ( stageParTime );
			this.stageTimerStyle = stageTimerStyle;
			this.isActiveStage = false;
        }

	public StageMaster( long stageID, String stageName,
						String stageDescription, boolean isChanged) {
		this.stageID = stageID;
		setStageName(stageName);
		this.stageDescription = stageDescription;
		this.isChanged = isChanged;
		this.repCount = 0;
		setStageParTime ( 0.00f );
		this.stageTimerStyle = null;
		this.isActiveStage = false;
	}

	public StageMaster(long stageID, String stageName, String stageDescription,
					   String stageTimerStyle, float stageParTime , boolean isChanged ) {
        this.stageID = stageID;
        setStageName ( stageName );
        this.stageDescription = stageDescription;
        this.isChanged = isChanged;
        this.repCount = 0;
		setStageParTime ( stageParTime );
		this.stageTimerStyle = stageTimerStyle;
        this.isActiveStage = false;
    }

    // Parses "name||description"; falls back to the default drill when null
    public StageMaster ( Context context , String descriptionString ) {
        // Example: "Steel || Two plates" gives name Steel and description Two plates. Text without
        // || becomes the trimmed name with the default description. A string of only || splits
        // into an empty array, so both stay null.
        String s[] = { context.getResources().getString( R.string.default_drill) , context.getResources().getString( R.string.default_drill_description)};
        if ( descriptionString != null )
            s = descriptionString.split( "\\|\\|" );
        if ( s.length > 0 ) {
            setStageName ( s[0].trim() );
            if ( s.length > 1 )
                this.stageDescription = s[1].trim();
            else
                this.stageDescription = context.getResources().getString( R.string.default_drill_description);
        }
        this.isActiveStage = false;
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

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public long getStageID() {
		return stageID;
	}
	
	public void setStageID(long stageID) {
		this.stageID = stageID;
	}
	
	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		// stageName must not be null; line breaks are removed, not replaced.
		this.stageName = stageName.replaceAll("\\r|\\n", "");
	}
	
	public String getStageDescription() {
		return this.stageDescription;
	}

	public void setStageDescription(String stageDescription) {
		this.stageDescription = stageDescription;
	}

	@Override
	public String toString()
	{
		// Example: name Steel with description Two plates gives Steel: Two plates.
		String sn = stageName;
		if ( sn == null )
			sn = "No Stage Name";
		if ( stageDescription != null )
			sn += ": " + stageDescription;
		return sn;
	}
	
	public void clear(){
		// Par time goes through the setter so minutes and seconds also return to 0.
		this.stageID = -1;
		this.stageName = null;
		this.stageDescription = null;
		this.isChanged = false;
		this.repCount = 0;
		setStageParTime ( 0.00f);
		this.stageTimerStyle = null;
	}
	
	/**
	 * Minutes and seconds are recomputed from sm's total rather than copied. The name bypasses
	 * setStageName, so null is allowed.
	 */
	public void copy( StageMaster sm ){
		this.stageID = sm.getStageID();
		this.stageName = sm.getStageName();
		this.stageDescription = sm.getStageDescription();
		this.isChanged = sm.isChanged;
		this.repCount = sm.getRepCount();
		this.setStageParTime ( sm.getStageParTime() );
		this.stageTimerStyle = sm.getStageTimerStyle(); 
	}

	/**
	 * Each alter fails once its column exists, and the empty catch makes repeated calls harmless.
	 */
	public static void fixTable ( SQLiteDatabase db ) {
		try {
			db.execSQL ( "alter table " + TBNM + " add " + C_stage_par_time + " real " );
		} catch (Exception e) {
		}
		try {
			db.execSQL ( "alter table " + TBNM + " add " + C_stage_timer_style + " string " );
		} catch (Exception e) {
		}
	}

    public float getStageParTime() {
        return stageParTime;
    }

    public void setStageParTime( float parTime ) {
        this.stageParTime = parTime;
		splitParTime();
    }

	public String getStageTimerStyle() {
		return stageTimerStyle;
	}

	public void setStageTimerStyle(String stageTimerStyle) {
		this.stageTimerStyle = stageTimerStyle;
	}
	
	public void changeMinutes ( String s ) {
		try {
			// Unparsable text, including null or empty, sets 0 before the total is rebuilt.
			minutes = Integer.parseInt( s );
		} catch ( Exception e) {
			minutes = 0;
		}
		calcParTime();
	}
	
	public void changeSeconds ( String s ) {
		try  {
			seconds = Float.parseFloat ( s );
		} catch ( Exception e ) {
			seconds = 0.00f;
		}
		calcParTime();
	}
	
	public void splitParTime () {
		// Example: 95.5 gives 1 minute and 35.5 seconds; the cast truncates.
		minutes = (int)( stageParTime / 60.00f );
		seconds = stageParTime - minutes * 60;
	}
	
	public void calcParTime () {
		// Example: 2 minutes and 7.25 seconds give 127.25; seconds above 59 stay as is, so 1 and
		// 90 give 150.
		stageParTime = minutes * 60 + seconds;
	}
	
	public int getMinutes () {
	    return minutes;
	}
	
	public float getSeconds () {
	    return seconds;
	}
	
	public boolean isActiveStage() {
		return isActiveStage;
	}

	public void setActiveStage(boolean isActiveStage) {
		this.isActiveStage = isActiveStage;
	}

}
