/*
 * Robolectric tests of the settings dialog. Saved values must reach the activity's fields and
 * views at once and again after a pause and resume; Cancel must leave the defaults; invalid delays
 * or penalties must be refused with a message; an orientation or language change must restart the
 * app; and the adjuster and tips boxes must control views of the shot-string plot dialog. Each
 * test launches with audio granted, opens the dialog through the menu, edits it with the
 * SettingsSupport helpers and then checks activity fields and views.
 */
package com.lantarel.livefiretrainer;

import static com.lantarel.livefiretrainer.SettingsSupport.check;
import static com.lantarel.livefiretrainer.SettingsSupport.click;
import static com.lantarel.livefiretrainer.TestSupport.launch;
import static com.lantarel.livefiretrainer.TestSupport.message;
import static com.lantarel.livefiretrainer.SettingsSupport.prefs;
import static com.lantarel.livefiretrainer.SettingsSupport.settings;
import static com.lantarel.livefiretrainer.SettingsSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.VibratorManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * A spinner posts its item-selected callback, so the looper is idled to let the dialog see the
	 * new position.
	 */
	private static void select(Dialog d, int id, int position)
	{
		((Spinner) d.findViewById(id)).setSelection(position);
		TestSupport.idle();
	}

	@Test
	public void settingsSaveAppliesAtOnceAndAfterResume()
	{
		ActivityController<LiveFireActivity> c = launch(true);
		LiveFireActivity a = c.get();
		Dialog d = settings(a);
		type(d, R.id.etStartDelay, "3.00");
		type(d, R.id.etRandomFactor, "1.50");
		click(d, R.id.rbStartBeepLong);
		// The assertions below expect spinner position 2 to give a beep frequency of 900.
		select(d, R.id.spnFrequency, 2);
		check(d, R.id.cbIncludeScoring, true);
		type(d, R.id.etHitMissPenalty, "2.5");
		check(d, R.id.cbVibrate, true);
		check(d, R.id.cbTableVisible, false);
		check(d, R.id.cbAdjustersVisible, false);
		check(d, R.id.cbAdjusterTips, false);
		// Position 3 is expected to give the VOICE_RECOGNITION audio source on the microphone
		// input.
		select(d, R.id.spnMicMode, 3);
		click(d, R.id.btSettingsSave);
		assertFalse(d.isShowing());
		// The first pass checks the values right after Save, the second after a pause and resume,
		// so resuming must not bring back older values.
		for (int i = 0; i < 2; i++)
		{
			assertEquals(3.0, a.startBeepDelay, 0);
			assertEquals(1.5, a.startBeepDelayRandomMax, 0);
			assertEquals(0.75f, a.startBeepDuration, 0);
			assertEquals(900, a.beepFrequency);
			// Turning scoring on must make the middle layout visible.
			assertEquals(View.VISIBLE, a.llMiddle.getVisibility());
			assertEquals(2.5f, a.delayTime4HitMiss, 0);
			assertTrue(a.isVibratorChecked);
			assertEquals(View.GONE, a.findViewById(R.id.tblSplits).getVisibility());
			assertFalse(a.bAdjustersVisible || a.bAdjusterTipsVisible);
			assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, a.micInput.getAudioSource());
			SettingsSupport.cycle(c);
		}
		// On reopening, the long-beep button is still checked, so the dialog shows the saved
		// choice.
		d = settings(a);
		assertTrue(((RadioButton) d.findViewById(R.id.rbStartBeepLong)).isChecked());
		// With both delays at zero the start click acts at once; the shadow vibrator then reports
		// 750 ms, which matches the 0.75 s long beep.
		type(d, R.id.etStartDelay, "0");
		type(d, R.id.etRandomFactor, "0");
		click(d, R.id.btSettingsSave);
		a.btStartButton.performClick();
		assertEquals(750, shadowOf(a.getSystemService(VibratorManager.class).getDefaultVibrator()).getMilliseconds());
	}

	@Test
	public void settingsOrientationOrLanguageChangeRestartsApp()
	{
		// The default locale is saved and restored in finally, because a language change during
		// the test may alter the JVM default.
		Locale locale = Locale.getDefault();
		try
		{
			LiveFireActivity a = launch(true).get();
			Dialog d = settings(a);
			select(d, R.id.spnOrientation, 1);
			// Changing orientation makes Save exit; the restart intent must name LiveFireActivity
			// and carry FLAG_ACTIVITY_CLEAR_TASK so that the old task is replaced.
			SettingsSupport.saveExpectingRestart(d);
			assertEquals(1, prefs().getInt("ScreenOrientation", 0));
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(LiveFireActivity.class.getName(), i.getComponent().getClassName());
			assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

			// With "fr" stored, saving the dialog without edits must store "en" and still start
			// the activity again.
			prefs().edit().putString("language_code", "fr").commit();
			a = launch(true).get();
			SettingsSupport.saveExpectingRestart(settings(a));
			assertEquals("en", prefs().getString("language_code", null));
			assertNotNull(shadowOf(a).getNextStartedActivity());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void settingsCancelChangesNothing()
	{
		LiveFireActivity a = launch(true).get();
		Dialog d = settings(a);
		type(d, R.id.etStartDelay, "9");
		type(d, R.id.etRandomFactor, "1");
		click(d, R.id.rbStartBeepEigth);
		check(d, R.id.cbIncludeScoring, true);
		type(d, R.id.etHitMissPenalty, "3");
		check(d, R.id.cbVibrate, true);
		check(d, R.id.cbTableVisible, false);
		check(d, R.id.cbAdjustersVisible, false);
		check(d, R.id.cbAdjusterTips, false);
		select(d, R.id.spnMicMode, 3);
		click(d, R.id.btSettingsCancel);
		assertFalse(d.isShowing());
		// The defaults must survive Cancel: a 5 s delay, no random part, a 0.25 s beep, scoring
		// hidden, no penalty, no vibration, the table and adjusters shown, and mic mode 1.
		assertEquals(5.0, a.startBeepDelay, 0);
		assertEquals(0.0, a.startBeepDelayRandomMax, 0);
		assertEquals(0.25f, a.startBeepDuration, 0);
		assertEquals(View.GONE, a.llMiddle.getVisibility());
		assertEquals(0f, a.delayTime4HitMiss, 0);
		assertFalse(a.isVibratorChecked);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tblSplits).getVisibility());
		assertTrue(a.bAdjustersVisible && a.bAdjusterTipsVisible);
		assertEquals(1, a.micMode);
		assertEquals("en", a.languageCode);
	}

	@Test
	public void settingsSaveChecksDelaysAndPenalty()
	{
		LiveFireActivity a = launch(true).get();
		Dialog d = settings(a);
		// A comma decimal is accepted. With a 2.00 s delay a random factor of 1.01 is refused with
		// the random_max_factor message and nothing is stored, not even the valid delay; 1.00
		// passes below.
		type(d, R.id.etStartDelay, "2,00");
		type(d, R.id.etRandomFactor, "1.01");
		click(d, R.id.btSettingsSave);
		assertEquals(a.getString(R.string.random_max_factor), message());
		assertEquals(5.0, a.startBeepDelay, 0);
		assertEquals(0.0, a.startBeepDelayRandomMax, 0);

		d = settings(a);
		type(d, R.id.etStartDelay, "2,00");
		type(d, R.id.etRandomFactor, "1,00");
		// A negative penalty is refused, but the delays from the same save are already applied
		// (2.0 and 1.0) while the penalty stays 0, so fields are checked and applied one by one.
		type(d, R.id.etHitMissPenalty, "-1");
		click(d, R.id.btSettingsSave);
		assertEquals(a.getString(R.string.hit_miss_penalty), message());
		assertEquals(2.0, a.startBeepDelay, 0);
		assertEquals(1.0, a.startBeepDelayRandomMax, 0);
		assertEquals(0f, a.delayTime4HitMiss, 0);

		d = settings(a);
		// The delay typed as "2,00" is shown back with a dot and two decimals.
		assertEquals("2.00", SettingsSupport.text(d, R.id.etStartDelay));
		// An unparsable delay and an empty random factor become 0 and do not block Save; "1,5"
		// parses as 1.5.
		type(d, R.id.etStartDelay, "x");
		type(d, R.id.etRandomFactor, "");
		type(d, R.id.etHitMissPenalty, "1,5");
		click(d, R.id.btSettingsSave);
		assertEquals(0.0, a.startBeepDelay, 0);
		assertEquals(0.0, a.startBeepDelayRandomMax, 0);
		assertEquals(1.5f, a.delayTime4HitMiss, 0);
	}

	@Test
	public void settingsAdjustersAndTipsShowInShotStringPlot() throws Exception
	{
		// The header names the columns. There are 100 rows spaced 20 ms apart, at level 3000 where
		// i % 25 == 10 (rows 10, 35, 60 and 85) and 20 elsewhere.
		StringBuilder csv = new StringBuilder("\"Shot Seq\",\"Total Seconds\",\"Mag Chg\",\"Raw SPL\"\n");
		for (int i = 0; i < 100; i++)
			csv.append(i).append(',').append(i * 20 / 1000.0).append(",false,").append(i % 25 == 10 ? 3000 : 20).append('\n');
		Files.write(new File(Splits.getExternalFilePath(), "tmpSplits.csv").toPath(), csv.toString().getBytes());
		// The file is tmpSplits.csv and IsSaved is false, so the activity picks it up at start as
		// an unsaved run and Plot has data to show.
		prefs().edit().putBoolean("IsSaved", false).commit();
		LiveFireActivity a = launch(true).get();
		for (int i = 0; i < 2; i++)
		{
			Dialog d = settings(a);
			// Pass 0 turns adjusters off and tips on, pass 1 the reverse, so each view is shown to
			// follow its own box only.
			check(d, R.id.cbAdjustersVisible, i == 1);
			check(d, R.id.cbAdjusterTips, i == 0);
			click(d, R.id.btSettingsSave);
			a.findViewById(R.id.btPlot).performClick();
			TestSupport.idle();
			d = TestSupport.latestDialog();
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, d.findViewById(R.id.llMicAdjust).getVisibility());
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, d.findViewById(R.id.tvHowTo).getVisibility());
			// Dismissed so that in the next pass latestDialog returns the new settings dialog.
			d.dismiss();
		}
	}
}
