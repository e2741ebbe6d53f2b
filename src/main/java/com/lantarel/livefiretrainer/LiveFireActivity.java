/*
 * Runs a live-fire shot timer. A start press waits a configured, optionally randomized delay and
 * sounds a beep through PitchPlayer. Microphone frames then arrive as RMS levels in the static
 * ShotSequence until stopping runs the analysis that fills the splits table, summary fields and
 * hit/miss score. Settings, the current stage, person and gun, filter parameters and the unsaved
 * shot string are persisted in onPause (SharedPreferences "Splits" plus SaveCurrentShotSequence)
 * and reloaded in onResume, which rebuilds the string from tmpSplits.csv beside the database file.
 * fixShotString enters a history mode that parks the active stage, person, gun and scoring choice
 * in the *Hold fields until restoreActiveParameters puts them back, while setVersion takes
 * ownership results from GoogleBilling, persists them and shows or hides the ad panel and upgrade
 * menu item.
 */
package com.lantarel.livefiretrainer;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lantarel.livefiretrainer.dialogs.CloudNote;
import com.lantarel.livefiretrainer.dialogs.DlgFindGun;
import com.lantarel.livefiretrainer.dialogs.DlgFindPerson;
import com.lantarel.livefiretrainer.dialogs.DlgFindStageMaster;
import com.lantarel.livefiretrainer.dialogs.DlgSettings;
import com.lantarel.livefiretrainer.dialogs.DlgShotStringPlot;
import com.lantarel.livefiretrainer.dialogs.DlgSummary;
import com.lantarel.livefiretrainer.dialogs.FilterParms;
import com.lantarel.livefiretrainer.dialogs.StageSummary;
import com.lantarel.livefiretrainer.dialogs.Upgrade;
import com.lantarel.livefiretrainer.sql.GunMaster;
import com.lantarel.livefiretrainer.sql.PersonMaster;
import com.lantarel.livefiretrainer.sql.SQLhelper;
import com.lantarel.livefiretrainer.sql.StageMaster;
import com.lantarel.livefiretrainer.threads.SaveCurrentShotSequence;
import com.lantarel.livefiretrainer.threads.SaveShotSequence;
import com.lantarel.livefiretrainer.util.FileAccess;
import com.lantarel.livefiretrainer.util.GoogleBilling;
import com.lantarel.livefiretrainer.util.Helpers;
import com.lantarel.livefiretrainer.util.PitchPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"FieldCanBeLocal", "InfiniteRecursion"})
@SuppressLint("DefaultLocale")
public class LiveFireActivity  extends Activity
		implements MicrophoneInputListener
{
	// Filled by detectSDK from the package info, or set to an empty string when that lookup fails.
	public   String appVersionName;
	// Stored under "whatsNew" by savePreferences; 0 when the package info or version code cannot
	// be read.
	private  int    appVersionNumber;
	public int		sdkNumber;
	public String	sdkRelease;
	 // Pixel size of the whole display from the system resources, captured once in startUp.
	 public long screenWidth;
	 public long screenHeight;
	 // Holds one of the SCREEN_ORIENTATION_* values; onStart loads and applies it, savePreferences
	 // stores it under "ScreenOrientation", and any other stored value is treated as portrait.
	 public int          screenOrientation;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 0;
	public static final int SCREEN_ORIENTATION_LANDSCAPE= 1;

	// Also names the SharedPreferences file; onStart and attachBaseContext open the same file
	// through the literal "Splits".
	private static final String    TAG           = "Splits";
	// Codes handed to CloudNote by showBackup and showAudioDenied; WARN_WARN also resets the
	// backup reminder timestamp.
	public static final String     WARN_WARN     = "WARNING";
	public static final String     WARN_BACKUP   = "BACKUP";
	public static final String     WARN_RESTORE  = "RESTORE";
	public static final String     WARN_EXPORT   = "EXPORT";
	public static final String     WARN_AUDIO_DENIED = "AUDIO_DENIED";
	private int failedPermissionCount = 0;
	public Helpers		  helpers;
	public FileAccess fileAccess = null;
	public   TextView     tvStatus;
	private  TableLayout  tblSplits;
	public   TextView     tvShotCount;
	public   TextView     tvOverallSplitAvg, tv1stShot;
	public   TextView     tvSplitsAvg;
	public   TextView     tvMagSplitsAvg;
	public   TextView     tvDrill, tvGun, tvPerson;
	public   TextView     tvHits, tvMisses, tvScoredTime;
	public   Button       btStartButton;
	private  Button       btPlot;
	public   SeekBar      sbScore;
	public   LinearLayout llMiddle, llScoredTime;
	public   LinearLayout llXFer;
	LinearLayout          llAd;
	public   TextView     tvStyle;
	TextView              tvTrialVersion;
	public   TextView     tvXferWarn, tvXferTitle, tvXferDate;
	public   ScrollView   scrollView;

	// MODE_PANEL_HISTORY is set while fixShotString shows a saved shot string, and the start
	// button then acts as cancel. The mode is persisted across pauses.
	public int modeMainPanel = MODE_PANEL_ACTIVE;
	public static final int MODE_PANEL_ACTIVE = 0;
	public static final int MODE_PANEL_HISTORY = 1;

	// Identify the saved shot string being repaired and are passed to SaveShotSequence. They stay
	// at null and -99 until fixShotString sets them.
	private String historyFileName = null;
	private long   historyStatsID  = -99;
	private String historyKey      = null;


	// Set in onCreate; used for color lookups and alerts from inner classes.
	private Context _context = null;



	public Button btSave;
	// Blinks the save button label; started and cancelled by setSaveAndPlotButtons.
	public ObjectAnimator btSaveAnimator;
	private Vibrator vibrator;



	// Passed into every ShotSequence built here and copied into the sequence again before each
	// analysis; persisted as a float.
	public double minimumShotThreshold = 55;

	// Start is refused while this is false. requestPermission4AudioRecord sets it directly when
	// the permission is already granted; otherwise onRequestPermissionsResult sets it.
	public boolean hasAudioPermission = false;
	// Counts permission prompts; onResume stops prompting once four have been made.
	public  int audioPermissionAttemptCount = 0;
	// Loaded in onResume and passed to MicrophoneInput.setMicMode.
	public int micMode = 1;


	// Filled in onCreate; the list and the index inAppSKU_current are handed to GoogleBilling in
	// onStart.
	private List<String> inAppSKUs;

	private static final int inAppSKU_current = 0;
	private GoogleBilling googleBilling = null;
	// Counter for showProPurchase. The Upgrade dialog appears only when the value is a multiple of
	// five before the increment, so starting from 1 the fifth call shows it, then every fifth call
	// after that.
	public int           showProButton = 1;

	// True when the database file exists at start up or once instantiateSQL_Helper has created the
	// helper; the 30-day backup reminder requires it.
	public boolean bApproved_Exists = false;
	public File fileApprovedDB;
	// Epoch milliseconds of the last backup reminder; onResume compares it with now and
	// showBackup(WARN_WARN) resets it.
	long             millisBkup = 0;


	// Active stage, person and gun shown on screen. onCreate gives them default names and onResume
	// overwrites them from preferences.
	public StageMaster			stageMaster = null;
	public PersonMaster 		personMaster = null;
	public GunMaster            gunMaster = null;

	// Copies of the active selections, parked while history mode replaces them.
	// restoreActiveParameters copies them back and nulls them, and savePreferences removes their
	// keys when they are null.
	public StageMaster			stageMasterHold = null;
	public PersonMaster             personMasterHold = null;
	public GunMaster                gunMasterHold = null;

	// Analysis settings passed to ShotSequence and the plot dialog. onCreate sets 4 and 3, while
	// onResume falls back to 15 and 3 when nothing is stored.
	public int stdDevPtr = 4;
	public int mvAvgPtr = 3;
	// Seconds between pressing start and the beep, plus the largest random offset either way; see
	// startDelay.
	public double			startBeepDelay = 0d;
	public double			startBeepDelayRandomMax = 0d;

	// Given to PitchPlayer by initTones; onResume falls back to PITCH_FREQUENCY_HIGH when nothing
	// is stored.
	public int				beepFrequency = PITCH_FREQUENCY_MED;
	public final FilterParms		filterParms = new FilterParms();
	// Beep length in seconds. Zero skips the beep in startTimer, and the optional vibration lasts
	// the same time in milliseconds.
	public float            startBeepDuration = 0.5f;
	// includeScoring shows the hit/miss panel; the Hold copy keeps the active choice while history
	// mode overrides it.
	public boolean          includeScoring = false;
	public boolean          includeScoringHold = false;

	public  int	        beepVolume = 100;
	// notActive when idle, inWaitiState during the start delay, active while recording.
	private TimerState	timerState;
	public MicrophoneInput         micInput = null;

	// Self reference for the anonymous classes below.
	public final LiveFireActivity  liveFireActivity = this;

	private long                    startMillis = 0;
	// Delay in milliseconds that startDelay actually schedules, after randomization.
	private long                    startDelayMillis = 0;
	private long                    shotDelayMillis = 0;
	private boolean                 isStartButton = true;

	// Indices of sound bytes marked as magazine changes when a shot string was rebuilt;
	// performAnalysis(true) reapplies them.
	private ArrayList<Integer> magChanges = new ArrayList<>();

	// Display preferences persisted by savePreferences; bTableVisible drives showTable.
	public boolean                  bAdjustersVisible = true;
	public boolean                  bAdjusterTipsVisible = true;
	public boolean                  bTableVisible = true;

	public boolean                  bUseStdCalc = true;

	// Passed to ShotSequence.setbIncludeBeep before each analysis.
	public boolean bIncludeBeep = true;

	// Copied from the PitchPlayer each time initTones rebuilds it.
	public int      ppToneLatency = 0;


	public String                   sqlFileName = null;

	public SQLhelper sqlHelper = null;

	public  String         languageCode = "en";

	// Seconds added to the scored time for each miss; see showScoredTime.
	public float delayTime4HitMiss = 0f;
	PackageInfo packageInfo = null;

	// trialDateStart is epoch milliseconds. It reads as -1 from preferences until _calcTrialDays
	// first sets it to now and savePreferences stores it.
	public long trialDateStart, trialDateDaysPast;
	public boolean isTrialPeriodOver;
	public boolean isShotStringSaved;
	// Static date values refreshed by setDate and savePreferences.
	private static Date lastDate;
	private static Date currDate;
	private static Date firstInstallDate;
	private static boolean isUpdateCycle;
	private static long    daysFromFirstInstall;
	private static boolean clearPurchaseAsync;
	private static String  strCurrDate;
	private static String  strLastDate;
	private static Random  randomNumber;

	// The pending delayed start. stopTimer and onPause cancel it so startTimer cannot fire
	// afterwards.
	Handler          handlerDelay = null;
	Runnable         runnableDelay = null;
	// When true, onResume does not touch the SQL helper.
	public boolean isIntentProcessing = false;

	// Static handles kept from onCreateOptionsMenu so _setPremiumView can toggle the upgrade item;
	// null until the menu exists.
	private static MenuItem       miPremium;
	private static Menu           mainMenu;



	public File     sdkInternalFilePath;

	private boolean               isOnResume;

	// Par countdown created by startPar; stopTimer cancels and clears it.
	CountDownTimer                countDownTimer = null;
	public String          sTrialPeriod;

	public PitchPlayer ppTone;
	public static final int PITCH_FREQUENCY_HIGH = 1350;
	public static final int PITCH_FREQUENCY_MED = 1100;
	public static final int PITCH_FREQUENCY_LOW = 900;

	// Request code matched in onRequestPermissionsResult.
	public static final int PERMISSION_REQUEST = 121;
	
	// Microphone sample rate in Hz, given to MicrophoneInput in onCreate.
	private static final int MIC_SAMPLE_RATE = 8000;
	
	// Gates menu items, the selection dialogs and which path stopTimer takes.
	private enum TimerState
	{
		 notActive,
		 inWaitiState,
		 active
	}
	
	// Static so the row click listeners built in showSplits can reach it as
	// LiveFireActivity.shotSequence. It is replaced by a fresh instance on each start, clear,
	// resume and history load.
	public static ShotSequence shotSequence;
	// Counts presses of the action bar home button. The third press calls repairDB, and onResume
	// and repairDB reset the count.
	int repairCntDB;
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		isShotStringSaved = false;
		overrideCount = 0;


		showProButton   = 1;

		// The list is handed to GoogleBilling in onStart together with the index inAppSKU_current,
		// which is 0.
		inAppSKUs = new ArrayList<>();
		inAppSKUs.add("1911a1p1");
		inAppSKUs.add("paid_version.01");

		// True when the installed build carries the debuggable flag.
		isDebuggable = (0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));


		failedPermissionCount = 0;
		helpers = new Helpers(this);

		// startUp runs first. It loads the package info that setDate relies on and resolves
		// fileApprovedDB, which onResume needs for the SQL helper and the temporary shot file.
		startUp();

		millisBkup = 0;

		ownershipType = 0;

		setContentView(R.layout.activity_live_fire);
		_context = this;

		fileAccess   = new FileAccess(this);

		// The masters are created with default names only when null. onResume clears and refills
		// them from preferences, so they must exist before it runs.
		if (stageMaster == null)
		{
			stageMaster = new StageMaster(0, getResources().getString(R.string.default_drill),getResources().getString(R.string.default_drill_description));
			stageMaster.setStageTimerStyle(getResources().getStringArray(R.array.timingStyles)[0]);
			stageMaster.setStageParTime(0);
			stageMaster.setChanged(true);
		}
		if (personMaster == null)
		{
			personMaster = new PersonMaster(0, getResources().getString(R.string.default_person));
		}
		if (gunMaster == null)
		{
			gunMaster = new GunMaster(0, getResources().getString(R.string.default_weapon));
		}

		timerState = TimerState.notActive;
		beepVolume = 100;
		stdDevPtr = 4;
		mvAvgPtr = 3;
		// The activity itself is the listener, so recorded frames arrive in processAudioFrame.
		micInput   = new MicrophoneInput(liveFireActivity);
		micInput.setSampleRate(MIC_SAMPLE_RATE);
		micInput.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		audioPermissionAttemptCount = 0;
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Builds a PitchPlayer from the current fields; onResume rebuilds it after loading the
		// stored frequency and duration.
		initTones();
		randomNumber = new Random();
		setDate();

		// linkViews must come before initEventHandlers, which attaches listeners to the views it
		// finds.
		linkViews();
		
		initEventHandlers();	
		btStartButton.requestFocus();

		// getActionBar can return null, in which case requireNonNull throws and the catch skips
		// the home button setup.
		try
		{
			// Show the Up button in the action bar.
			Objects.requireNonNull(getActionBar()).setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception ignored) {}

	}

	public String order_sku, order_id;
	public int ownershipType;

	// Counts whole days since trialDateStart (TimeUnit truncates) and builds the trial message. A
	// negative start means none was stored, so the trial begins now and savePreferences persists
	// it. For example, 12 days and 20 hours gives 12, and [xx] becomes 18. More than 30 days ends
	// the trial, while exactly 30 still shows 0 days left.
	public void _calcTrialDays()
	{
		if (trialDateStart < 0)
		{
			trialDateStart = Calendar.getInstance().getTimeInMillis();
			trialDateDaysPast = 0;
			isTrialPeriodOver = false;
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(trialDateStart);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
		long daysPast = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		trialDateDaysPast = TimeUnit.MILLISECONDS.toDays(daysPast);
		if (trialDateDaysPast > 30)
		{
			isTrialPeriodOver = true;
			sTrialPeriod = getResources().getString(R.string.trial_expired);
		}
		else
		{
			Long days = 30 - trialDateDaysPast;
			days = days < 0 ? 0 : days;
			sTrialPeriod = getResources().getString(R.string.trial_notification);
			sTrialPeriod = sTrialPeriod.replace("[xx]", Long.toString(days));
		}
		if (tvTrialVersion != null)
			tvTrialVersion.setText(sTrialPeriod);
		_testRetirement();
	}

	private void _testRetirement()
	{
	}
	// Blocks start only when the trial is over and ownershipType is not 1.
	public boolean _disableTrialPeriod()
	{
		if (isTrialPeriodOver && ownershipType != 1)
			return true;
		return false;
	}


	int tmpHasFullVersion;
	// Uses ownershipType, or the isPersonal resource being "Y", to decide whether the ad panel and
	// upgrade item show. The change is posted to the main looper so it runs on the UI thread
	// whichever thread calls in. The runnable reads the field tmpHasFullVersion only when it runs,
	// so it uses the latest call's value.
	public void _setPremiumView()
	{
		_testRetirement();

		tmpHasFullVersion = ownershipType;
		if (getString(R.string.isPersonal).equals("Y"))
		{
			tmpHasFullVersion = 1;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				if(tmpHasFullVersion == 1)
				{
					// The height is also set to 0 so the layout keeps no space for the panel.
					llAd.setVisibility(View.GONE);
					llAd.getLayoutParams().height = 0;
					if (miPremium != null)
						miPremium.setVisible(false);
				}
				else
				{
					llAd.setVisibility(View.VISIBLE);
					if (miPremium != null)
						miPremium.setVisible(true);
				}
			}
		};
		mainHandler.post(myRunnable);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d("onStart", "onStart");

		// The billing object is built once per activity instance, and its ownership callback
		// routes results to setVersion. onResume calls checkOwnership on it, which is safe because
		// onStart always precedes onResume.
		if (googleBilling == null)
		{
			googleBilling = new GoogleBilling(this, inAppSKUs, inAppSKU_current)
			{
				@Override
				public void onOwnershipChecked(int ownershipType, String order_id, List<String> purchases, String dumpedResponse)
				{
					setVersion(ownershipType, order_id, purchases, dumpedResponse);
				}
			};
		}
		SharedPreferences prefs = this.getApplicationContext()
				.getSharedPreferences("Splits", Context.MODE_PRIVATE);

		screenOrientation = prefs.getInt("ScreenOrientation", SCREEN_ORIENTATION_PORTRAIT);
		// Portrait is also the default branch, so an unknown stored value falls into it.
		switch (screenOrientation)
		{
			default:
			case SCREEN_ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case SCREEN_ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

	}


	@Override
	protected void attachBaseContext(Context baseContext)
	{
		// Runs before onCreate, so the stored language (or the device language) is in place before
		// any resource strings load. Utils.changeLang wraps the base context with it.
		SharedPreferences prefs = baseContext.getSharedPreferences("Splits", Context.MODE_PRIVATE);
		String newLang = prefs.getString("language_code", Locale.getDefault().getLanguage());
		languageCode = newLang;
		super.attachBaseContext(Utils.changeLang(baseContext, newLang));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// The microphone stops first, then a pending delayed start is cancelled so startTimer
		// cannot run after the screen leaves.
		releaseMicThread();
		if (handlerDelay != null)
		{
			if (runnableDelay != null)
			{
				try
				{
					handlerDelay.removeCallbacks(runnableDelay);
				}
				catch (Exception ne)
				{
				}
				runnableDelay = null;
			}
			// The handler exists from startDelay until stopTimer, so pausing during the delay or
			// during recording discards the current shot string here.
			clearList();
			handlerDelay = null;
		}
		magChanges.clear();

		if (sqlHelper != null)
		{
			// Closed here and reopened by instantiateSQL_Helper in onResume.
			sqlHelper.closeDatabase();
		}
		savePreferences();

	}

	// Writes only the saved flag, committed synchronously.
	public void savePreferencesShotStringSavedOnly()
	{
		SharedPreferences settings =
				this.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("IsSaved", isShotStringSaved);
		editor.commit();
	}
	// Persists every setting, the current selections and the filter, then hands a non-empty shot
	// string to SaveCurrentShotSequence or clears an empty one. Decimals are written with
	// Locale.US "%.2f", so 4.5 becomes "4.50" and onResume can parse it back on any device locale.
	public void savePreferences()
	{
		SharedPreferences settings =
				this.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		lastDate = new Date();
		strLastDate = DateFormat.format("yyyy-MM-dd", lastDate.getTime()).toString();
		editor.putString("lastDate", strLastDate);
		editor.putLong("trialDateStart", trialDateStart);

		editor.putFloat("delayTime4HitMiss", delayTime4HitMiss);

		editor.putInt("modeMainPanel", modeMainPanel);

		editor.putInt("stdDevPtr", stdDevPtr);
		editor.putInt("mvAvgPtr", mvAvgPtr);
		editor.putString("StartBeepDelay", String.format(Locale.US, "%.2f", startBeepDelay));
		editor.putString("StartBeepDelayRandomMax", String.format(Locale.US, "%.2f", startBeepDelayRandomMax));
		editor.putInt("BeepFrequency", beepFrequency);
		editor.putFloat("minimumShotThreshold", (float) minimumShotThreshold);
		// The scores are saved as the displayed text; onResume parses them back into integers.
		editor.putString("Hits", tvHits.getText().toString());
		editor.putString("Misses", tvMisses.getText().toString());
		editor.putBoolean("Scoring", includeScoring);
		editor.putBoolean("ScoringHold", includeScoringHold);

		if (stageMaster != null)
		{
			editor.putLong("StageID", stageMaster.getStageID());
			editor.putString("StageNM", stageMaster.getStageName());
			editor.putBoolean("StageChg", stageMaster.isChanged());
			editor.putString("StageDesc", stageMaster.getStageDescription());
			editor.putString("timerStyle", stageMaster.getStageTimerStyle());
			editor.putFloat("secondsPar", stageMaster.getStageParTime());
		}

		if (personMaster != null)
		{
			editor.putString("personMaster_Name", personMaster.getPersonName());
			editor.putLong("personMaster_ID", personMaster.getPersonID());
			editor.putBoolean("personMaster_isChanged", personMaster.isChanged());
		}

		if (gunMaster != null)
		{
			editor.putString("gunMaster_Name", gunMaster.getGunName());
			editor.putLong("gunMaster_ID", gunMaster.getGunID());
			editor.putBoolean("gunMaster_isChanged", gunMaster.isChanged());
		}

		// Hold keys are removed when there is no hold, so the contains checks in onResume do not
		// recreate stale holds.
		if (stageMasterHold != null)
		{
			editor.putString("StageNM_hold", stageMasterHold.getStageName());
			editor.putLong("StageID_hold", stageMasterHold.getStageID());
		}
		else
		{
			editor.remove("StageNM_hold");
			editor.remove("StageID_hold");
		}
		if (personMasterHold != null)
		{
			editor.putString("personMaster_Name_hold", personMasterHold.getPersonName());
			editor.putLong("personMaster_ID_hold", personMasterHold.getPersonID());
		}
		else
		{
			editor.remove("personMaster_Name_hold");
			editor.remove("personMaster_ID_hold");
		}
		if (gunMasterHold != null)
		{
			editor.putString("gunMaster_Name_hold", gunMasterHold.getGunName());
			editor.putLong("gunMaster_ID_hold", gunMasterHold.getGunID());
		}
		else
		{
			editor.remove("gunMaster_Name_hold");
			editor.remove("gunMaster_ID_hold");
		}

		editor.putString("order_id", order_id);
		editor.putString("order_sku", order_sku);

		editor.putString("language_code", languageCode);
		// The legacy Randomize flag is dropped once onResume has converted it into
		// StartBeepDelayRandomMax.
		if (settings.contains("Randomize"))
		{
			editor.remove("Randomize");
		}
		editor.putFloat("StartBeepDuration", startBeepDuration);
		editor.putBoolean("TableVisible", bTableVisible);
		editor.putBoolean("AdjustersVisible", bAdjustersVisible);
		editor.putBoolean("AdjusterTipsVisible", bAdjusterTipsVisible);
		if (ownershipType == 1)
		{
			editor.putBoolean("Paid", true);
		}
		else
		{
			editor.putBoolean("Paid", false);
		}

		editor.putInt("whatsNew", appVersionNumber);
		editor.putLong("millisBkup", millisBkup);

		editor.putInt("micMode", micMode);


		// Syncs the panel visibility with includeScoring before the save completes.
		showScoring();
		editor.putBoolean("IsSaved",  isShotStringSaved);

		editor.putBoolean("isVibratorChecked", isVibratorChecked);

		editor.putString("FilterParms_FromDate", filterParms.getFromDateString());
		editor.putString("FilterParms_ThruDate", filterParms.getThruDateString());
		editor.putString("FilterParms_WeaponName", filterParms.getWeapon_name());
		editor.putLong("FilterParms_WeaponID", filterParms.getWeapon_id());
		editor.putString("FilterParms_PersonName", filterParms.getPerson_name());
		editor.putLong("FilterParms_PersonID", filterParms.getPerson_id());
		editor.putInt("ScreenOrientation", screenOrientation);

		editor.commit();

		// Runs after the commit. A non-empty shot string is saved for the next resume; an empty
		// one goes through clearList, which also deletes the saved copy. Any exception here is
		// only logged, including one from a null sequence.
		try
		{
			if (shotSequence.getSoundBytes().size() > 0)
			{
				saveCurrentShotSequence();
			}
			else
			{
				clearList();
			}
		}
		catch (Exception ex)
		{
			Log.v(TAG, Arrays.toString(ex.getStackTrace()));
		}

	}

	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("onResume", "*** On Resume ***");

		 // Resets the counters used during the previous visit.
		 overrideCount = 0;
		repairCntDB = 0;

		// A sequence is created before anything else because the steps below, from
		// rebuildShotString to setSaveAndPlotButtons, dereference it.
		shotSequence = new ShotSequence(minimumShotThreshold);

		isOnResume   = true;
		setDate();

		timerState  = TimerState.notActive;
		SharedPreferences settings =
				this.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);


		if (!isIntentProcessing)
		{
			instantiateSQL_Helper();
		}

		/* The current stage is kept in the shared preferences rather than read
		 * from the database by its stageID. */

		String      tmpStr;
		long        tmpLong;

		// Stage fields are restored one at a time, and the timer style must be set before setStyle
		// reads it.
		stageMaster.clear();
		tmpLong = settings.getLong("StageID", 0);
		stageMaster.setStageID(tmpLong);
		tmpStr  = settings.getString("StageNM", getResources().getString(R.string.default_drill));
		stageMaster.setStageName(tmpStr);
		tmpStr = settings.getString("StageDesc", "");
		stageMaster.setStageDescription(tmpStr);
		boolean boolStageChg = settings.getBoolean("StageChg", false);
		stageMaster.setChanged(boolStageChg);
		tmpStr     = settings.getString("timerStyle", getResources().getStringArray(R.array.timingStyles)[0]);
		stageMaster.setStageTimerStyle(tmpStr);
		float tmpFloat = settings.getFloat("secondsPar", 0);
		stageMaster.setStageParTime(tmpFloat);
		tvDrill.setText(stageMaster.getStageName());
		setStyle();

		strLastDate = settings.getString("lastDate", "2012-01-01");

		// A missing value gives -1, which _calcTrialDays treats as the first run.
		trialDateStart = settings.getLong("trialDateStart", -1);
		_calcTrialDays();


		delayTime4HitMiss = settings.getFloat("delayTime4HitMiss", 0);
		modeMainPanel = settings.getInt("modeMainPanel", MODE_PANEL_ACTIVE);

		languageCode = settings.getString("language_code", Locale.getDefault().getLanguage());


		minimumShotThreshold = settings.getFloat("minimumShotThreshold", (float) minimumShotThreshold);

		micMode = settings.getInt("micMode", 1);
		micInput.setMicMode(micMode);

		// The stored value wins; 15 applies only when none is stored.
		stdDevPtr = 15;
		stdDevPtr = settings.getInt("stdDevPtr", 15);
		mvAvgPtr = settings.getInt("mvAvgPtr", 3);

		String stmp;

		// Commas are replaced with points before parsing, so a value stored as "5,00" still reads
		// as 5.0. With no stored value the delay is 5 seconds.
		if (settings.contains("StartBeepDelay"))
		{
			stmp = settings.getString("StartBeepDelay", "5.0");
			startBeepDelay = Double.parseDouble(stmp.replace(',', '.'));
		}
		else
		{ // default
			startBeepDelay = 5.0d;
		}

		// Older preferences held only a Randomize flag. When that flag is true it becomes 15
		// percent of the delay, so a 5.0 second delay gives a 0.75 second maximum.
		if (settings.contains("StartBeepDelayRandomMax"))
		{
			stmp = settings.getString("StartBeepDelayRandomMax", "0.0");
			startBeepDelayRandomMax = Double.parseDouble(stmp.replace(',', '.'));
		}
		else if (settings.contains("Randomize"))
		{
			startBeepDelayRandomMax = settings.getBoolean("Randomize", false) ? startBeepDelay * 0.15d : 0.0d;
		}
		else
		{ // default
			startBeepDelayRandomMax = 0.0d;
		}
		beepFrequency    = settings.getInt("BeepFrequency", PITCH_FREQUENCY_HIGH);
		startBeepDuration = settings.getFloat("StartBeepDuration", 0.25f);
		// Rebuilt now because the frequency and duration have just been loaded.
		initTones();
		bTableVisible    = settings.getBoolean("TableVisible", true);
		bAdjustersVisible    = settings.getBoolean("AdjustersVisible", true);
		bAdjusterTipsVisible = settings.getBoolean("AdjusterTipsVisible", true);
		showTable();
		isVibratorChecked = settings.getBoolean("isVibratorChecked", false);


		includeScoring = settings.getBoolean("Scoring", false);
		includeScoringHold = settings.getBoolean("ScoringHold", false);
		tvHits.setText(settings.getString("Hits", "0"));
		tvMisses.setText(settings.getString("Misses", "0"));

		showScoring();

		// The seek bar range is hits plus misses, so 7 hits and 3 misses give max 10 at progress
		// 7. If parsing fails, any count already parsed remains and the rest stay 0.
		int iHits = 0, iMisses = 0;
		try
		{
			iHits = Integer.parseInt(settings.getString("Hits", "0"));
			iMisses = Integer.parseInt(settings.getString("Misses", "0"));
		}
		catch (Exception ne)
		{
			if (iHits < 0) iHits = 0;
		}
		sbScore.setMax(iHits+iMisses);
		sbScore.setProgress(iHits);

		// Stored filter dates are parsed with FilterParms' own formatter; a missing or unreadable
		// value becomes now.
		String strDate = settings.getString("FilterParms_FromDate", null);
		if (strDate == null)
		{
			filterParms.setFromDate(new Date());
		}
		else
		{
			try
			{
				Date d = filterParms.getSf().parse(strDate);
				filterParms.setFromDate(d);
			}
			catch (Exception ne)
			{
				filterParms.setFromDate(new Date());
			}
		}
		strDate = settings.getString("FilterParms_ThruDate", null);
		if (strDate == null)
		{
			filterParms.setThruDate(new Date());
		}
		else
		{
			try
			{
				Date d = filterParms.getSf().parse(strDate);
				filterParms.setThruDate(d);
			}
			catch (Exception ne)
			{
				filterParms.setThruDate(new Date());
			}
		}
		// check date now vs strLastDate. If different, we are on a new day. Set thru to new date and from to one year earlier
		Calendar cal = Calendar.getInstance();
		// lastDate comes from the previous pause. On a different day the filter spans the year
		// ending now.
		if (!DateFormat.format("yyyy-MM-dd", cal.getTime()).toString().equals(strLastDate))
		{
			// we are on a new date. Adjust to ensure they see what they expect!
			filterParms.setThruDate(cal.getTime());
			cal.add(Calendar.YEAR, -1);
			filterParms.setFromDate(cal.getTime());
		}

		// A missing id is read as -1.
		filterParms.setWeapon_name(settings.getString("FilterParms_WeaponName", null));
		filterParms.setWeapon_id(settings.getLong("FilterParms_WeaponID", -1));
		filterParms.setPerson_name(settings.getString("FilterParms_PersonName", null));
		filterParms.setPerson_id(settings.getLong("FilterParms_PersonID", -1));


		personMaster.clear();
		tmpLong = settings.getLong("personMaster_ID", 0);
		personMaster.setPersonID(tmpLong);
		tmpStr     = settings.getString("personMaster_Name", getResources().getString(R.string.default_person));
		personMaster.setPersonName(tmpStr);
		boolean boolPersonChg = settings.getBoolean("personMaster_isChanged", false);
		personMaster.setChanged(boolPersonChg);
		tvPerson.setText(personMaster.getPersonName());

		gunMaster.clear();
		tmpLong = settings.getLong("gunMaster_ID", 0);
		gunMaster.setGunID(tmpLong);
		tmpStr     = settings.getString("gunMaster_Name", getResources().getString(R.string.default_weapon));
		gunMaster.setGunName(tmpStr);
		boolean boolGunChg = settings.getBoolean("gunMaster_isChanged", false);
		gunMaster.setChanged(boolGunChg);
		tvGun.setText(gunMaster.getGunName());

		// Defaults to true when no flag was saved. rebuildShotString then reloads any temporary
		// shot file and reapplies the flag.
		boolean isSaved = settings.getBoolean("IsSaved", true);
		isShotStringSaved = isSaved;
		rebuildShotString(isSaved);

		// In active mode, a start button not showing the start label means timing was interrupted,
		// so stopTimer(true) resets it without analysis. In history mode the button keeps its
		// cancel role.
		if (modeMainPanel == MODE_PANEL_ACTIVE)
		{
			btStartButton.setEnabled(true);
			if (!btStartButton.getText().toString().equals(getResources().getText(R.string.strStartTimer)))
			{
				stopTimer(true);
			}
		}
		else
		{
			btStartButton.setText(getString(R.string.btStart_Cancel));
		}

		setSaveAndPlotButtons();


		order_sku = settings.getString("order_sku", null);
		order_id = settings.getString("order_id", null);

		// The ownership recorded last session applies until checkOwnership reports back through
		// setVersion.
		Boolean hasPaid = settings.getBoolean("Paid", false);
		if (hasPaid)
		{
			ownershipType = 1;
		}
		else
		{
			ownershipType = 0;
		}


		googleBilling.checkOwnership();

		initVibrator();


		// Prompts at most four times across resumes; the answer arrives later in
		// onRequestPermissionsResult.
		if (!hasAudioPermission && audioPermissionAttemptCount < 4)
		{
			requestPermission4AudioRecord();
		}
		isOnResume = false;

		// Each resume counts toward the every-fifth-call Upgrade dialog.
		showProPurchase();

		// millisBkup defaults to now, so a first run sees 0 days. For example, 45 days since the
		// last reminder, with a database present, shows the backup warning. showBackup then stamps
		// the new time, which savePreferences stores.
		long millisCurrent = new Date().getTime();
		millisBkup = settings.getLong("millisBkup", millisCurrent);

		double fDiff = ((double)(millisCurrent - millisBkup) / 1000 / 60 / 60 / 24);
		if (fDiff >=30 && bApproved_Exists)
		{
			showBackup(WARN_WARN);
		}
		// Holds are rebuilt only when their keys exist, matching savePreferences, which removes
		// the keys when no hold is active. A missing name becomes "?".
		stageMasterHold = null;
		if (settings.contains("StageID_hold"))
		{
			stageMasterHold = new StageMaster(settings.getLong("StageID_hold", -1), settings.getString("StageNM_hold", "?"),null, false);
		}

		personMasterHold = null;
		if (settings.contains("personMaster_ID_hold"))
		{
			personMasterHold = new PersonMaster(settings.getLong("personMaster_ID_hold", -1), settings.getString("personMaster_Name_hold", "?"), false);
			personMasterHold.setChanged(false);
		}

		gunMasterHold = null;
		if (settings.contains("gunMaster_ID_hold"))
		{
			gunMasterHold = new GunMaster(settings.getLong("gunMaster_ID_hold", -1), settings.getString("gunMaster_Name_hold", "?"), false);
		}
	}



	// Asks only when RECORD_AUDIO is not granted, counting each request. If the permission is
	// already granted, the flag is set at once.
	public void requestPermission4AudioRecord()
	{
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED)
		{

			audioPermissionAttemptCount += 1;

			// The result is delivered to onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},  PERMISSION_REQUEST);
		}
		else
		{
			hasAudioPermission = true;
		}
	}


	boolean isDebuggable = false;
	// Builds the helper once on the database path and marks the database as present. It opens the
	// database on every call because onPause closes it.
	public void instantiateSQL_Helper()
	{
		if (sqlHelper == null)  // prevents needless multiple instantiation during start up and intent processing race condition.
		{
			Log.d("instantiateSQL", "*** Instantiating SQL from null ***");
			sqlHelper = new SQLhelper(this, fileApprovedDB.getAbsolutePath(), null, SQLhelper.DATABASE_VERSION);
			bApproved_Exists = true;
		}
		sqlHelper.openDatabase();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept static for _setPremiumView; the upgrade item starts visible until an ownership
		// result hides it.
		LiveFireActivity.mainMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.live_fire_menu, menu);

		miPremium = menu.findItem(R.id.ai_upgrade);
		miPremium.setVisible(true);


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// While the delay or the recording runs, every menu item is consumed without effect.
		if (timerState != TimerState.notActive)
		{ // don't allow actions while timer is active
			return true;
		}
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.ai_help:
				Help help = new Help(liveFireActivity);
				help.show();
				break;
			case R.id.ai_about:
				About about = new About(liveFireActivity);
				about.show();
				break;
			case R.id.ai_settings:
				DlgSettings ds = new DlgSettings(liveFireActivity);
				// The dialog gets a back reference to the activity through its df field.
				ds.df = liveFireActivity;
				ds.show();
				break;
			case R.id.ai_show_summary:
				DlgSummary dlgSummary = new DlgSummary(liveFireActivity);
				dlgSummary.show();
				break;
			case R.id.ai_clear:
				clearList();
				break;
			case R.id.ai_exit:
				exitApp();
				break;
			case R.id.ai_find_drill:
				DlgFindStageMaster dFSM = new DlgFindStageMaster(liveFireActivity);
				dFSM.show();
				break;
			case R.id.ai_find_person:
				DlgFindPerson dFP = new DlgFindPerson(liveFireActivity);
				dFP.show();
				break;
			case R.id.ai_find_gun:
				DlgFindGun dFG = new DlgFindGun(liveFireActivity);
				dFG.show();
				break;
			case R.id.ai_backup:
				// fileAccess is recreated if missing because onActivityResult forwards results to
				// it.
				if (fileAccess == null)
				{
					fileAccess = new FileAccess(this);
				}
				showBackup(WARN_BACKUP);

				break;
			case R.id.ai_restore:
				if (fileAccess == null)
				{
					fileAccess = new FileAccess(this);
				}
				showBackup(WARN_RESTORE);
				break;
			case R.id.ai_export:
				if (fileAccess == null)
				{
					fileAccess = new FileAccess(this);
				}
				showBackup(WARN_EXPORT);
				break;
			case R.id.ai_upgrade:
				upgradeApp();
				break;
			default:
				break;

			// Every home press counts, and the third one runs the database repair.
			case android.R.id.home:
				repairCntDB ++;
				if (repairCntDB == 3)
				{
					repairDB(this);
				}
		}
		return true;
	}

	
	// Whole days since install are counted by integer division, so 3.5 days gives 3. Without
	// package info, the install date is taken as now and the count is 0.
	private void setDate()
	{
		currDate = new Date();
		strCurrDate = DateFormat.format("yyyy-MM-dd", currDate.getTime()).toString();

		if (packageInfo != null)
		{
			long firstInstall = packageInfo.firstInstallTime;
			firstInstallDate = new Date();
			firstInstallDate.setTime(firstInstall);
			daysFromFirstInstall = (currDate.getTime() - firstInstallDate.getTime()) / 86400000L;
		} else {
			firstInstallDate = currDate;
			daysFromFirstInstall = 0L;
		}
	}

	
	// Needs the microphone input and permission; without them it returns silently and leaves
	// timerState unchanged. Otherwise it creates a new sequence with the current analysis
	// settings, marks the string unsaved, turns the status green and beeps when a duration is set.
	public void startTimer()
	{
		if (micInput == null || !hasAudioPermission)
		{
			return;
		}
		isShotStringSaved = false;
		timerState  = TimerState.active;
		btStartButton.setEnabled(true);

		// init shotSequence
		shotSequence = new ShotSequence(stdDevPtr, mvAvgPtr, minimumShotThreshold);
		shotSequence.setBeepDurationSeconds(startBeepDuration);

		tvStatus.setText(getResources().getText(R.string.strStatusBegin));
		tvStatus.setBackgroundColor(Color.GREEN);

		if (startBeepDuration > 0f)
		{ // "BEEP"
			try
			{
				ppTone.beep(true);
				// Any timing style other than the first in timingStyles starts the par countdown.
				// Only the first style can vibrate, and only when a vibrator exists and vibration
				// was chosen.
				if (!stageMaster.getStageTimerStyle().equals(getResources().getStringArray(R.array.timingStyles)[0]))
				{
					startPar();

				}
				else if (isVibratorAllowed)
				{
					if (isVibratorChecked)
					{
						vibrateNow((int) (startBeepDuration * 1000));
					}
				}

			}
			catch (Exception ex)
			{
				helpers.alert("Cannot beep at this time. Please email me.");
			}

		}
	}


	// API 26 and later use a one-shot VibrationEffect at default amplitude; older releases take
	// the milliseconds directly.
	private void vibrateNow(int milliseconds)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
		}
		else
		{
			vibrator.vibrate(milliseconds);
		}
	}


	private void enableScreen(boolean bState)
    {
	    Log.d("Enabling?", String.valueOf(bState));
    }

    // The sequence records the stage's par time as stored, but the countdown is clamped to at
    // least 1 second, so a 0.4 second par counts down 1 second. The countdown ticks every 250 ms,
    // and its finish calls stopPar.
    public void startPar()
	{
		shotSequence.setIsPar(true);
		shotSequence.setParSeconds(stageMaster.getStageParTime());

        if (stageMaster.getStageParTime() < 1)
        {
            stageMaster.setStageParTime(1);
        }
        try
        {
            countDownTimer = new CountDownTimer((long)(stageMaster.getStageParTime() * 1000), 250)
            {
                public void onTick(long millisUntilFinished)
                {
                    // Splits minutes from seconds and rounds the seconds to the nearest 0.05. For
                    // example, 75,320 ms left gives 1 minute and 15.32, rounded to 15.30, shown as
                    // "1:15.30".
                    long longMin = millisUntilFinished / 60000L;
                    float fltSec = Math.round(((millisUntilFinished - (longMin*60000L)) / 1000f)*20)/20f;
						if (longMin > 0)
                    {
                        tvStatus.setText(fMin.format(longMin) +":"+ fSec.format(fltSec));
                    }
                    else
                    {
                        tvStatus.setText(fSec.format(fltSec));
                    }

						// In the last two seconds the status turns yellow once. The cast relies on
						// the background being the plain color set by startTimer.
						if (longMin == 0 && fltSec <= 2)
                    {
                        if (((ColorDrawable) tvStatus.getBackground()).getColor() != Color.YELLOW)
                        {
                            tvStatus.setBackgroundColor(Color.YELLOW);
                            Log.d(TAG, "Yellow");
                        }
                    }
                }

                public void onFinish()
                {
                    tvStatus.setText("00");
                    stopPar();
                }
            }.start();
        }
        catch (Exception e)
        {
            Utils.toastIt(liveFireActivity, "Start interrupted. Please try again.");
            stopTimer(true);
        }
    }
	// Acts only while recording, so a par that expires after a manual stop does nothing. The end
	// beep sounds after the analysis has run.
	public void stopPar()
	{
		if (timerState == TimerState.active)
		{
			stopTimer();
			try
			{
				ppTone.beep(false);
			}
			catch (Exception ex)
			{
				helpers.alert("Cannot beep at this time. Please email me.");
			}

		}
	}


	// fSec pads to two integer and two decimal digits, so 5.3 shows as "05.30".
	NumberFormat fMin = new DecimalFormat("0");
	NumberFormat fSec = new DecimalFormat("00.00");

	// Clears the table, shows the stop label and schedules startTimer after the start delay,
	// staying in inWaitiState until then. A delay of 0 or less starts at once.
	public void startDelay()
	{
		handlerDelay = null;
		runnableDelay = null;
		timerState  = TimerState.inWaitiState;

		enableScreen(false);



		Log.d(TAG, "Start Delay");
		btStartButton.setText(getResources().getText(R.string.strStopTimer));
		clearTable();

		if (startBeepDelay > 0)
		{
			double dblFactor;
			// The offset is a random sign times 0, 0.25, 0.5, 0.75 or 1 of
			// startBeepDelayRandomMax. A 0–99 draw divided by 25 and rounded gives 0 for 13 draws,
			// 1 to 3 for 25 draws each, and 4 for 12. For example, delay 5, max 0.75, sign -1 and
			// step 0.5 give 5 − 0.375 = 4.625 s, or 4625 ms.
			if (startBeepDelayRandomMax > 0)
			{
				// random is positive or neg?

				dblFactor = Math.random() < 0.5 ? -1 : 1;
				// let's randomize this number
				double dbl = Math.floor((Math.random() * 100)) / 25;
				dbl = Math.round(dbl);
				dbl /= 4;
				// randomly returns 0, 0.25, 0.5, 0.75 or 1
				dblFactor = dbl * startBeepDelayRandomMax * dblFactor;
			}
			else
			{
				dblFactor = 0d;
			}


			// delay between the time the person presses the
			// button and the time that the beep goes off.
			startDelayMillis = (long) ((startBeepDelay + dblFactor) * 1000);
			tvStatus.setText(getResources().getText(R.string.strStatusDelay));
			tvStatus.setBackgroundColor(Color.YELLOW);
			tvStatus.setTextColor(Color.BLACK);
			try
			{

				runnableDelay = new Runnable()
				{
					@Override
					public void run()
					{
						startTimer();
					}
				};
				// Posted on the main looper so startTimer touches views on the UI thread.
				handlerDelay = new Handler (Looper.getMainLooper());
				handlerDelay.postDelayed(runnableDelay, startDelayMillis);
			}
			catch (Exception e)
			{
				Utils.toastIt(liveFireActivity, "Start interrupted. Please try again.");
				stopTimer(true);
			}
		}
		else
		{ // otherwise just start the timer
			startTimer();
		}

	}

	public void stopTimer()
	{
		stopTimer(false);
	}

	// Stops the microphone and cancels any pending start and par countdown. It then either
	// analyses the recording or, when reversed or still in the delay, only asks for a restart.
	// timerState is read before it is set to notActive at the end, so that order must stay.
	public void stopTimer(boolean isReversed)
	{
		releaseMicThread();	
		if (handlerDelay != null)
		{
			if (runnableDelay != null)
			{
				try
				{
					handlerDelay.removeCallbacks(runnableDelay);
				}
				catch (Exception ne)
				{
				}
				runnableDelay   = null;
			}
			handlerDelay    = null;
		}
		if (countDownTimer != null)
				{
				countDownTimer.cancel();
				countDownTimer = null;
		}
		
		isShotStringSaved = false;
		btStartButton.setText(getResources().getText(R.string.strStartTimer));
		btStartButton.setEnabled(true);

		enableScreen(true);
		if (isReversed || timerState == TimerState.inWaitiState )
		{
			setSaveAndPlotButtons();
			tvStatus.setText(R.string.restart_required);
		}
		else
		{
			performAnalysis();
			setSaveAndPlotButtons();
		}
		showProPurchase();
		timerState = TimerState.notActive;
		tvStatus.setBackgroundColor(Color.RED);
		tvStatus.setTextColor(Color.WHITE);

		scrollView.scrollTo(0, 0);
		scrollView.requestFocus();
		
	}

	// Locking keeps the current orientation; releasing lets the system choose again.
	void lockScreenOrientation(boolean bEnabled)
	{
		if (bEnabled)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	// Normal stop path, without reapplying stored magazine-change marks.
	synchronized public void performAnalysis()
	{
		performAnalysis(false);
	}
	// A null sequence is replaced and nothing else happens, and an empty one shows the no-shot
	// status. For a history recalculation, the stored magazine-change marks are reapplied after
	// the analysis and the splits recomputed so they take effect.
	synchronized public void performAnalysis(boolean isHistoryRecalc)
	{
		if (shotSequence == null)
		{
			shotSequence = new ShotSequence(minimumShotThreshold);
			return;
		}

		int shotsFired  = shotSequence.getSoundBytes().size();
		int shotsHits;

		if (shotsFired == 0)
		{
			tvStatus.setText(getString(R.string.strNoShot));
			return;
		}
		
		shotSequence.minimumShotThreshold = minimumShotThreshold;

		


		analyzeSoundTrack(shotSequence);
		if (isHistoryRecalc)
		{
			restoreMagChanges();
			shotSequence.calculateSplits();
		}

		double totalOfSplits = shotSequence.getTotalOfSplits();

		// With scoring shown, the typed hits are used. The fired count taken here is replaced by
		// the analysed shot count before it is used.
		if (llMiddle.getVisibility() == View.VISIBLE)
		{
			shotsHits   = Integer.parseInt(tvHits.getText().toString());
			shotsFired += Integer.parseInt(tvMisses.getText().toString());
		}
		else
		{
			shotsHits = 0;
		}
		clearTable();

		if (totalOfSplits <= 0.001d)
		{
			tvStatus.setText(getString(R.string.strNoShot));
		}
		else
		{
			String str = String.format(Locale.US, "%.2f", totalOfSplits);
			tvStatus.setText(str);

			showSplits(tblSplits, shotSequence);
			showSummary();

			// Hits are capped at the shots found and misses are the rest, so 8 shots with 10 hits
			// entered gives 8 hits and 0 misses.
			shotsFired = (int) shotSequence.getOverallShotCnt();
			if (shotsHits > shotsFired) shotsHits = shotsFired;
			int shotsMiss = shotsFired - shotsHits;


			sbScore.setMax(shotsFired);
			sbScore.setProgress(shotsHits);

			tvHits.setText(String.valueOf(shotsHits));
			tvMisses.setText(String.valueOf(shotsMiss));

			showScoredTime();
						
		}
			
		
	}

	// Elapsed seconds plus misses times the penalty. For example, 12.40 s with 2 misses at 5.00 s
	// gives "22.40".
	public void showScoredTime()
	{
		if (llMiddle.getVisibility() == View.VISIBLE && shotSequence.getTotalOfSplits() > 0.001d)
		{
			int shotsMiss = Integer.parseInt(tvMisses.getText().toString());
			double tmpSecs = shotSequence.getElapsedSeconds() + (shotsMiss * delayTime4HitMiss);
			String scoredTime = "";
			scoredTime += String.format(Locale.US, "%.2f", tmpSecs) + " ...  " + getResources().getString(R.string.hdHitMissPenalty);
			scoredTime += String.format(Locale.US, "%.2f", delayTime4HitMiss);
			tvScoredTime.setText(scoredTime);
		}
	}

	// Refreshes the summary fields from the current sequence and re-renders the style label.
	public void showSummary()
	{
		tvShotCount.setText(String.format(Locale.US, "%d", shotSequence.getOverallShotCnt()));
		tvOverallSplitAvg.setText(String.format(Locale.US, "%.2f", shotSequence.getOverallSplitAverage()));
		tv1stShot.setText(String.format(Locale.US, "%.2f", shotSequence.getFirstSplitSeconds()));
		tvSplitsAvg.setText(String.format(Locale.US, "%.2f", shotSequence.getOtherSplitAverage()));
		tvMagSplitsAvg.setText(String.format(Locale.US, "%.2f", shotSequence.getMagChgSplitAverage()));
		setStyle();
	}

	// The second timing style appends the par time as unpadded h:m:s, so 3725 seconds shows
	// "(1:2:5)". Fractional seconds are dropped and hours wrap at 24.
	public void setStyle()
	{
		String  stageTimerStyle = stageMaster.getStageTimerStyle();
		if (stageTimerStyle == null)
			stageTimerStyle = getResources().getStringArray(R.array.timingStyles)[0];
		if (stageTimerStyle.equals(getResources().getStringArray(R.array.timingStyles)[1]))
		{
				long parSeconds = (long) stageMaster.getStageParTime();
				long tmpHrs  = ((parSeconds / 3600) % 24);
				long tmpMin  = ((parSeconds / 60) % 60);
				long tmpSec  = (parSeconds % 60);
				stageTimerStyle += " (" + fMin.format(tmpHrs) + ":" + fMin.format(tmpMin) + ":" + fMin.format(tmpSec) + ")";

		}
		tvStyle.setText(stageTimerStyle);
	}

	// Must run after setContentView; nearly every other UI method uses the fields found here.
	private void linkViews()
    {
	    scrollView = (ScrollView)findViewById(R.id.MainScroll);
		btStartButton = (Button) findViewById(R.id.startButton);
		btStartButton.setTextColor(Color.YELLOW);
		tvTrialVersion = (TextView)findViewById(R.id.tvTrialVersion);

		btSave     = (Button) findViewById(R.id.btSave);
		// Animates textColor from 0 (fully transparent) to black over 500 ms, reversing forever,
		// so the label blinks until cancelled.
		btSaveAnimator = ObjectAnimator.ofInt(btSave, "textColor", 0, Color.BLACK);
		btSaveAnimator.setDuration(500);
		btSaveAnimator.setEvaluator(new ArgbEvaluator());
		btSaveAnimator.setRepeatCount(ValueAnimator.INFINITE);
		btSaveAnimator.setRepeatMode(ValueAnimator.REVERSE);

	    btPlot = (Button)findViewById(R.id.btPlot);


		tvDrill 	= (TextView)   findViewById(R.id.tvDrill);
		tvGun   	= (TextView)   findViewById(R.id.tvGun);
		tvPerson  	= (TextView)   findViewById(R.id.tvPerson);
		tvStatus	= (TextView)   findViewById(R.id.tvStatus);
		tblSplits	= (TableLayout) findViewById(R.id.tblSplits);

		tvShotCount = (TextView) findViewById(R.id.tvShotCount);
		tvOverallSplitAvg = (TextView) findViewById(R.id.tvOverallSplitAvg);
		tv1stShot   = (TextView) findViewById(R.id.tv1stShot);
		tvSplitsAvg = (TextView) findViewById(R.id.tvSplitsAvg);
		tvMagSplitsAvg = (TextView) findViewById(R.id.tvMagSplitsAvg);
		tvStyle     = (TextView) findViewById(R.id.tvStyle);


		tvHits = (TextView) findViewById(R.id.tvHits);
		tvMisses = (TextView) findViewById(R.id.tvMisses);
		tvScoredTime = (TextView) findViewById(R.id.tvScoredTime);

		sbScore = (SeekBar) findViewById(R.id.sbScore);

		llMiddle = (LinearLayout)findViewById(R.id.llMiddle);
		llScoredTime = (LinearLayout)findViewById(R.id.llScoredTime);
	    llAd = (LinearLayout)findViewById(R.id.llAd);
						
		llAd.setVisibility(View.VISIBLE);

		llXFer = (LinearLayout)findViewById(R.id.llXFer);
		tvXferWarn = (TextView)findViewById(R.id.tvXferWarn);
		tvXferTitle = (TextView)findViewById(R.id.tvXferTitle);
		tvXferDate = (TextView)findViewById(R.id.tvXferDate);

    }
	// Releases the previous player before replacing it.
	public void initTones()
	{
		if (ppTone != null)
		{
			ppTone.release();
		}
		ppTone = new PitchPlayer(this, beepFrequency,  startBeepDuration,0);
		ppToneLatency = ppTone.latency;

	}




	public boolean isVibratorAllowed = false;
	public boolean isVibratorChecked = false;

	// API 31 and later get the default vibrator from VibratorManager. Vibration is allowed only
	// when the hardware reports one; otherwise, or on any exception, both flags are cleared.
	@RequiresPermission(Manifest.permission.VIBRATE)
        public void initVibrator()
	{

        	try
		{
			isVibratorAllowed = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				VibratorManager vibratorManager = (VibratorManager)this.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
				vibrator = vibratorManager.getDefaultVibrator();
			}
			else
			{
				vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			}
			if (vibrator.hasVibrator())
			{
				isVibratorAllowed = true;
			}
			else
			{
				// Without a vibrator the stored choice is cleared.
				isVibratorChecked = false;
			}
        	}
        	catch (Exception ex)
		{
			isVibratorAllowed = false;
			isVibratorChecked = false;
        	}



	}

	private void initEventHandlers()
	{
		// In active mode, the button toggles between starting the delay and stopping, and refuses
		// when the permission is missing or the trial has run out. In history mode, it cancels: it
		// discards the loaded string and restores the parked selections.
		btStartButton.setOnClickListener(view -> {
			if (modeMainPanel == MODE_PANEL_ACTIVE)
			{
				if (micInput == null || !hasAudioPermission)
				{
					showAudioDenied();
					return;
				}
				if (_disableTrialPeriod())
				{
					alert(sTrialPeriod);
					return;
				}
				// The start or stop role is read from the button's own label.
				if (btStartButton.getText().toString().contentEquals(getResources().getText(R.string.strStartTimer)))
				{
					scrollView.requestFocus();
					scrollView.requestFocusFromTouch();

					setSaveAndPlotButtons();
					startDelay();
				}
				else
				{
					stopTimer();
				}
			}
			else
			{
				btStartButton.setText(getString(R.string.strStartTimer));
				clearList();
				modeMainPanel = MODE_PANEL_ACTIVE;
				restoreActiveParameters();
			}

		});

		btSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveShotSequence();
			}
		});

		
		// The plot opens only when setSS accepts the sequence.
		btPlot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DlgShotStringPlot dlg = new DlgShotStringPlot(liveFireActivity);
				if (dlg.setSS(shotSequence))
				{
					dlg.setMvAvgPtr(mvAvgPtr);
					dlg.setStdDevPtr(stdDevPtr);

					dlg.show();
				}
				else
				{
					alert(getString(R.string.plot_failed));
				}
			}
		});
		
		sbScore.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int hits = 0, misses = 0, total = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}

			@Override
			public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser)
			{
				hits = val;

				total = sbScore.getMax();
				misses = total - hits;
				// hits changed by dragging, so need to update display
				tvHits.setText(String.valueOf(hits));
				tvMisses.setText(String.valueOf(misses));

				showScoredTime();
			}
		});
		
		// Selection dialogs open only while the timer is idle.
		tvDrill.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (timerState == TimerState.notActive)
				{
					DlgFindStageMaster dFSM = new DlgFindStageMaster(liveFireActivity);
					dFSM.show();
				}
			}
		});
		
		tvPerson.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (timerState == TimerState.notActive)
				{
					DlgFindPerson dFP = new DlgFindPerson(liveFireActivity);
					dFP.show();
				}
			}
		});
		
		tvGun.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (timerState == TimerState.notActive)
				{
					DlgFindGun dFG = new DlgFindGun(liveFireActivity);
					dFG.show();
				}
			}
		});
	}
	
	private void saveShotSequence()
	{
		saveIt();
	}

	// When fixShotString asked to save first, the deferred history load runs now. Otherwise the
	// buttons refresh and a history session returns to active mode.
	public void saveFinished()
	{
		if (isSaveBeforeFix)
		{
			// now we can repair the shot string
			fixShotString(stageSummary4Fix,false);
		}
		else
		{
			setSaveAndPlotButtons();
			if (modeMainPanel == MODE_PANEL_HISTORY)
			{
				modeMainPanel = MODE_PANEL_ACTIVE;
				btStartButton.setText(getString(R.string.strStartTimer));
				clearList();
				restoreActiveParameters();
			}
		}
	}
	public Long getSessionTime()
	{
		return Utils.getCurrentTimeMilliseconds();
	}
	

	
	// Turns each frame into one root-mean-square level stamped with the current time. For a frame
	// {3, 4}, the squares sum to 25, divided by 2 that is 12.5, and the root is 3.54. A squared
	// short fits in an int (at most 2^30); an empty frame yields NaN.
	@Override
	public void processAudioFrame(short[] audioFrame)
	{
		// get rms.
		int frameLength     = audioFrame.length;

		double sumFrameSquares = 0;

		for (short sample : audioFrame)
		{
			sumFrameSquares    += sample * sample;
		}

		double rms       = Math.sqrt(sumFrameSquares / frameLength);

		long millis = System.currentTimeMillis();
		shotSequence.addShot(rms,millis,audioFrame);
	}
	
	
	// Pushes the current analysis settings into the sequence before analyzeByStdDev runs.
	public void analyzeSoundTrack(ShotSequence shotSequence)
	{
		shotSequence.setMovingAverageSpan(mvAvgPtr);
		shotSequence.setStdDevPtr(stdDevPtr);
		shotSequence.setBeepDurationSeconds(startBeepDuration);
		shotSequence.setbIncludeBeep(bIncludeBeep);
		shotSequence.analyzeByStdDev();
	}

	public void saveCurrentShotSequence()
	{
		// Saves the live sequence with the current stage next to the database file; onPause uses
		// this when shots exist.
		SaveCurrentShotSequence saveCurrentShotSequence = new SaveCurrentShotSequence(this, this.fileApprovedDB, shotSequence, stageMaster);
		saveCurrentShotSequence.save();
	}
	
	// Reads a CSV whose header line locates the columns by name after stripping quotes; every
	// later line becomes a SoundByte. A column is read only when its index is above 0, otherwise
	// the defaults 0, 0 ms and false remain. Seconds become milliseconds by rounding, so 1.25
	// becomes 1250. On any error the user is alerted and the bytes read so far stay in the
	// sequence.
	public void restoreCurrentShotSequence(String path)
	{
		BufferedReader br = null;
		String line;
		int lineIdx = 0;
		int colRawIdx = -99;
		int colSecIdx = -99;
		int colMagIdx = -99;
		
		try
		{
			shotSequence = new ShotSequence(minimumShotThreshold);
			br = new BufferedReader(new FileReader(path));
		     while ((line = br.readLine()) != null)
		     {
		    		String[] fields = line.split(",");
		    		if (lineIdx == 0)
		    		{
		    			// this is the header record. Set the column pointers
		    			// The column pointers are used in case the
		    			// sequence or order of the columns changes. It sticks with
		    			// names so that it is fully protected.
		    			for (int x = 0; x < fields.length; x++)
		    			{
		    				fields[x] = fields[x].replace("\"", "");
		    			}
		    			colRawIdx = Arrays.asList(fields).indexOf("Raw SPL");
		    			colSecIdx = Arrays.asList(fields).indexOf("Total Seconds");
		    			colMagIdx = Arrays.asList(fields).indexOf("Mag Chg");
		    		}
		    		else
		    		{
						double dblRaw      = 0d;
						long totalMillis     = 0L;
						boolean isMag      = false;
		    			
		    			if (colRawIdx > 0)
		    			{
		    				dblRaw = Double.parseDouble(fields[colRawIdx]);
		    			}
		    			if (colSecIdx > 0)
		    			{
							totalMillis = Math.round(Double.parseDouble(fields[colSecIdx]) * 1000);
		    			}
		    			if (colMagIdx > 0)
		    			{
		    				isMag = fields[colMagIdx].equals("true");
		    			}
						SoundByte soundByte = new SoundByte(dblRaw, totalMillis);
		    			soundByte.setIsMagChange(isMag);
		    			
		    			shotSequence.addShot(soundByte);			
					}
		    		
		    		lineIdx++;
		     }		
		}
		catch (Exception ex)
		{
			Utils.alert(getString(R.string.shot_file_load_issue), _context);
			ex.printStackTrace();
			return;
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}	
	}
	
	// Hits and misses count only when the scoring panel is visible. History mode saves even with
	// no shots, while an empty active sequence is refused.
	public void saveIt()
	{
		float hits = 0, misses = 0;
		if (llMiddle.getVisibility() == View.VISIBLE)
		{
			hits = Float.parseFloat(tvHits.getText().toString());
			misses = Float.parseFloat(tvMisses.getText().toString());
		}


		if (modeMainPanel == MODE_PANEL_HISTORY || shotSequence.getOverallShotCnt() > 0)
		{
			new SaveShotSequence(this,shotSequence,stageMaster,sqlHelper,hits, misses, gunMaster, personMaster, this.startBeepDuration, modeMainPanel, historyStatsID, historyFileName, historyKey).save();
		}
		else
		{
			Utils.alert("Nothing to save", this);
		}
	}
	
	// Row 0 is kept as the header. The summary fields reset to zero and the seek bar range to 0.
	public void clearTable()
	{
		if ((tblSplits.getChildCount() > 1))
		{
			// There are rows created
			tblSplits.removeViews(1, (tblSplits.getChildCount() - 1));
		}
	
		tvShotCount.setText(String.format(Locale.US, "%d", 0));
		tvOverallSplitAvg.setText(String.format(Locale.US, "%.2f", (float) 0));
		tv1stShot.setText(String.format(Locale.US, "%.2f", (float) 0));
		tvSplitsAvg.setText(String.format(Locale.US, "%.2f", (float) 0));
		tvMagSplitsAvg.setText(String.format(Locale.US, "%.2f", (float) 0));

		sbScore.setMax(0);
		tvHits.setText("0");
		tvMisses.setText("0");
		tvScoredTime.setText("");
	}

	// Returns at once when nothing has elapsed. Each byte with a positive split becomes a row of
	// counter, split, mag split and running total. The counter view's id is the byte index so its
	// click can reach the byte, and a magazine change puts its split in the mag column and appends
	// "mag" to the counter.
	private void showSplits(TableLayout table, ShotSequence shotSequence)
	{
		if (shotSequence.getElapsedSeconds() == 0f) return;
		double runningTotal =0d;
		double splitSeconds = 0d;
		int    shotCounter  = 0;
		
		// Only bytes with a positive split become rows, so the shot counter can differ from the
		// byte index.
		for  (int in = 0; in < shotSequence.getSoundBytesSize(); in++)
		   {
		       SoundByte sb = shotSequence.getSoundByte(in);
				if (sb.getSplitSeconds()> 0)
		   		{
						shotCounter++;
		   			splitSeconds= sb.getSplitSeconds();

		   			runningTotal += splitSeconds;
	
		   			// create a new table row and set its parameters
		   			TableRow tblRow = new TableRow(liveFireActivity);
		   			tblRow.setLayoutParams(new TableRow.LayoutParams(
		   		                        TableRow.LayoutParams.WRAP_CONTENT,
		   		                        TableRow.LayoutParams.FILL_PARENT));
		   			tblRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
		   			tblRow.setPadding(0, 0, 0, 1);
					
		   			// create the shot counter for the row
		   			TextView tvShotCounter = new TextView(liveFireActivity);
		   			tvShotCounter.setClickable(true);
		   			tvShotCounter.setOnClickListener(new OnClickListener(){
		   			        @Override
		   			        public void onClick(View buttonView) {
		   			            TextView tv = (TextView)buttonView;
		   			            TableRow row = (TableRow)tv.getParent();
		   			            
		   			            TextView tvSplit = null;
		   			            TextView tvMag = null;
		   			            
		   			            for (int idx = 0; idx < row.getChildCount(); idx++)
		   			            {
		   			            	View child = row.getChildAt(idx);
		   			            	if (child != null)
		   			            	{
		   			            		if (child.getTag() != null)
		   			            		{
		   			            			String tag  = child.getTag().toString();
			   			            		if (tag != null)
				   			            	{
				   			            		if (tag.equals("Split"))
				   			            		{
				   			            			tvSplit = (TextView)row.getChildAt(idx);
				   			            		}
				   			            		else if (tag.equals("Mag"))
				   			            		{
				   			            			tvMag = (TextView)row.getChildAt(idx);
				   			            		}
				   			            	}
		   			            		}
		   			            		
		   			            	}
		   			            }
		   			            // A tap toggles the mark and moves the split text between the
		   			            // Split and Mag columns, which are found by tag. It then
		   			            // recomputes the splits and refreshes the summary; the running
		   			            // totals in the table stay as built.
		   			            int id = tv.getId();
		   			            String txt = tv.getText().toString();
		   			            boolean isMag = txt.contains("mag");
		   			            if (isMag)
		   			            {
			   			            shotSequence.getSoundByte(id).setIsMagChange(false);
			   			            tv.setText(tv.getText().toString().replace("mag", ""));
		   			            }
		   			            else
		   			            {
		   			            	shotSequence.getSoundByte(id).setIsMagChange(true);
		   			            	tv.setText(tv.getText().toString() + "mag");
		   			            }
		   			            
		   			            String temp = tvSplit.getText().toString();
		   			            tvSplit.setText(tvMag.getText());
		   			            tvMag.setText(temp);
		   			            
		   			            LiveFireActivity.shotSequence.calculateSplits();
		   			            showSummary();
		   			        }
		   			    });
					tvShotCounter.setId(in);
		   			if (sb.isMagChange())
		   			{
		   				tvShotCounter.setText(Integer.toString(shotCounter) + "mag" );
		   			}
		   			else
		   			{
		   				tvShotCounter.setText(Integer.toString(shotCounter));
		   			}
		   			tvShotCounter.setGravity(Gravity.CENTER_HORIZONTAL);
		   			tvShotCounter.setTextColor(Color.parseColor("#000000"));
		   			tvShotCounter.setTextSize(20);
		   			tvShotCounter.setTypeface(null, Typeface.BOLD);
		   			tblRow.addView(tvShotCounter);
						
		   			// create the split for the row
		   			TextView tvSplit = new TextView(liveFireActivity);
		   			tvSplit.setGravity(Gravity.END);
		   			tvSplit.setTextColor(Color.parseColor("#000000"));
		   			tvSplit.setTextSize(20);
		   			tvSplit.setTypeface(null, Typeface.BOLD);
		   			tvSplit.setTag("Split");
		   			if (!sb.isMagChange())
		   			{
		   				tvSplit.setText(String.format(Locale.US, "%.2f", splitSeconds));
		   			}
		   			else
		   			{
		   				tvSplit.setText("");
		   			}
		   			tblRow.addView(tvSplit);
		   			
		   			// create mag change for the row
		   			TextView tvSplitMag = new TextView(liveFireActivity);
		   			tvSplitMag.setGravity(Gravity.END);
		   			tvSplitMag.setTextColor(Color.parseColor("#000000"));
		   			tvSplitMag.setTextSize(20);
		   			tvSplitMag.setTypeface(null, Typeface.BOLD);
		   			tvSplitMag.setTag("Mag");
		   			if (sb.isMagChange())
		   			{
		   				tvSplitMag.setText(String.format(Locale.US, "%.2f", splitSeconds));
		   			}
		   			else
		   			{
		   				tvSplitMag.setText("");
		   			}
		   			tblRow.addView(tvSplitMag);
		   			
		   			// create running total for the row
		   			TextView tvRunningTotal = new TextView(liveFireActivity);
		   			tvRunningTotal.setText(String.format(Locale.US, "%.2f", runningTotal));
		   			tvRunningTotal.setGravity(Gravity.END);
		   			tvRunningTotal.setTextColor(Color.parseColor("#000000"));
		   			tvRunningTotal.setTextSize(20);
		   			tvRunningTotal.setTypeface(null, Typeface.BOLD);
		   			tblRow.addView(tvRunningTotal);
		   			
		   			table.addView(tblRow);
		   			
		   		}
		   } // End of for loop
	}

	// The hit/miss panel and the scored-time line are shown or hidden together.
	public void showScoring()
	{
		if (includeScoring)
		{
			llMiddle.setVisibility(View.VISIBLE);
			llScoredTime.setVisibility(View.VISIBLE);
		}
		else
		{
			llMiddle.setVisibility(View.GONE);
			llScoredTime.setVisibility(View.GONE);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Closes the database and releases the tone player.
		super.onDestroy();
		failedPermissionCount = 0;
		if (sqlHelper != null)
		{
			sqlHelper.closeDatabase();
		}
        if (ppTone != null)
        {
            ppTone.release();
        }
	}
	
	public void exitApp()
	{
		finishAndRemoveTask();
	}
			
	private void releaseMicThread()
	{			
		if (micInput != null)
		{
			micInput.stop();			
		}
	}
	
	// Starts a fresh sequence, empties the table, resets the buttons and the status to 0.00, and
	// deletes the saved temporary copy.
	private void clearList()
	{
		shotSequence = new ShotSequence(minimumShotThreshold);
		clearTable();

		setSaveAndPlotButtons();
		tvStatus.setBackgroundColor(Color.RED);
	    tvStatus.setTextColor(Color.WHITE);
	    tvStatus.setText("0.00");
	    SaveCurrentShotSequence.delete(fileApprovedDB);
	}
	
	private void retainMagChanges()
	{
		// The list holds only the reloaded run's marks.
		magChanges.clear();
		// Records the index of every byte currently marked; marks on bytes 3 and 9 give [3, 9].
		if (shotSequence != null)
		{
			for (int idx = 0; idx < shotSequence.getSoundBytesSize(); idx++)
			{
				if (shotSequence.getSoundByte(idx).isMagChange())
				{
					magChanges.add(idx);
				}
			}
		}
		
	}
	
	// Reapplies the marks by index; an index past the end throws and is reported in an alert.
	private void restoreMagChanges()
	{
		try
		{
			for (Integer idx : magChanges)
			{
				shotSequence.getSoundByte(idx).setIsMagChange(true);
			}	
		}
		catch (Exception ex)
		{
			alert("Mag Change restore failed. Error: " + ex.getMessage());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				boolean allGranted = true;
				// Any denied entry makes the whole result a denial. A cancelled request has empty
				// arrays, which leave the flag unchanged, and only the first permission name is
				// checked.
				for (int i = 0; i < grantResults.length; i++)
				{
					if (grantResults[i] == PackageManager.PERMISSION_DENIED)
					{
						allGranted = false;
						break;
					}
				}
				if (permissions.length <= 0) break;
				if (allGranted)
				{
					// permission was granted; recording can be used.
					if (permissions[0].equals(Manifest.permission.RECORD_AUDIO))
					{
						hasAudioPermission = true;
					}
				}
				else
				{
					// permission denied; disable the
					// functionality that depends on this permission.
					if (permissions[0].equals(Manifest.permission.RECORD_AUDIO))
					{
						hasAudioPermission = false;
					}
				}
				break;
			}
			default:
			{
				helpers.alert("Other permission");
				break;
			}
		}
	}
	
	// Looks for tmpSplits.csv in the database's folder. Without that file, the sequence created in
	// onResume stays empty.
	private void rebuildShotString(boolean isSaved)
	{
		String path = fileApprovedDB.getParent() + "/tmpSplits.csv";
		File file = new File(path);
		if (file.exists())
		{
			rebuildShotString(path, true, isSaved);
		}
	}
	
	// Loads the file, applies the analysis settings and captures the magazine-change marks. It can
	// then analyse as a history recalculation, and it sets the saved flag last.
	private void rebuildShotString(String path, boolean performAnalysis, boolean isSaved)
	{
		try
		{
			restoreCurrentShotSequence(path);
		}
		catch (Exception e)
		{
			Log.v(TAG, e.getStackTrace().toString());
			shotSequence = new ShotSequence(minimumShotThreshold);
		}
		
		if (shotSequence.getSoundBytesSize() > 0)
		{
			shotSequence.setStdDevPtr(stdDevPtr);
			shotSequence.setMovingAverageSpan(mvAvgPtr);
			shotSequence.setBeepDurationSeconds(startBeepDuration);
			
			retainMagChanges();
		}
		else
		{ // nothing is loaded into shotSequence - clear the magChanges array
			magChanges.clear();
		}

		if (performAnalysis)
		{
			performAnalysis(true);
		}
		
		isShotStringSaved = isSaved;
		
	}

	
	public void showTable()
	{
		// The splits table is shown or hidden according to bTableVisible.
		if (!bTableVisible)
		{
			((LinearLayout) findViewById(R.id.tblSplits)).setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout) findViewById(R.id.tblSplits)).setVisibility(View.VISIBLE);
		}
	}
	
	// Codes 3 and 5 show the response in an alert, and 4 toasts it, without changing ownership.
	// Code 2 falls through as 1, and codes 1 and 0 update the ownership and order fields when they
	// differ. After the premium view refreshes, every code except -1, 3 and 4 reaches the default
	// branch, which writes Paid and assigns ownershipType.
	public void setVersion(int newOwnershipType, String order_id, List<String> purchases, String response)
	{
		Log.d("setVersion",String.format("%d %s %s", newOwnershipType, order_id, response));

		boolean isChanged = false;
		switch(newOwnershipType){
			case 3:
				alert(response);
				break;
			case 5:
				alert(response);
				break;
			case 4:
				toastIt(response);
				break;
			case 2:
				// approved purchase is handled as purchased
				newOwnershipType = 1;
			case 1:
				if (ownershipType != newOwnershipType)
				{
					isChanged = true;
					ownershipType = newOwnershipType;
					this.order_id = order_id;
					if (purchases != null && purchases.size() > 0)
					{
						order_sku = purchases.get(0);
					}
					else
					{
						order_sku = null;
					}
				}
				break;
			case 0:
				if (ownershipType != newOwnershipType)
				{
					isChanged = true;
					ownershipType = newOwnershipType;
					this.order_id = null;
					order_sku = null;
				}
				break;
			default:
		}

		// The order details are written immediately only when the ownership actually changed.
		if (isChanged)
		{
			SharedPreferences settings =
					this.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt("hasFullVersion", newOwnershipType);
			editor.putString("order_id", this.order_id);
			editor.putString("order_sku", order_sku);

			editor.commit();
		}
		_setPremiumView();


		switch (newOwnershipType)
		{
			case -1:
			{
				Log.d("Version unknown", response);
				break;
			}
			case 2:
			{
				Log.d("Already Owned", response);
				break;
			}
			case 3:
			{
				Log.d("Already DECLINED", response);
				break;
			}
			case 4:
			{
				Log.d("Already DECLINED", response);
				Utils.toastIt(this, response);
				break;
			}

			default:
			{
				SharedPreferences.Editor editor =
						this.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
				if (ownershipType == 1)
				{
					editor.putBoolean("Paid", true);
				}
				else
				{
					editor.putBoolean("Paid", false);
				}
				editor.putString("order_id", order_id);
				editor.putString("order_sku", order_sku);
				editor.commit();
				this.ownershipType = newOwnershipType;
				_setPremiumView();
				break;
			}
		}
	}
	
	// Records SDK and package details, the display size and the database path, noting whether the
	// file already exists.
	private void startUp()
	{
		detectSDK();
		screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

		
		fileApprovedDB = null;
		bApproved_Exists = false;
		String dbString = getDB_FileName();
			
		fileApprovedDB = new File(dbString);
		Log.d(TAG, fileApprovedDB.getName());
		
		if (fileApprovedDB.exists())
		{
			bApproved_Exists = true;
		}
		
	}	
	// splits.db inside the directory returned by Splits.getExternalFilePath.
	public String getDB_FileName()
	{
		return Splits.getExternalFilePath() + "/splits.db";		
	}

	
	@SuppressWarnings("unused")
	void detectSDK()
	{
	      
        sdkInternalFilePath  = getFilesDir();

	    sdkNumber    = Build.VERSION.SDK_INT;
	    sdkRelease   = Build.VERSION.RELEASE;
	    getPackageInfo();
	    if (packageInfo != null)
	    {
		appVersionName = packageInfo.versionName;
		getAppVersionNumber();
	    }
	    else
	    {
		appVersionName = "";
		appVersionNumber = 0;
	    }
	}

	// From API 28, the long version code is narrowed to int.
	void getAppVersionNumber()
	{
		try
		{
			if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P)
			{
				appVersionNumber = (int) packageInfo.getLongVersionCode();
			}
			else
			{
				appVersionNumber = packageInfo.versionCode;
			}
		}
		catch(Exception ex)
		{
			appVersionNumber = 0;
		}
	}
	
	// API 33 and later use the PackageInfoFlags overload. A failure leaves null, which detectSDK
	// and setDate handle.
	public void getPackageInfo()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.PackageInfoFlags.of(0));
			}
			else
			{
				packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			}
		}
		catch (Exception ex)
		{
			packageInfo = null;
		}
	}
	public void upgradeApp()
	{
		// Hands the purchase flow to the billing object created in onStart.
		googleBilling.makePurchase();
	}
	// Owned or personal builds skip the dialog entirely. Otherwise every call advances the
	// counter, and multiples of five show Upgrade.
	public void showProPurchase()
	{
		if ((getString(R.string.isPersonal).equals("Y")?1:ownershipType) != 1)
		{	
			if (showProButton % 5 == 0)
			{
				Upgrade up = new Upgrade(this);
				up.liveFireActivity = this;
				up.show();
			}
			showProButton++;
		}
	}
	
	// Only WARN_WARN stamps millisBkup, restarting the 30-day reminder.
	void showBackup(String warn)
	{
		CloudNote cloudNote = new CloudNote(this,warn);
		if (warn.equals(WARN_WARN))
		{
			millisBkup = new Date().getTime();
		}
		cloudNote.show();
	}
	
	void showAudioDenied()
	{
		CloudNote cloudNote = new CloudNote(this,WARN_AUDIO_DENIED);
		cloudNote.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData)
	{
		super.onActivityResult(requestCode, resultCode, intentData);
		// Every result goes to fileAccess, which onCreate created.
		fileAccess.processIntent(requestCode, resultCode, intentData);
	}	
		
	// Copies each parked selection back, marks it unchanged and clears the hold. A stage without a
	// timer style gets the first style. The scoring choice returns from its hold, and
	// historyFileName is cleared.
	public void restoreActiveParameters()
	{
		if (stageMasterHold != null)
		{
			stageMaster.clear();
			stageMaster.copy(stageMasterHold);
			stageMaster.setChanged(false);
			if (stageMaster.getStageTimerStyle() == null)
			{
				stageMaster.setStageTimerStyle(getResources().getStringArray(R.array.timingStyles)[0]);
			}
			tvDrill.setText(stageMaster.getStageName());
			setStyle();
			stageMasterHold = null;
		}
		if (personMasterHold != null)
		{
			personMaster.clear();
			personMaster.setPersonID(personMasterHold.getPersonID());
			personMaster.setPersonName(personMasterHold.getPersonName());
			personMaster.setChanged(false);
			tvPerson.setText(personMaster.getPersonName());
			personMasterHold = null;
		}
		
		if (gunMasterHold != null)
		{
			gunMaster.clear();
			gunMaster.setGunID(gunMasterHold.getGunID());
			gunMaster.setGunName(gunMasterHold.getGunName());
			gunMaster.setChanged(false);
			tvGun.setText(gunMaster.getGunName());
			gunMasterHold = null;		
		}
		includeScoring = includeScoringHold;
		showScoring();
		historyFileName = null;

	}
	StageSummary stageSummary4Fix;
	boolean isSaveBeforeFix = false;
	// With isSaveBeforeFix, the active string is saved first, and saveFinished, seeing the flag,
	// calls this again with false.
	public void fixShotString(StageSummary stageSummary, boolean isSaveBeforeFix)
	{
		this.isSaveBeforeFix = isSaveBeforeFix;
		stageSummary4Fix = stageSummary;
		if (isSaveBeforeFix)
		{
			saveShotSequence();
		}
		else
		{
			// The active stage is parked before loadStageMaster4Fix replaces it. If loading fails,
			// the user is alerted and nothing else changes.
			stageMasterHold = new StageMaster();
			stageMasterHold.copy(stageMaster);
			try
			{
				sqlHelper.loadStageMaster4Fix(stageMaster, stageSummary.getStageMasterFK(), stageSummary.getStageMasterName());
			}
			catch (Exception ex)
			{
				alert("Could not repair this historical shot string. The stage no longer exists.");
				return;
			}
			tvDrill.setText(stageMaster.getStageName());
			this.setStyle();

			modeMainPanel = MODE_PANEL_HISTORY;
			historyKey = stageSummary.getStringID();
			historyFileName = stageSummary.getShotStringFileName();
			historyStatsID  = stageSummary.getStageStatsID();
			String tmpStr= getString(R.string.btStart_Cancel) + "\n(" + historyKey + ")";
			btStartButton.setText(tmpStr);
			// Hold current person, gun and include scoring
			personMasterHold = new PersonMaster(personMaster.getPersonID(), personMaster.getPersonName(), false);

			// The person and gun are taken from the summary after the active ones are parked.
			personMaster.clear();
			personMaster.setPersonID(stageSummary.getPerson_id());
			personMaster.setPersonName(stageSummary.getPerson_name());
			personMaster.setChanged(false);
			tvPerson.setText(personMaster.getPersonName());

			gunMasterHold = new GunMaster(gunMaster.getGunID(), gunMaster.getGunName(), false);
			gunMaster.clear();
			gunMaster.setGunID(stageSummary.getWeapon_id());
			gunMaster.setGunName(stageSummary.getWeapon_name());
			gunMaster.setChanged(false);
			tvGun.setText(gunMaster.getGunName());


			// Scoring shows only when the summary has a positive maximum, with hits and misses
			// from its points.
			includeScoringHold = includeScoring;
			if (stageSummary.getMaxPoints() > 0)
			{
				includeScoring = true;
				int hits = (int) stageSummary.getPoints();
				int misses = (int) stageSummary.getMissedPoints();
				tvHits.setText(String.valueOf(hits));
				tvMisses.setText(String.valueOf(misses));
				sbScore.setMax((int) stageSummary.getMaxPoints());
				sbScore.setProgress(hits);
				showScoring();
			}
			else
			{
				includeScoring = false;
				showScoring();
			}

			tvStatus.setText(String.format(Locale.US, "%.2f", stageSummary.getTotalSeconds()));
			tvShotCount.setText(String.format(Locale.US, "%d", stageSummary.getTotalShotCount()));
			tvOverallSplitAvg.setText(String.format(Locale.US, "%.2f", stageSummary.getAvgSplits()));

			tv1stShot.setText(String.format(Locale.US, "%.2f", stageSummary.getFirstShotSeconds()));
			tvSplitsAvg.setText(String.format(Locale.US, "%.2f", stageSummary.getAvgSplits()));
			tvMagSplitsAvg.setText(String.format(Locale.US, "%.2f", stageSummary.getAvgMagChange()));
			// The stored shot file is tried first, then the path from
			// helpers.getShotStringFullPath. If neither exists, the user is alerted and an empty
			// sequence remains.
			if (historyFileName != null)
			{
				File file;
				file = new File(historyFileName);
				if (file.exists())
				{
					stageSummary.setShotStringFileName(historyFileName);
					rebuildShotString(historyFileName, true, false);
				}
				else
				{
					historyFileName = helpers.getShotStringFullPath(stageSummary.getStringID(), true); // file has been moved.
					file = new File(historyFileName);
					if (file.exists())
					{
						stageSummary.setShotStringFileName(historyFileName);
						rebuildShotString(historyFileName, true, false);
					}
					else
					{
						Utils.alert(getString(R.string.missing_audio_file_missing), _context);
						shotSequence = new ShotSequence(minimumShotThreshold);
					}
				}
			}
			else
			{
				shotSequence = new ShotSequence(minimumShotThreshold);
			}
			setSaveAndPlotButtons();
		}
	}
	AlertDialog.Builder bld;
	AlertDialog ad;
	// Runs on the UI thread so any thread may call it; bld and ad keep the last dialog.
	public void alert(final String message)
	{
			liveFireActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					bld = new AlertDialog.Builder(liveFireActivity);
					bld.setMessage(message);
					bld.setNeutralButton("OK",null);
					try
					{
						ad = bld.create();
						ad.show();
					}
					catch (Exception  e)
					{
						Log.e("DryFireAlert", e.getMessage());
					}
				}
			});
		
	}
	// Long toast on the calling thread.
	public void toastIt(String txt)
	{		
			Toast.makeText(this, txt, Toast.LENGTH_LONG).show();		
	}
	
	
	
	// Starts a fresh task for the launch activity, then ends the process; the exit must come after
	// startActivity.
	public static void triggerRebirth(Context context)
	{
		PackageManager packageManager = context.getPackageManager();		
		Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());		
		ComponentName componentName = intent.getComponent();
		Intent mainIntent = Intent.makeRestartActivityTask(componentName);
		context.startActivity(mainIntent);

		Runtime.getRuntime().exit(0);		
	}
	
	// The repair runs on a background thread and alerts when done. The press counter resets at
	// once.
	void repairDB(final LiveFireActivity liveFireActivity)
	{
		final Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				sqlHelper.repairDB(liveFireActivity, sqlHelper.dbSQL);
				liveFireActivity.alert("Database Tables Sync'd");
			}
		});
		t.start();
		repairCntDB = 0;
	}

	// Reset to 0 in onCreate and onResume.
	public int overrideCount;



// With shots present, the save state decides the buttons: an unsaved string enables them and
// blinks save in rose, a saved one greys them out. With no shots, both are disabled and grey.
public void setSaveAndPlotButtons()
	{
		if (shotSequence.getSoundBytesSize() > 0)
		{
			if (isShotStringSaved)
			{
				btSave.setEnabled(false);
				btSave.setBackgroundColor(ContextCompat.getColor(_context, R.color.SAVE_BUTTON_GRAY));
				btSaveAnimator.cancel();
				btPlot.setEnabled(false);
				btPlot.setTextColor(Color.GRAY);
			}
			else
			{
				btSave.setEnabled(true);
				btSave.setBackgroundColor(ContextCompat.getColor(_context, R.color.SAVE_BUTTON_ROSE));
				btSaveAnimator.start();
				btPlot.setEnabled(true);
				btPlot.setTextColor(Color.BLACK);

			}
		}
		else
		{
			btSave.setEnabled(false);
			btSave.setBackgroundColor(ContextCompat.getColor(_context, R.color.SAVE_BUTTON_GRAY));
			btSaveAnimator.cancel();
			btPlot.setEnabled(false);
			btPlot.setTextColor(Color.GRAY);
		}
	}


}
