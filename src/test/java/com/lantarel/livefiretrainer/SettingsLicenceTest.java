/*
 * Tests trial and licence handling by writing the stored trial start time into preferences,
 * launching the activity and feeding GoogleBilling ownership codes to setVersion. Assertions read
 * ownershipType, the ad layout's visibility, the "Paid" and "order_id" preferences, the start
 * button label and the latest message. The trial start must be written before launch, or between
 * pause and resume, for the activity to read the new value.
 */
package com.lantarel.livefiretrainer;

import static com.lantarel.livefiretrainer.SettingsSupport.DAY;
import static com.lantarel.livefiretrainer.SettingsSupport.cycle;
import static com.lantarel.livefiretrainer.TestSupport.launch;
import static com.lantarel.livefiretrainer.TestSupport.message;
import static com.lantarel.livefiretrainer.SettingsSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.lantarel.livefiretrainer.util.GoogleBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsLicenceTest
{
	/**
	 * Text that message() is expected to hold each time an upgrade attempt is refused in these
	 * tests.
	 */
	private static final String FAILED = "Cannot purchase upgrade at this time";

	/**
	 * Takes milliseconds despite its name and backdates the trial start by that amount. commit
	 * writes synchronously, so the value is stored before the activity reads it.
	 */
	private static void startDaysAgo(long millis)
	{
		prefs().edit().putLong("trialDateStart", System.currentTimeMillis() - millis).commit();
	}

	/**
	 * Clicks start and returns the button's new label. strStopTimer means the timer started, and
	 * strStartTimer means the start was refused.
	 */
	private static String startPressed(LiveFireActivity a)
	{
		a.btStartButton.performClick();
		return TestSupport.text(a.btStartButton);
	}

	@Test
	public void upgradeFromMenuAndDialogFailsAndStaysUnpaid()
	{
		ActivityController<LiveFireActivity> c = launch(true);
		LiveFireActivity a = c.get();
		TestSupport.menu(a, R.id.ai_upgrade);
		assertEquals(FAILED, message());
		// After four calls to cycle, the latest dialog is expected to be the purchase-upgrade
		// prompt.
		for (int k = 0; k < 4; k++)
			cycle(c);
		AlertDialog up = TestSupport.latestDialog();
		assertEquals(a.getString(R.string.purchase_upgrade), shadowOf(up).getTitle().toString());
		up.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Confirming the prompt must replace it and end in the same refusal. Nothing turns paid,
		// and because the default for "Paid" is true, reading false shows that false was actually
		// stored.
		assertNotEquals(up, TestSupport.latestDialog());
		assertEquals(FAILED, message());
		assertEquals(0, a.ownershipType);
		assertEquals(View.VISIBLE, a.llAd.getVisibility());
		assertFalse(prefs().getBoolean("Paid", true));

		// A paid result with an order id hides the ads and stores both Paid and the order id.
		a.setVersion(GoogleBilling.OWNERSHIP_PAID, "GPA.1", Collections.singletonList("1911a1p1"), null);
		TestSupport.idle();
		assertEquals(View.GONE, a.llAd.getVisibility());
		assertTrue(prefs().getBoolean("Paid", false));
		assertEquals("GPA.1", prefs().getString("order_id", null));
	}

	@Test
	public void trialShowsDaysLeftAndRefusesStartOnceOver()
	{
		// Twelve days plus one hour ago gives 18 days left (30 minus 12), so the extra hour does
		// not lower the count.
		startDaysAgo(12 * DAY + 3600000);
		ActivityController<LiveFireActivity> c = launch(true);
		LiveFireActivity a = c.get();
		assertEquals(a.getString(R.string.trial_notification).replace("[xx]", "18"), TestSupport.text(a.tvTrialVersion));
		c.pause();
		// The start time moves to 31 days ago while paused, so resume reads it again and start is
		// then refused as expired.
		startDaysAgo(31 * DAY);
		c.resume();
		TestSupport.idle();
		assertEquals(a.getString(R.string.strStartTimer), startPressed(a));
		assertEquals(a.getString(R.string.trial_expired), message());
	}

	@Test
	public void trialEndsAfterDay30AndOwnershipCodesSetPaidState()
	{
		// Thirty days plus one hour shows 0 days left, yet start still works, so day 30 still
		// counts as inside the trial.
		startDaysAgo(30 * DAY + 3600000);
		ActivityController<LiveFireActivity> c = launch(true);
		LiveFireActivity a = c.get();
		assertEquals(a.getString(R.string.trial_notification).replace("[xx]", "0"), TestSupport.text(a.tvTrialVersion));
		assertEquals(a.getString(R.string.strStopTimer), startPressed(a));
		// The second click stops the timer before the pause.
		startPressed(a);
		c.pause();
		startDaysAgo(31 * DAY);
		c.resume();
		TestSupport.idle();

		// An already-owned result sets ownershipType to 1 and Paid, which lets start run even
		// though the trial has expired.
		a.setVersion(GoogleBilling.OWNERSHIP_ALREADY, "GPA.2", null, "owned");
		TestSupport.idle();
		assertEquals(1, a.ownershipType);
		assertTrue(prefs().getBoolean("Paid", false));
		assertEquals(View.GONE, a.llAd.getVisibility());
		assertEquals(a.getString(R.string.strStopTimer), startPressed(a));
		startPressed(a);
		// Error and cancelled texts go to message(), while pending appears only as a toast. The
		// unknown code with empty text must leave the paid state unchanged.
		a.setVersion(GoogleBilling.OWNERSHIP_ERROR, null, null, "error 3");
		assertEquals("error 3", message());
		a.setVersion(GoogleBilling.OWNERSHIP_PENDING, null, null, "pending 4");
		assertEquals("pending 4", ShadowToast.getTextOfLatestToast());
		a.setVersion(GoogleBilling.OWNERSHIP_UNKNOWN, null, null, "");
		assertEquals(1, a.ownershipType);
		assertTrue(prefs().getBoolean("Paid", false));

		// A free result reverts to type 0 and unpaid with ads shown, so the expired trial refuses
		// start again.
		a.setVersion(GoogleBilling.OWNERSHIP_FREE, null, null, null);
		TestSupport.idle();
		assertEquals(0, a.ownershipType);
		assertFalse(prefs().getBoolean("Paid", true));
		assertEquals(View.VISIBLE, a.llAd.getVisibility());
		assertEquals(a.getString(R.string.strStartTimer), startPressed(a));
		assertEquals(a.getString(R.string.trial_expired), message());
		a.setVersion(GoogleBilling.OWNERSHIP_CANCELLED, null, null, "cancelled 5");
		assertEquals("cancelled 5", message());
		// A cancelled result must not bring the paid state back.
		assertNotEquals(1, a.ownershipType);
		assertFalse(prefs().getBoolean("Paid", true));
	}
}
