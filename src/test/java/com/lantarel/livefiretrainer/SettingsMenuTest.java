/*
 * Drives the help, about and exit menu items and the toolbar up button of a launched activity. It
 * checks dialog texts against raw resources, the intents that the about buttons start, that exit
 * finishes the activity, and that three up clicks repair the database. That repair gives orphan
 * foreign keys in stage_stats placeholder names in the master tables.
 */
package com.lantarel.livefiretrainer;

import static com.lantarel.livefiretrainer.TestSupport.launch;
import static com.lantarel.livefiretrainer.TestSupport.message;
import static com.lantarel.livefiretrainer.SettingsSupport.raw;
import static com.lantarel.livefiretrainer.SettingsSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.lantarel.livefiretrainer.util.GoogleBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest
{
	@Test
	public void helpShowsTheThreeHelpTexts()
	{
		LiveFireActivity a = launch(true).get();
		TestSupport.menu(a, R.id.ai_help);
		Dialog d = TestSupport.latestDialog();
		// Each help section must equal its raw resource exactly. The last check stops the test
		// from passing when both sides are empty.
		assertEquals(raw(a, R.raw.help_fields), text(d, R.id.help_fields));
		assertEquals(raw(a, R.raw.help_menu), text(d, R.id.help_menu));
		assertEquals(raw(a, R.raw.whats_new), text(d, R.id.help_whats_new));
		assertFalse(raw(a, R.raw.help_fields).isEmpty());
	}

	@Test
	public void aboutShowsVersionTextsAndStartsIntents()
	{
		LiveFireActivity a = launch(true).get();
		TestSupport.menu(a, R.id.ai_about);
		Dialog d = TestSupport.latestDialog();
		String info = text(d, R.id.about_info);
		// On a fresh launch the about text begins with the version, contains the about resource
		// and ends with the trial notice showing 30 days.
		assertTrue(info.startsWith("Version 1.0"));
		assertTrue(info.contains(raw(a, R.raw.about).trim()));
		assertTrue(info.endsWith(a.getString(R.string.trial_notification).replace("[xx]", "30")));
		assertEquals(raw(a, R.raw.about_legal), text(d, R.id.about_legal));

		// The email button starts a chooser that wraps an ACTION_SEND intent, and the test checks
		// its single recipient.
		d.findViewById(R.id.btEMAIL).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@rangeworks.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// urls and buttons are parallel arrays. The rate button's link is built from the app's own
		// package name.
		String[] urls = {"market://details?id=" + a.getPackageName(), "https://www.facebook.com/rangeworks", "https://www.rangeworks.example"};
		int[] buttons = {R.id.btRateThis, R.id.btFaceBook, R.id.btPrivacyPolicy};
		for (int k = 0; k < 3; k++)
		{
			d.findViewById(buttons[k]).performClick();
			i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(urls[k], i.getDataString());
		}

		// Once paid, the about text must no longer contain the trial period text.
		a.setVersion(GoogleBilling.OWNERSHIP_PAID, "GPA.1", null, null);
		TestSupport.menu(a, R.id.ai_about);
		assertFalse(text(TestSupport.latestDialog(), R.id.about_info).contains(a.sTrialPeriod));
	}

	@Test
	public void exitEndsTheTask()
	{
		LiveFireActivity a = launch(true).get();
		TestSupport.menu(a, R.id.ai_exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeThreeTimesRepairsDatabase() throws Exception
	{
		LiveFireActivity a = launch(true).get();
		// The inserted row points at ids 7, 8 and 9 in the stage, person and gun master tables.
		// After repair, each of those ids is expected to carry an "Unknown ID=n" name.
		SQLiteDatabase db = a.sqlHelper.getDbSQL();
		ContentValues cv = new ContentValues();
		cv.put("dtShot", "2026-01-01");
		for (String col : new String[]{"total_shots", "total_seconds", "first_shot_seconds", "mag_changes", "mag_change_seconds", "split_count", "split_seconds", "score_shots", "score_hits"})
			cv.put(col, 0);
		cv.put("fk_stage_master", 7);
		cv.put("fk_person_master", 8);
		cv.put("fk_gun_master", 9);
		db.insert("stage_stats", null, cv);
		ImageButton up = upButton(a.getWindow().getDecorView());
		assertEquals(View.VISIBLE, up.getVisibility());
		for (int k = 0; k < 3; k++)
			up.performClick();
		// The sync finishes asynchronously, so the loop polls up to 250 times at 20 ms each, about
		// 5 seconds. It idles the main looper each round so the completion message can post, and
		// stops early once that message appears.
		for (int k = 0; k < 250 && !"Database Tables Sync'd".equals(message()); k++)
		{
			Thread.sleep(20);
			TestSupport.idle();
		}
		assertEquals("Database Tables Sync'd", message());
		assertEquals("Unknown ID=7", name(db, "select stage_name from stage_master where _ID = ?", 7));
		assertEquals("Unknown ID=8", name(db, "select person_name from person_master where _ID = ?", 8));
		assertEquals("Unknown ID=9", name(db, "select gun_name from gun_master where _ID = ?", 9));
	}

	/**
	 * Depth-first search that returns the first ImageButton whose parent is a Toolbar, in child
	 * order, or null if there is none.
	 */
	private static ImageButton upButton(View v)
	{
		if (v instanceof ImageButton && v.getParent() instanceof Toolbar)
			return (ImageButton) v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
		{
			ImageButton b = upButton(((ViewGroup) v).getChildAt(k));
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row; the cursor
	 * is closed on either path.
	 */
	private static String name(SQLiteDatabase db, String sql, int id)
	{
		try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(id)}))
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
