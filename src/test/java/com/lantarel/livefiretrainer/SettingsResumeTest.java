/*
 * Robolectric tests of how LiveFireActivity behaves across pause and resume: a refused microphone
 * permission that is granted later, and the backup reminder shown when the stored backup time is
 * 30 days old. Each test launches through TestSupport.launch and drives buttons and dialogs.
 * SettingsSupport.cycle pauses and resumes the activity and idles the main looper, so work posted
 * by onResume has run before the assertions.
 */
package com.lantarel.livefiretrainer;

import static com.lantarel.livefiretrainer.SettingsSupport.DAY;
import static com.lantarel.livefiretrainer.SettingsSupport.cycle;
import static com.lantarel.livefiretrainer.TestSupport.launch;
import static com.lantarel.livefiretrainer.SettingsSupport.prefs;
import static com.lantarel.livefiretrainer.SettingsSupport.raw;
import static com.lantarel.livefiretrainer.SettingsSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsResumeTest
{
	/**
	 * The permission set the activity is expected to request; it is also passed back as the
	 * permissions argument when results are delivered by hand.
	 */
	private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

	@Test
	public void audioRefusedShowsNoteAndNoRunStarts()
	{
		// launch(false) does not grant RECORD_AUDIO, so the activity must make a runtime request
		// during setup, which the shadow records for the assertions below.
		ActivityController<LiveFireActivity> c = launch(false);
		LiveFireActivity a = c.get();
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(LiveFireActivity.PERMISSION_REQUEST, r.requestCode);
		assertArrayEquals(AUDIO, r.requestedPermissions);
		// Robolectric never answers a permission request, so the test delivers the denial itself;
		// the start click that follows must then show the note and not begin a run.
		a.onRequestPermissionsResult(r.requestCode, AUDIO, new int[]{PackageManager.PERMISSION_DENIED});
		a.btStartButton.performClick();
		TestSupport.idle();
		// The note is a raw HTML resource, so raw() renders it the same way before comparing it
		// with the dialog text.
		assertEquals(raw(a, R.raw.audio_denied), text(TestSupport.latestDialog(), R.id.cloud_note));
		assertEquals(a.getString(R.string.strStartTimer), TestSupport.text(a.btStartButton));

		// Empty arrays are what Android delivers for an interrupted request; the activity must
		// treat them as not granted and must not index into the empty result.
		a.onRequestPermissionsResult(r.requestCode, new String[0], new int[0]);
		assertFalse(a.hasAudioPermission);
		// Four pause and resume cycles while the permission is still missing; the next assertion
		// pins the attempt counter at 4 after them.
		for (int k = 0; k < 4; k++)
			cycle(c);
		assertEquals(4, a.audioPermissionAttemptCount);
		// A grant that arrives later must take effect without a relaunch: the next click starts a
		// run and the button switches to the stop text.
		a.onRequestPermissionsResult(r.requestCode, AUDIO, new int[]{PackageManager.PERMISSION_GRANTED});
		a.btStartButton.performClick();
		assertEquals(a.getString(R.string.strStopTimer), TestSupport.text(a.btStartButton));
	}

	@Test
	public void backupReminderAfter30DaysWithOkOnly()
	{
		// The backup time is put exactly 30 days in the past before launch, so the reminder is due
		// at startup; DAY is in milliseconds.
		prefs().edit().putLong("millisBkup", System.currentTimeMillis() - 30 * DAY).commit();
		ActivityController<LiveFireActivity> c = launch(true);
		LiveFireActivity a = c.get();
		AlertDialog d = TestSupport.latestDialog();
		assertEquals(a.getString(R.string.cloudnote_02), shadowOf(d).getTitle().toString());
		assertEquals(raw(a, R.raw.note_cloud), text(d, R.id.cloud_note));
		// The reminder offers only OK; its negative button is hidden.
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertFalse(d.isShowing());
		// After the dismissal a resume must not open another dialog, so latestDialog still returns
		// the same instance.
		cycle(c);
		assertSame(d, TestSupport.latestDialog());
		c.pause();
		// Moved to 29 days back while paused; the following resume must not show the reminder
		// either.
		prefs().edit().putLong("millisBkup", System.currentTimeMillis() - 29 * DAY).commit();
		c.resume();
		TestSupport.idle();
		assertSame(d, TestSupport.latestDialog());
	}
}
