/*
 * Static helpers: number parsing from text fields, reading raw text resources, permission checks,
 * timestamps, dialogs and toasts, quoted-comma splitting, recursive deletion, locale switching,
 * and saving or restoring one ShotSequence with Java serialization in a private app file. The
 * helpers keep no state between calls except the file that saveShotSequence writes and
 * restoreShotSequence reads.
 */
package com.lantarel.livefiretrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static final String SPLIT_SUMMARY_FILE = "SplitSummary.csv";
    public static final String SPLIT_DRILLS_FILE = "Splits_Drills.txt";
    public static final String SPLIT_TEMP_FILE = "tmpSplits.csv";
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_READ_STORAGE = 2;

    /**
     * Private file name in app storage, used by both saveShotSequence and restoreShotSequence;
     * changing it leaves any sequence saved earlier unreadable by restore.
     */
    private static final String SPLIT_SHOT = "split_shot.clss";

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"
    };


    public static String getPayLoad() {
        Calendar c = Calendar.getInstance();
        return c.getTime().toString();
    }

    /**
     * Returns 0 for empty or non-numeric text as well as for a typed zero, since any parse
     * exception is swallowed.
     */
    public static double getDoubleValue(EditText editText) {

        double returnVal = 0;
        try {
            returnVal = Double.parseDouble(editText.getText().toString());
        } catch (Exception e) {
        }

        return returnVal;

    }

    public static TextView getActivityTextView(Activity activity, int i) {
        return activity.findViewById(i);
    }

    /**
     * Commas are treated as decimal points before parsing, so "3,5" counts as numeric even though
     * Double.parseDouble alone rejects it.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str.replace(',','.'));
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Concatenates the lines without line breaks, so separate lines join directly; an IOException
     * while reading yields null, while an empty resource yields an empty string.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);

            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException ignored) {
            }
        }
        if (text.length() == 0) {
            return "";
        } else {
            return text.toString();
        }
    }

    // maps billing result codes to a user message
    public static String getMsg(Context context, int resultCode) {
        String msg;
        msg = null;
        // Only the two codes below have a message; any other code returns null, so callers must
        // handle null.
        switch (resultCode) {

            case -1005:

                msg = "Transaction not completed";
                break;
            case 7:
                msg = "Item already purchased. Transaction not completed";
                break;
        }

        return msg;
    }

    public static final long getCurrentTimeMilliseconds() {
        return System.currentTimeMillis();
    }

    /**
     * Overwrites any earlier save in MODE_PRIVATE, so only the latest sequence is kept; the object
     * graph must be serializable or writeObject throws.
     */
    public static void saveShotSequence(Context context, ShotSequence ss) throws IOException {
        FileOutputStream fos = context.openFileOutput(Utils.SPLIT_SHOT, Context.MODE_PRIVATE);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(ss);
        oos.close();
        fos.close();
    }

    /**
     * Reads back the object written by saveShotSequence; if nothing was saved, openFileInput
     * throws FileNotFoundException, and a class change since saving can make deserialization fail.
     */
    public static ShotSequence restoreShotSequence(Context context) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(Utils.SPLIT_SHOT);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            ShotSequence ss = (ShotSequence) ois.readObject();
            ois.close();
            return ss;
        } finally {
            fis.close();
        }
    }

    public static void toastIt(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean verifyStoragePermissions(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Splits on commas that lie outside double quotes and keeps the quotes in the pieces; e.g.
     * a,"b,c",d gives a, "b,c" and d: the first quote turns isOk off so the comma inside is
     * skipped, and the closing quote, being followed by a comma, turns it back on.
     */
    public static ArrayList<String> customSplitSpecific(String strData) {

        ArrayList<String> allMatches = new ArrayList<String>();
        int start = 0;
        boolean isOk = true;
        for (int i = 0; i < strData.length() - 1; i++) {

            if (strData.charAt(i) == ',' && isOk) {
                allMatches.add(strData.substring(start, i));
                start = i + 1;
            } else if (strData.charAt(i) == '"') {
                if ((isOk == true) || (i == (strData.length() - 1))
                        || (strData.charAt(i + 1) == ',')) {
                    isOk = !isOk;
                }
            }
        }
        allMatches.add(strData.substring(start));
        return allMatches;

    }


    public static String getDateTimeStamp() {
        java.util.Date date = new java.util.Date();
        return DateFormat.format("yyyyMMddkkmmss", date.getTime()).toString();

    }


    public static void alert(String mess, Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(mess);
        b.setNeutralButton("OK", null);
        b.create().show();
    }

    /**
     * Deletes children first because a directory can be deleted only once it is empty.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * An empty lang, or one equal to the current system language, leaves the context unchanged;
     * otherwise the JVM default locale is also switched, which affects later locale-dependent
     * formatting across the app.
     */
    public static ContextWrapper changeLang(Context context, String lang) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = config.getLocales().get(0);
        if (!lang.equals("") && !sysLocale.getLanguage().equals(lang)) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        return new ContextWrapper(context);
    }

}
