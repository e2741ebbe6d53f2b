package com.lantarel.livefiretrainer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveFireActivity activity = Robolectric.buildActivity(LiveFireActivity.class).setup().get();
        idle();
        return activity;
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

    public static String text(TextView view)
    {
        return view.getText().toString();
    }
}
