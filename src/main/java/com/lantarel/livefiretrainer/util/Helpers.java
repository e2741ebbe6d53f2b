/*
 * Shows simple dialogs over the activity and builds the folder and file names under which shot
 * strings are saved as CSV files, in the splits folder's ss directory grouped by year and month
 * subfolders. createLogFolder creates the ss, year and month folders in that order and returns the
 * month folder. The getShotString path methods only compose names and create nothing.
 */
package com.lantarel.livefiretrainer.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Splits;

import java.io.File;

public class Helpers
{
    LiveFireActivity liveFireActivity;

    public Helpers(LiveFireActivity liveFireActivity)
    {
        this.liveFireActivity = liveFireActivity;
    }

    /**
     * Shows a message with a single OK button that only dismisses the dialog.
     */
    public void alert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        builder.create().show();
    }

    /**
     * Shows the fixed restore text from resources; pressing the button closes the dialog and exits
     * the app.
     */
    public void alertRestoreShutDown(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
        builder.setMessage(R.string.restore_message);
        builder.setTitle(R.string.restore_title);
        builder.setNeutralButton(R.string.restore_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                liveFireActivity.exitApp();
            }
        });
        builder.create().show();
    }

    /**
     * Removes dashes, colons and spaces and wraps what is left, so "a-b:c d" gives "ssabcd.csv".
     */
    public String getShotStringFileName(String shotString)
    {
        return "ss" + shotString.replace("-", "").replace(":", "").replace(" ", "") + ".csv";
    }

    /**
     * A null shot string yields the literal name badfilename. simple picks the year-only path;
     * otherwise characters 0 to 3 and 5 to 6 name the year and month folders, so the string needs
     * at least 7 characters.
     */
    public String getShotStringFullPath(String shotString, boolean simple)
    {
        if (shotString == null)
            return "badfilename";

        return (simple ?
                getShotStringFullPath(shotString) :
                getLogFolder() + "/" + shotString.substring(0,4) + "/" + shotString.substring(5,7) + "/" + getShotStringFileName(shotString)
        );
    }

    /**
     * Year-only path: the first four characters of the shot string name the subfolder.
     */
    public String getShotStringFullPath(String shotString)
    {
        return getLogFolder() + "/" + shotString.substring(0,4) + "/" + getShotStringFileName(shotString);
    }

    /**
     * Root of every log path; getLogFolder appends ss to it.
     */
    public String getSplitsFolder()
    {
        return Splits.getExternalFilePath().getAbsolutePath();
    }

    public String getLogFolder()
    {
        return getSplitsFolder() + File.separator + "ss";
    }

    /**
     * mkdir creates one level only, so the ss, year and month folders are made in that order, each
     * step running only if the previous folder exists or was just created. The year comes from
     * characters 2 to 5 and the month from 6 to 7, so shotString needs at least 8 characters. On
     * any failure an alert names the failing level and null is returned.
     */
    public File createLogFolder(String shotString)
    {
        boolean success = true;

        File folder = new File(getLogFolder());

        if (!folder.exists())
            success = folder.mkdir();

        if (success)
        {
            String yearFolder = shotString.substring(2,6);

            folder = new File(getLogFolder() + "/" + yearFolder);

            if (!folder.exists())
                success = folder.mkdir();

            if (success)
            {
                String monthFolder = shotString.substring(6,8);

                folder = new File(getLogFolder() + "/" + yearFolder + "/" + monthFolder);

                if (!folder.exists())
                    success = folder.mkdir();

                if (success)
                    return folder;
                else
                    alert("Failed to create folder lantarel/splits/ss/yr/mo.  Cannot save Splits Shot Strings.");
            }
            else
                alert("Failed to create folder lantarel/splits/ss/yr.  Cannot save Splits Shot Strings.");
        }
        else
            alert("Failed to create folder lantarel/splits/ss.  Cannot save Splits Shot Strings.");


        return null;
    }
}
