package com.lantarel.livefiretrainer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the tests: start the app as a user would, use its menu and dialogs. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** Starts LiveFireActivity with RECORD_AUDIO granted, as a user would tap Allow. */
    public static LiveFireActivity start()
    {
        return launch(true).get();
    }

    /** Starts LiveFireActivity, with RECORD_AUDIO granted beforehand when grantAudio is set. */
    public static ActivityController<LiveFireActivity> launch(boolean grantAudio)
    {
        if (grantAudio)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<LiveFireActivity> controller = Robolectric.buildActivity(LiveFireActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the options menu. */
    public static void menu(LiveFireActivity activity, int itemId)
    {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    public static AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or null when none was shown. */
    public static String message()
    {
        return latestDialog() == null ? null : String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    public static String text(TextView view)
    {
        return view.getText().toString();
    }
}
