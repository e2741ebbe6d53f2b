package com.lantarel.livefiretrainer;

import android.app.Application;

import java.io.File;

/**
 * The application: keeps the app's external files folder, where splits.db and the shot
 * folder ss/ live, ready before the first activity starts.
 */
public class Splits extends Application
{
    private static File externalFilePath;

    @Override
    public void onCreate()
    {
        super.onCreate();
        externalFilePath = getExternalFilesDir(null);
    }

    public static File getExternalFilePath()
    {
        return externalFilePath;
    }
}
