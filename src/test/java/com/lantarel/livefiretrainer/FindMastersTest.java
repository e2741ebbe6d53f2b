package com.lantarel.livefiretrainer;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.lantarel.livefiretrainer.TestSupport.idle;
import static com.lantarel.livefiretrainer.TestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lantarel.livefiretrainer.sql.StageStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.function.LongSupplier;

@RunWith(RobolectricTestRunner.class)
public class FindMastersTest
{
    private LiveFireActivity a;

    @Before
    public void setUp()
    {
        a = TestSupport.start();
    }

    @Test
    public void drillAddEditParAndSelect()
    {
        AlertDialog d = open(R.id.tvDrill);
        assertEquals(1, list(d).getCount());
        click(d, R.id.febtAdd);
        assertEquals(2, list(d).getCount());
        assertEquals(a.getString(R.string.enter_new) + " " + a.getString(R.string.default_drill), field(d, R.id.etStageName));
        assertEquals(View.GONE, d.findViewById(R.id.llPar).getVisibility());
        type(d, R.id.etStageName, "Bill Drill");
        type(d, R.id.etStageDesc, "Six shots");
        ((Spinner) d.findViewById(R.id.spnSettingsStyle)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.llPar).getVisibility());
        type(d, R.id.etParMin, "1");
        type(d, R.id.etParSec, "30.5");
        press(d, BUTTON_POSITIVE);
        assertEquals("Bill Drill", text(R.id.tvDrill));
        assertEquals("Par time (0:1:30)", text(R.id.tvStyle));
        assertEquals(a.stageMaster.getStageID() + "|Six shots|Par time|90.5",
                one("select _ID || '|' || stage_description || '|' || stage_timer_style || '|' || stage_par_time from stage_master where stage_name = ?", "Bill Drill"));
        d = menu(R.id.ai_find_drill);
        assertEquals(2, list(d).getCount());
        assertEquals("Bill Drill", field(d, R.id.etStageName));
        assertEquals("01", field(d, R.id.etParMin));
        assertEquals("30.50", field(d, R.id.etParSec));
        tap(d, 1);
        assertEquals(View.GONE, d.findViewById(R.id.llPar).getVisibility());
        press(d, BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.default_drill), text(R.id.tvDrill));
        assertEquals("Standard", text(R.id.tvStyle));
    }

    @Test
    public void drillAddKeepsEditsTypedIntoCurrentDrill()
    {
        AlertDialog d = menu(R.id.ai_find_drill);
        type(d, R.id.etStageName, "Warm Up");
        click(d, R.id.febtAdd);
        type(d, R.id.etStageName, "Bill Drill");
        press(d, BUTTON_POSITIVE);
        assertEquals("Bill Drill", text(R.id.tvDrill));
        assertEquals("Warm Up", one("select stage_name from stage_master where _ID = ?", "0"));
    }

    @Test
    public void drillSkipAsksToSaveChanges()
    {
        AlertDialog d = open(R.id.tvDrill);
        assertSame(d, press(d, BUTTON_NEUTRAL));
        d = open(R.id.tvDrill);
        type(d, R.id.etStageName, "Draw");
        AlertDialog q = press(d, BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.save_changes_made), message(q));
        press(q, BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.default_drill), one("select stage_name from stage_master where _ID = ?", "0"));
        d = open(R.id.tvDrill);
        type(d, R.id.etStageName, "Draw");
        press(press(d, BUTTON_NEUTRAL), BUTTON_POSITIVE);
        assertEquals("Draw", one("select stage_name from stage_master where _ID = ?", "0"));
        assertEquals("Draw", text(R.id.tvDrill));
    }

    @Test
    public void drillParReadsBackInCommaDecimalLocale()
    {
        ContentValues v = new ContentValues();
        v.put("stage_name", "Bill Drill");
        v.put("stage_timer_style", a.getResources().getStringArray(R.array.timingStyles)[1]);
        v.put("stage_par_time", 90.5);
        long id = a.sqlHelper.dbSQL.insert("stage_master", null, v);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            AlertDialog d = open(R.id.tvDrill);
            tap(d, 0);
            press(d, BUTTON_POSITIVE);
        }
        finally
        {
            Locale.setDefault(locale);
        }
        assertEquals(id, a.stageMaster.getStageID());
        assertEquals("90.5", one("select stage_par_time from stage_master where _ID = ?", String.valueOf(id)));
    }

    @Test
    public void drillDeleteRules()
    {
        ContentValues v = new ContentValues();
        v.put("_ID", 9);
        a.sqlHelper.dbSQL.update("stage_master", v, "_ID = ?", new String[]{"0"});
        AlertDialog d = open(R.id.tvDrill);
        click(d, R.id.febtDelete);
        assertEquals(a.getString(R.string.dlgFindDrill_0), message(latestDialog()));
        v.put("_ID", 0);
        a.sqlHelper.dbSQL.update("stage_master", v, "_ID = ?", new String[]{"9"});
        long alpha = row("stage_master", "stage_name", "Alpha");
        row("stage_master", "stage_name", "Bravo");
        rep(StageStats.C_fk_stage_master, alpha);
        rep(StageStats.C_fk_stage_master, alpha);
        d = menu(R.id.ai_find_drill);
        assertEquals(3, list(d).getCount());
        tap(d, 0);
        assertEquals("2", field(d, R.id.tvRepsToDate));
        click(d, R.id.febtDelete);
        assertEquals(a.getString(R.string.dlgFindDrill_1).replace("XXX", "2"), message(latestDialog()));
        tap(d, 2);
        click(d, R.id.febtDelete);
        assertEquals(a.getString(R.string.dlgFindDrill_0), message(latestDialog()));
        tap(d, 1);
        click(d, R.id.febtDelete);
        AlertDialog c = latestDialog();
        assertEquals(a.getString(R.string.dlgFindDrill_3).replace("XXX", "Bravo"), message(c));
        press(c, BUTTON_POSITIVE);
        assertEquals(2, list(d).getCount());
        assertNull(one("select _ID from stage_master where stage_name = ?", "Bravo"));
        assertEquals("2", one("select count(*) from stage_stats"));
    }

    @Test
    public void personAddRenameSelect()
    {
        addRenameSelect(R.id.tvPerson, R.id.ai_find_person, "person_master", "person_name", () -> a.personMaster.getPersonID());
    }

    @Test
    public void gunAddRenameSelect()
    {
        addRenameSelect(R.id.tvGun, R.id.ai_find_gun, "gun_master", "gun_name", () -> a.gunMaster.getGunID());
    }

    @Test
    public void personSkipAndDeleteRules()
    {
        skipAndDelete(R.id.tvPerson, "person_master", "person_name", StageStats.C_fk_person, R.string.dlgFindPerson_0, R.string.dlgFindPerson_1, R.string.dlgFindPerson_3);
    }

    @Test
    public void gunSkipAndDeleteRules()
    {
        skipAndDelete(R.id.tvGun, "gun_master", "gun_name", StageStats.C_fk_gun, R.string.dlgFindGun_0, R.string.dlgFindGun_1, R.string.dlgFindGun_3);
    }

    @Test
    public void skipSavesNewCurrentPersonAndGunUnderTheirNewIds()
    {
        a.personMaster.setPersonID(-1);
        a.personMaster.setPersonName("Dee");
        a.gunMaster.setGunID(-1);
        a.gunMaster.setGunName("P1");
        press(press(open(R.id.tvPerson), BUTTON_NEUTRAL), BUTTON_POSITIVE);
        press(press(open(R.id.tvGun), BUTTON_NEUTRAL), BUTTON_POSITIVE);
        assertEquals(one("select _ID from person_master where person_name = ?", "Dee"), String.valueOf(a.personMaster.getPersonID()));
        assertEquals(one("select _ID from gun_master where gun_name = ?", "P1"), String.valueOf(a.gunMaster.getGunID()));
    }

    private void addRenameSelect(int tv, int menuId, String table, String col, LongSupplier current)
    {
        String first = text(tv);
        AlertDialog d = open(tv);
        assertEquals(1, list(d).getCount());
        click(d, R.id.febtAdd);
        assertEquals(2, list(d).getCount());
        type(d, R.id.etStageName, "Alice");
        press(d, BUTTON_POSITIVE);
        assertEquals("Alice", text(tv));
        String id = one("select _ID from " + table + " where " + col + " = ?", "Alice");
        assertNotEquals("0", id);
        assertEquals(id, String.valueOf(current.getAsLong()));
        d = menu(menuId);
        assertEquals(2, list(d).getCount());
        assertEquals("Alice", field(d, R.id.etStageName));
        type(d, R.id.etStageName, "Alicia");
        press(d, BUTTON_POSITIVE);
        assertEquals("Alicia", text(tv));
        assertEquals("Alicia", one("select " + col + " from " + table + " where _ID = ?", id));
        d = menu(menuId);
        tap(d, 1);
        press(d, BUTTON_POSITIVE);
        assertEquals(first, text(tv));
    }

    private void skipAndDelete(int tv, String table, String col, String fk, int msg0, int msg1, int msg3)
    {
        String first = text(tv);
        long bob = row(table, col, "Bob");
        row(table, col, "Cy");
        for (int i = 0; i < 3; i++)
        {
            rep(fk, bob);
        }
        AlertDialog d = open(tv);
        assertEquals(3, list(d).getCount());
        tap(d, 1);
        type(d, R.id.etStageName, "Cyd");
        AlertDialog q = press(d, BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.save_changes_made), message(q));
        press(q, BUTTON_POSITIVE);
        assertEquals("Cyd", one("select " + col + " from " + table + " where " + col + " = ?", "Cyd"));
        assertEquals(first, text(tv));
        d = open(tv);
        tap(d, 0);
        assertEquals("3", field(d, R.id.tvRepsToDate));
        click(d, R.id.febtDelete);
        assertEquals(a.getString(msg1).replace("XXX", "3"), message(latestDialog()));
        tap(d, 2);
        click(d, R.id.febtDelete);
        assertEquals(a.getString(msg0), message(latestDialog()));
        tap(d, 1);
        click(d, R.id.febtDelete);
        AlertDialog c = latestDialog();
        assertEquals(a.getString(msg3).replace("XXX", "Cyd"), message(c));
        press(c, BUTTON_POSITIVE);
        assertEquals(2, list(d).getCount());
        assertNull(one("select _ID from " + table + " where " + col + " = ?", "Cyd"));
        assertSame(c, press(d, BUTTON_NEUTRAL));
        assertEquals(text(tv), field(open(tv), R.id.etStageName));
    }

    private AlertDialog open(int tvId)
    {
        a.findViewById(tvId).performClick();
        idle();
        return latestDialog();
    }

    private AlertDialog menu(int id)
    {
        TestSupport.menu(a, id);
        return latestDialog();
    }

    private static String field(AlertDialog d, int id)
    {
        return TestSupport.text(d.findViewById(id));
    }

    private long row(String table, String col, String name)
    {
        ContentValues v = new ContentValues();
        v.put(col, name);
        return a.sqlHelper.dbSQL.insert(table, null, v);
    }

    private static ListView list(AlertDialog d)
    {
        return d.findViewById(R.id.listStages);
    }

    private static void tap(AlertDialog d, int pos)
    {
        ListView l = list(d);
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        idle();
    }

    private static void click(AlertDialog d, int id)
    {
        d.findViewById(id).performClick();
        idle();
    }

    private static void type(AlertDialog d, int id, String s)
    {
        ((EditText) d.findViewById(id)).setText(s);
    }

    private static AlertDialog press(AlertDialog d, int which)
    {
        d.getButton(which).performClick();
        idle();
        return latestDialog();
    }

    private static String message(AlertDialog d)
    {
        return TestSupport.text(d.findViewById(android.R.id.message));
    }

    private String text(int id)
    {
        return TestSupport.text(a.findViewById(id));
    }

    private String one(String sql, String... args)
    {
        try (Cursor c = a.sqlHelper.dbSQL.rawQuery(sql, args))
        {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void rep(String fk, long id)
    {
        ContentValues v = new ContentValues();
        for (String col : new String[]{StageStats.C_total_shots, StageStats.C_total_seconds, StageStats.C_first_shot_seconds, StageStats.C_mag_changes,
                StageStats.C_mag_change_seconds, StageStats.C_split_count, StageStats.C_split_seconds, StageStats.C_score_shots, StageStats.C_score_hits})
        {
            v.put(col, 0);
        }
        v.put(StageStats.C_dtShot, "2026-01-01 10:00:00");
        v.put(StageStats.C_fk_stage_master, 0);
        v.put(StageStats.C_fk_person, 0);
        v.put(StageStats.C_fk_gun, 0);
        v.put(fk, id);
        assertTrue(a.sqlHelper.dbSQL.insert(StageStats.TBNM, null, v) > 0);
    }
}
