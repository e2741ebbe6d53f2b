/*
 * On first launch with audio granted, the default drill, person and weapon names and the trial
 * notice must appear, and the database must hold those defaults as row 0 of the stage, person and
 * gun master tables. The database file at the path the activity reports is opened read-only and
 * queried directly.
 */
package com.lantarel.livefiretrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsDefaultsAndCreatesDatabase()
    {
        LiveFireActivity activity = TestSupport.start();

        assertEquals(activity.getString(R.string.default_drill), text(activity, R.id.tvDrill));
        assertEquals(activity.getString(R.string.default_person), text(activity, R.id.tvPerson));
        assertEquals(activity.getString(R.string.default_weapon), text(activity, R.id.tvGun));
        // The notice template holds an "[xx]" placeholder, which a new install fills with 30.
        assertEquals(activity.getString(R.string.trial_notification).replace("[xx]", "30"), text(activity, R.id.tvTrialVersion));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDB_FileName(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(activity.getString(R.string.default_drill), name(db, "stage_master", "stage_name"));
        assertEquals(activity.getString(R.string.default_person), name(db, "person_master", "person_name"));
        assertEquals(activity.getString(R.string.default_weapon), name(db, "gun_master", "gun_name"));
        db.close();
    }

    private static String name(SQLiteDatabase db, String table, String column)
    {
        // The defaults are expected at _ID 0; the table and column names are fixed strings from
        // this test, joined straight into the SQL.
        try (Cursor c = db.rawQuery("select " + column + " from " + table + " where _ID = 0", null))
        {
            // The failure message names the table that has no default row.
            assertTrue(table + " has no row 0", c.moveToFirst());
            return c.getString(0);
        }
    }

    private static String text(LiveFireActivity activity, int id)
    {
        return TestSupport.text(activity.findViewById(id));
    }
}
