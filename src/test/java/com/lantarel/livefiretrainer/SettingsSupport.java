/*
 * Opens the settings dialog from the options menu, fills its fields, presses its buttons and reads
 * text back, and gives access to the "Splits" preferences that the tests seed and check. Helpers
 * that click idle the main looper afterwards, so anything a click posts has run before the test
 * asserts. saveExpectingRestart installs a SecurityManager for a single click, so that an exit
 * becomes a catchable exception, and then puts the previous manager back.
 */
package com.lantarel.livefiretrainer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.core.text.HtmlCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

/** Steps shared by the Settings* tests. */
final class SettingsSupport
{
	/**
	 * Milliseconds in one day, used to place stored timestamps relative to now.
	 */
	static final long DAY = 86400000L;

	private SettingsSupport()
	{
	}

	/**
	 * Pausing and then resuming, and then draining the looper, lets the resume handlers finish
	 * before the caller asserts.
	 */
	static void cycle(ActivityController<LiveFireActivity> c)
	{
		c.pause().resume();
		TestSupport.idle();
	}

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("Splits", Context.MODE_PRIVATE);
	}

	static Dialog settings(LiveFireActivity a)
	{
		// latestDialog returns the most recently shown dialog, so this yields the settings dialog
		// only if nothing else was shown after the menu click.
		TestSupport.menu(a, R.id.ai_settings);
		return TestSupport.latestDialog();
	}

	static void type(Dialog d, int id, String s)
	{
		((EditText) d.findViewById(id)).setText(s);
	}

	static void check(Dialog d, int id, boolean on)
	{
		((CompoundButton) d.findViewById(id)).setChecked(on);
	}

	static void click(Dialog d, int id)
	{
		d.findViewById(id).performClick();
		TestSupport.idle();
	}

	static String raw(Context c, int id)
	{
		// Raw resources hold HTML; legacy-mode rendering followed by toString gives the plain text
		// a TextView shows.
		return HtmlCompat.fromHtml(Utils.readRawTextFile(c, id), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
	}

	static String text(Dialog d, int id)
	{
		return TestSupport.text(d.findViewById(id));
	}

	/** Clicks Save, which must restart the app; its Runtime.exit is refused so the test JVM lives. */
	static void saveExpectingRestart(Dialog d)
	{
		// Kept so the finally block can restore it and later tests run without the exit guard.
		SecurityManager prev = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			// Both permission checks allow everything, so that only exit is refused; without these
			// overrides the installed manager would deny ordinary work of the test run.
			@Override
			public void checkPermission(Permission p)
			{
			}

			@Override
			public void checkPermission(Permission p, Object o)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// The "exit" prefix lets the catch block tell this refusal from any other
				// SecurityException.
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			d.findViewById(R.id.btSettingsSave).performClick();
			// Reached only when the click returned without calling exit; fail throws an
			// AssertionError, which the catch below does not intercept.
			fail("no restart");
		}
		catch (SecurityException e)
		{
			assertTrue(e.getMessage().startsWith("exit"));
		}
		finally
		{
			System.setSecurityManager(prev);
		}
	}
}
