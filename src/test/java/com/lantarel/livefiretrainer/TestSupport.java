package com.lantarel.livefiretrainer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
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

    /** Touches the view with one finger per x given (y 10), as one event of a drag or a pinch. */
    public static void touch(View view, int action, float... xs)
    {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++)
        {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
            c[i].y = 10;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers down on the view, then spread apart. */
    public static void pinch(View view)
    {
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 110);
        touch(view, MotionEvent.ACTION_MOVE, 10, 160);
    }

    public static String text(TextView view)
    {
        return view.getText().toString();
    }
}
