package com.lantarel.livefiretrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.lantarel.livefiretrainer.threads.ThreadMigrate202008;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreExportTest
{
    private static final String SHOT_HEADER = "\"StageDrill/Drill\",\"String ID (Time)\",\"Shot Seq\",\"Splits\",\"Elapsed Splits\",\"Total Seconds\",\"Mag Chg\",\"Raw SPL\",\"DB(est)\",\"MA\",\"Std Dev\",\"Threshold\",\"Avg\",\"Span\",\"Stat ID\",\"Beep Duration\"\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LiveFireActivity activity;
    private File docs;

    @Before
    public void setUp() throws Exception
    {
        activity = TestSupport.start();
        BackupTreeProvider.register();
        docs = tmp.newFolder("docs");
    }

    @Test
    public void backupWritesDatabaseAndShotFilesToChosenFolder() throws Exception
    {
        File shots = saveRun("2026-01-02 10:00:00", 6.0, 4);
        File backup = backup();

        assertTrue(backup.getName(), backup.getName().matches("Splits_bk_\\d{14}"));
        assertEquals(List.of("2026-01-02 10:00:00"), runs(new File(backup, "splits.db")));
        assertArrayEquals(Files.readAllBytes(shots.toPath()), Files.readAllBytes(new File(backup, "ss/2026/01/" + shots.getName()).toPath()));
        assertEquals("Backup completed", TestSupport.text(activity.tvXferTitle));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.sqlHelper.dbSQL.isOpen());
    }

    @Test
    public void restoreReplacesLiveDataWithBackup() throws Exception
    {
        File shotsA = saveRun("2026-01-02 10:00:00", 6.0, 4);
        File backup = backup();
        activity.sqlHelper.getDbSQL().delete("stage_stats", null, null);
        assertTrue(shotsA.delete());
        File shotsB = saveRun("2026-02-03 11:00:00", 3.0, 2);

        pick(R.id.ai_restore, Activity.RESULT_OK, BackupTreeProvider.tree(backup));

        AlertDialog dialog = TestSupport.latestDialog();
        assertEquals(activity.getString(R.string.restore_message), shadowOf(dialog).getMessage().toString());
        assertEquals(List.of("2026-01-02 10:00:00"), runs(activity.fileApprovedDB));
        assertTrue(shotsA.exists());
        assertFalse(shotsB.exists());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportWritesHeaderAndOneLinePerRun() throws Exception
    {
        saveRun("2026-01-02 10:00:00", 6.0, 4);
        saveRun("2026-02-03 11:00:00", 3.0, 2);
        File csv = new File(docs, "drill_stats.csv");

        Intent picker = pick(R.id.ai_export, Activity.RESULT_OK, null, csv);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("drill_stats.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        String names = ",\"" + activity.getString(R.string.default_drill) + "\",\"" + activity.getString(R.string.default_weapon) + "\",\"" + activity.getString(R.string.default_person) + "\",";
        assertEquals(List.of(
                "\"Stage ID\",\"Stage Name\",\"Firearm\",\"Person\",\"Shot String ID\",\"Date\",\"First Shot Seconds\",\"Total Seconds\",\"Total Shots\",\"Average Shot\",\"Split Seconds\",\"Split Count\",\"Average Split\",\"Mag Change Seconds\",\"Mag Changes\",\"Average Mag Change\",\"Score Shots\",\"Score Hits\",\"Hit Ratio\"",
                "0" + names + "2,\"2026-02-03 11:00:00\",1,3,2,1.5000,1.5,1,1.5000,0.5,1,0.5000,10,8,0.8000",
                "0" + names + "1,\"2026-01-02 10:00:00\",1,6,4,1.5000,1.5,1,1.5000,0.5,1,0.5000,10,8,0.8000"),
                Files.readAllLines(csv.toPath()));
        assertEquals("Export completed", TestSupport.text(activity.tvXferTitle));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedPickerFailsAndChangesNothing() throws Exception
    {
        saveRun("2026-01-02 10:00:00", 6.0, 4);
        byte[] db = Files.readAllBytes(activity.fileApprovedDB.toPath());
        for (int item : new int[] {R.id.ai_backup, R.id.ai_restore, R.id.ai_export})
        {
            pick(item, Activity.RESULT_CANCELED, null);
            assertEquals("Request failed. Try again later.", TestSupport.message());
            assertEquals(View.GONE, activity.llXFer.getVisibility());
            assertTrue(activity.sqlHelper.dbSQL.isOpen());
        }
        assertEquals(0, docs.list().length);
        assertArrayEquals(db, Files.readAllBytes(activity.fileApprovedDB.toPath()));
    }

    @Test
    public void restoreWithoutPickerFailsAndReopensDatabase()
    {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        note(R.id.ai_restore);
        assertTrue(TestSupport.message().startsWith("Restore failed: Error="));
        assertTrue(activity.sqlHelper.dbSQL.isOpen());
    }

    @Test
    public void backupToUnwritableFolderFailsAndReopensDatabase() throws Exception
    {
        saveRun("2026-01-02 10:00:00", 6.0, 4);
        pick(R.id.ai_backup, Activity.RESULT_OK, BackupTreeProvider.tree(new File(docs, "gone")));

        assertTrue(TestSupport.message().startsWith("Failed to backup Splits. Msg="));
        assertEquals(0, docs.list().length);
        assertTrue(activity.sqlHelper.dbSQL.isOpen());
    }

    @Test
    public void restoreNeedsDatabaseAndKeepsShotFilesWhenBackupHasNone() throws Exception
    {
        File shotsA = saveRun("2026-01-02 10:00:00", 6.0, 4);
        File backup = backup();
        File shotsB = saveRun("2026-02-03 11:00:00", 3.0, 2);
        File dir = activity.fileApprovedDB.getParentFile();

        pick(R.id.ai_restore, Activity.RESULT_OK, BackupTreeProvider.tree(new File(backup, "ss")));
        assertEquals(List.of("2026-01-02 10:00:00", "2026-02-03 11:00:00"), runs(activity.fileApprovedDB));
        assertFalse(new File(dir, "tmp.db").exists());

        Utils.deleteRecursive(new File(backup, "ss"));
        pick(R.id.ai_restore, Activity.RESULT_OK, BackupTreeProvider.tree(backup));
        assertEquals(List.of("2026-01-02 10:00:00"), runs(activity.fileApprovedDB));
        assertTrue(shotsA.exists() && shotsB.exists());
        assertFalse(new File(dir, "tmp.db").exists());
    }

    @Test
    public void exportWithoutRunsWritesHeaderOnlyAndBlanksWhatCannotBeComputed() throws Exception
    {
        File csv = new File(docs, "drill_stats.csv");
        pick(R.id.ai_export, Activity.RESULT_OK, null, csv);
        assertEquals(1, Files.readAllLines(csv.toPath()).size());
        assertEquals("No stage statistics to export.", TestSupport.message());

        saveRun("2026-01-02 10:00:00", 6.0, 0);
        ContentValues v = new ContentValues();
        v.put("split_count", 0);
        v.put("mag_changes", 0);
        v.put("score_shots", 0);
        v.put("fk_person_master", 7);
        v.put("fk_gun_master", 7);
        activity.sqlHelper.getDbSQL().update("stage_stats", v, null, null);
        assertTrue(csv.delete());
        pick(R.id.ai_export, Activity.RESULT_OK, null, csv);
        assertEquals("0,\"" + activity.getString(R.string.default_drill) + "\",\"\",\"\",1,\"2026-01-02 10:00:00\",1,6,0,,1.5,0,,0.5,0,,0,8,",
                Files.readAllLines(csv.toPath()).get(1));
    }

    @Test
    public void migrationCopiesShotFilesAtTopOfLegacyFolder() throws Exception
    {
        File legacy = new File(Environment.getExternalStorageDirectory(), "lantarel/splits");
        File shots = new File(legacy, "ss/ss20200801100000.csv");
        assertTrue(shots.getParentFile().mkdirs());
        Files.copy(activity.fileApprovedDB.toPath(), new File(legacy, "splits.db").toPath());
        Files.writeString(shots.toPath(), SHOT_HEADER);

        new ThreadMigrate202008(activity).tryThis();
        awaitXfer();
        assertEquals(SHOT_HEADER, Files.readString(new File(activity.fileApprovedDB.getParentFile(), "ss/" + shots.getName()).toPath()));
    }

    private File backup() throws Exception
    {
        Intent picker = pick(R.id.ai_backup, Activity.RESULT_OK, BackupTreeProvider.tree(docs));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File[] made = docs.listFiles();
        assertEquals(1, made.length);
        return made[0];
    }

    private Intent pick(int menuItem, int resultCode, Uri tree) throws Exception
    {
        return pick(menuItem, resultCode, tree, null);
    }

    /** Menu item, then its note's OK. */
    private void note(int menuItem)
    {
        TestSupport.menu(activity, menuItem);
        TestSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Menu item, its note's OK, then the picker's answer; waits for the thread the answer starts. */
    private Intent pick(int menuItem, int resultCode, Uri tree, File created) throws Exception
    {
        note(menuItem);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (created != null)
        {
            assertTrue(created.createNewFile());
            tree = BackupTreeProvider.document(created);
        }
        shadowOf(activity).receiveResult(picker, resultCode, tree == null ? null : new Intent().setData(tree));
        if (resultCode == Activity.RESULT_OK)
        {
            assertEquals(View.VISIBLE, activity.llXFer.getVisibility());
        }
        awaitXfer();
        return picker;
    }

    /** Waits for the thread showing the transfer panel to end. */
    private void awaitXfer() throws Exception
    {
        for (int i = 0; i < 500 && activity.llXFer.getVisibility() == View.VISIBLE; i++)
        {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertEquals(View.GONE, activity.llXFer.getVisibility());
    }

    /** A saved run: its stage_stats row and its shot file, as SaveShotSequence writes them. */
    private File saveRun(String dtShot, double totalSeconds, int shots) throws Exception
    {
        ContentValues v = new ContentValues();
        v.put("dtShot", dtShot);
        v.put("fk_stage_master", 0);
        v.put("total_shots", shots);
        v.put("total_seconds", totalSeconds);
        v.put("first_shot_seconds", 1.0);
        v.put("split_count", 1);
        v.put("split_seconds", 1.5);
        v.put("mag_changes", 1);
        v.put("mag_change_seconds", 0.5);
        v.put("score_shots", 10);
        v.put("score_hits", 8);
        v.put("beep_duration", 0.3);
        long id = activity.sqlHelper.getDbSQL().insert("stage_stats", null, v);
        String stamp = dtShot.replaceAll("[^0-9]", "");
        File dir = new File(Splits.getExternalFilePath(), "ss/" + stamp.substring(0, 4) + "/" + stamp.substring(4, 6));
        dir.mkdirs();
        File file = new File(dir, "ss" + stamp + ".csv");
        Files.writeString(file.toPath(), SHOT_HEADER + String.format(Locale.US, "\"%s\",\"%s\",%d,%.2f,%.2f,%.2f,%b,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%d,%.2f\n",
                activity.getString(R.string.default_drill), dtShot, 1, 1.0, 1.0, 1.0, false, 90.0, 80.0, 10.0, 2.0, 5.0, 3.0, 4, id, 0.3));
        return file;
    }

    private static List<String> runs(File db)
    {
        List<String> runs = new ArrayList<>();
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("select dtShot from stage_stats order by dtShot", null))
        {
            while (c.moveToNext())
            {
                runs.add(c.getString(0));
            }
        }
        d.close();
        return runs;
    }
}
