/*
 * End-to-end Robolectric tests of timed runs. TimedRunFeed plays a scripted microphone signal in
 * real time, the start button drives the delay, the beep and the recording, and the tests read the
 * splits table and the summary views. Further tests cover par drills, toggling magazine changes,
 * scoring, saving to the database and a CSV file, pause and clear, the shot-string plot dialog,
 * direct ShotSequence analysis, and loading a shot file. The start helper seeds preferences and
 * launches the activity. Main-looper time moves only through idleFor, while recording runs on
 * wall-clock time, so tests wait with feed.await or waitFor.
 */
package com.lantarel.livefiretrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TimedRunTest
{
    /**
     * Set by start() and used by the click, text and rows helpers, so each test must call start or
     * assign a before using them.
     */
    private ActivityController<LiveFireActivity> ctl;
    private LiveFireActivity a;

    @Test
    public void runShowsOneRowPerBurst() throws Exception
    {
        // A 1.00 s delay. The feed gives 90 frames of 20 ms (1.8 s) with one-frame bursts at
        // frames 30, 45 and 70, which is 0.6, 0.9 and 1.4 s.
        start("StartBeepDelay", "1.00");
        TimedRunFeed feed = TimedRunFeed.install(90, 1, 30, 45, 70);
        click(R.id.startButton);
        assertEquals(a.getString(R.string.strStatusDelay), text(R.id.tvStatus));
        // The status must hold at delay up to 999 ms of virtual time and switch to begin at
        // exactly 1000 ms.
        idleFor(999);
        assertEquals(a.getString(R.string.strStatusDelay), text(R.id.tvStatus));
        idleFor(1);
        assertEquals(a.getString(R.string.strStatusBegin), text(R.id.tvStatus));
        // Waits in real time, about 1.8 s, until all 90 frames have been read, then stops.
        feed.await();
        click(R.id.startButton);

        // Bursts at 0.6, 0.9 and 1.4 s: the 6-frame moving average meets each 0.1 s early.
        List<String[]> rows = rows();
        assertEquals(3, rows.size());
        // Row cells are shot number, split, magazine-change split and cumulative total; the 0.08
        // and 0.1 tolerances absorb timing jitter of the real-time feed.
        double[] splits = {0.5, 0.3, 0.5};
        double total = 0;
        for (int i = 0; i < 3; i++)
        {
            total += splits[i];
            assertEquals(String.valueOf(i + 1), rows.get(i)[0]);
            assertEquals(splits[i], num(rows.get(i)[1]), 0.08);
            assertEquals("", rows.get(i)[2]);
            assertEquals(total, num(rows.get(i)[3]), 0.1);
        }
        // Once the run stops, the status shows the final total.
        assertEquals(rows.get(2)[3], text(R.id.tvStatus));
        assertEquals("3", text(R.id.tvShotCount));
        assertEquals(rows.get(0)[1], text(R.id.tv1stShot));
        // The split average leaves out the first shot (mean of shots 2 and 3), while the overall
        // average divides the total by all 3 shots; 0.011 covers rounding to two decimals.
        assertEquals((num(rows.get(1)[1]) + num(rows.get(2)[1])) / 2, num(text(R.id.tvSplitsAvg)), 0.011);
        assertEquals(num(rows.get(2)[3]) / 3, num(text(R.id.tvOverallSplitAvg)), 0.011);
        assertEquals(a.getString(R.string.strStartTimer), text(R.id.startButton));
        // Stopping must release the recorder, leaving it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, a.micInput.recorder.getState());
        // A second run replaces the table rather than appending to it: still 3 rows, not 6.
        run(TimedRunFeed.install(90, 1, 30, 45, 70));
        assertEquals(3, rows().size());
    }

    @Test
    public void stopEarlyOrWithoutShot() throws Exception
    {
        // A 1.00 s delay plus up to 0.50 s of random delay.
        start("StartBeepDelay", "1.00", "StartBeepDelayRandomMax", "0.50");
        TimedRunFeed feed = TimedRunFeed.install(30, 1);
        click(R.id.startButton);
        idleFor(400);
        // Stopping at 400 ms, inside the delay, shows restart_required and resets the button; two
        // more seconds must not start anything.
        click(R.id.startButton);
        assertEquals(a.getString(R.string.restart_required), text(R.id.tvStatus));
        assertEquals(a.getString(R.string.strStartTimer), text(R.id.startButton));
        idleFor(2000);
        assertEquals(a.getString(R.string.restart_required), text(R.id.tvStatus));

        click(R.id.startButton);
        // Delay is still shown at 499 ms; begin is checked only at 1500 ms, the longest possible
        // delay, so the test holds whatever the random draw is.
        idleFor(499);
        assertEquals(a.getString(R.string.strStatusDelay), text(R.id.tvStatus));
        idleFor(1001);
        assertEquals(a.getString(R.string.strStatusBegin), text(R.id.tvStatus));
        feed.await();
        click(R.id.startButton);
        // With no bursts the status reads strNoShot, the table is empty, and Save refuses with
        // "Nothing to save".
        assertEquals(a.getString(R.string.strNoShot), text(R.id.tvStatus));
        assertEquals(0, rows().size());
        click(R.id.btSave);
        assertEquals("Nothing to save", shadowOf(TestSupport.latestDialog()).getMessage().toString());
    }

    @Test
    public void parDrillStopsAtParAndDropsLaterShots() throws Exception
    {
        // A 1.0 s par. The listener counts AudioTrack writes as beeps: one when the run starts and
        // one when par ends.
        start("timerStyle", "Par time", "secondsPar", 1.0f);
        int[] beeps = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> beeps[0]++);
        // Bursts at 0.6 s and 1.4 s; the second falls after par and must be dropped.
        TimedRunFeed feed = TimedRunFeed.install(90, 1, 30, 70);
        click(R.id.startButton);
        assertEquals(1, beeps[0]);
        idleFor(250);
        // During a par run the status counts the remaining par time down, so after 250 ms it lies
        // between 0 and 1.
        double left = num(text(R.id.tvStatus));
        assertTrue(left > 0 && left < 1);
        feed.await();
        // The feed has finished in real time, yet the run still goes on, because par end is
        // scheduled on the main looper; 750 ms more of virtual time, 1000 in all, reaches it.
        assertEquals(a.getString(R.string.strStopTimer), text(R.id.startButton));
        idleFor(750);
        assertEquals(2, beeps[0]);
        assertEquals(a.getString(R.string.strStartTimer), text(R.id.startButton));
        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        // Only the first shot is kept, at 0.5 s.
        assertEquals(0.5, num(rows.get(0)[1]), 0.08);
        assertEquals(rows.get(0)[3], text(R.id.tvStatus));
    }

    @Test
    public void magChangeMovesSplitAndBack() throws Exception
    {
        start();
        run(TimedRunFeed.install(90, 1, 30, 45, 70));
        List<String[]> before = rows();
        String avg = text(R.id.tvSplitsAvg), overall = text(R.id.tvOverallSplitAvg);
        TableLayout t = a.findViewById(R.id.tblSplits);
        // Child 0 is the header row, so child 2 is shot 2; a click on its first cell toggles the
        // magazine change.
        TextView shot2 = (TextView) ((TableRow) t.getChildAt(2)).getChildAt(0);
        shot2.performClick();
        String[] row = rows().get(1);
        // A magazine-change shot is labelled "2mag" and its split moves from column 1 to column 2.
        // The magazine average becomes that split, the split average keeps only shot 3, and the
        // overall average and the shot count stay the same.
        assertEquals("2mag", row[0]);
        assertEquals("", row[1]);
        assertEquals(before.get(1)[1], row[2]);
        assertEquals(before.get(1)[1], text(R.id.tvMagSplitsAvg));
        assertEquals(before.get(2)[1], text(R.id.tvSplitsAvg));
        assertEquals(overall, text(R.id.tvOverallSplitAvg));
        assertEquals("3", text(R.id.tvShotCount));
        // A second click undoes it, and the magazine average goes back to "0.00".
        shot2.performClick();
        assertEquals(before.get(1)[0], rows().get(1)[0]);
        assertEquals(before.get(1)[1], rows().get(1)[1]);
        assertEquals("", rows().get(1)[2]);
        assertEquals("0.00", text(R.id.tvMagSplitsAvg));
        assertEquals(avg, text(R.id.tvSplitsAvg));
    }

    @Test
    public void scoringSetsHitsMissesAndScoredTime() throws Exception
    {
        // Scoring on, with 2.0 s added for each miss; all 3 shots start as misses.
        start("Scoring", true, "delayTime4HitMiss", 2.0f);
        run(TimedRunFeed.install(90, 1, 30, 45, 70));
        assertEquals("0", text(R.id.tvHits));
        assertEquals("3", text(R.id.tvMisses));
        SeekBar sb = a.findViewById(R.id.sbScore);
        // The seek bar's maximum is the shot count and its progress is the number of hits, so 2
        // leaves 1 miss.
        assertEquals(3, sb.getMax());
        sb.setProgress(2);
        assertEquals("2", text(R.id.tvHits));
        assertEquals("1", text(R.id.tvMisses));
        String scored = text(R.id.tvScoredTime);
        // Scored time is the total plus 2.0 s for the single miss, for example a 1.30 total gives
        // 3.30; the text ends with the 2.00 penalty.
        assertEquals(num(text(R.id.tvStatus)) + 2.0, num(scored.split(" ")[0]), 0.011);
        assertTrue(scored, scored.endsWith("2.00"));
    }

    @Test
    public void saveStoresStatsRowAndShotFile() throws Exception
    {
        start();
        run(TimedRunFeed.install(90, 1, 30, 45, 70));
        List<String[]> rows = rows();
        click(R.id.btSave);
        // Saving finishes off the main thread, so waitFor polls until the "saved" toast appears.
        waitFor(() -> a.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.btSave.isEnabled());
        assertTrue(prefs().getBoolean("IsSaved", false));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDB_FileName(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select fk_stage_master, fk_person_master, fk_gun_master, total_shots, total_seconds,"
                + " first_shot_seconds, split_count, split_seconds, dtShot from stage_stats", null))
        {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(a.stageMaster.getStageID(), c.getLong(0));
            assertEquals(a.personMaster.getPersonID(), c.getLong(1));
            assertEquals(a.gunMaster.getGunID(), c.getLong(2));
            assertEquals(3, c.getInt(3));
            assertEquals(num(text(R.id.tvStatus)), c.getDouble(4), 0.006);
            assertEquals(num(text(R.id.tv1stShot)), c.getDouble(5), 0.006);
            // split_count counts the shots after the first, and split_seconds sums their splits.
            assertEquals(2, c.getInt(6));
            assertEquals(num(rows.get(1)[1]) + num(rows.get(2)[1]), c.getDouble(7), 0.011);
            String d = c.getString(8);
            // The CSV path is built from dtShot: its first four characters and characters 5 to 6
            // name the folders, and its digits name the file.
            File csv = new File(Splits.getExternalFilePath(), "ss/" + d.substring(0, 4) + "/" + d.substring(5, 7)
                    + "/ss" + d.replaceAll("\\D", "") + ".csv");
            List<String> lines = Files.readAllLines(csv.toPath());
            assertTrue(lines.get(0).startsWith("\"StageDrill/Drill\""));
            assertEquals(4, lines.stream().filter(l -> !l.split(",")[2].isEmpty()).count());
        }
        db.close();
    }

    @Test
    public void pauseKeepsRunAndClearDropsIt() throws Exception
    {
        start();
        run(TimedRunFeed.install(90, 1, 30, 45, 70));
        TableLayout t = a.findViewById(R.id.tblSplits);
        ((TableRow) t.getChildAt(2)).getChildAt(0).performClick();
        // The table is captured with the magazine change applied, so the pause and resume must
        // keep that toggle as well.
        String before = table();
        int n = LiveFireActivity.shotSequence.getSoundBytesSize();
        ctl.pause();
        File tmp = new File(Splits.getExternalFilePath(), "tmpSplits.csv");
        // Pausing writes tmpSplits.csv in the background; split on "\n" with limit -1 it gives n +
        // 2 pieces: the header, n frame lines, and the empty piece after the final newline.
        waitFor(() -> tmp.exists() && new String(Files.readAllBytes(tmp.toPath())).split("\n", -1).length == n + 2);
        ctl.resume();
        TestSupport.idle();
        // After resume the table and all summary views must match exactly, and Save stays enabled
        // because the run is still unsaved.
        assertEquals(before, table());
        assertTrue(a.btSave.isEnabled());
        // Clear must empty the table, zero the status and shot count, and delete the temporary
        // file.
        TestSupport.menu(a, R.id.ai_clear);
        assertEquals(0, rows().size());
        assertEquals("0.00", text(R.id.tvStatus));
        assertEquals("0", text(R.id.tvShotCount));
        waitFor(() -> !tmp.exists());
    }

    @Test
    public void plotReanalysesCopyCancelKeepsOkApplies() throws Exception
    {
        start();
        // Bursts of 6 frames. The plot holds two series, the sound level per frame and the
        // threshold line.
        run(TimedRunFeed.install(90, 6, 30, 45, 70));
        String before = table();
        click(R.id.btPlot);
        AlertDialog dlg = TestSupport.latestDialog();
        XYPlot plot = dlg.findViewById(R.id.plot_shot_string);
        assertEquals(2, plot.getRegistry().size());
        assertEquals(LiveFireActivity.shotSequence.getSoundBytesSize(), plot.getRegistry().getSeriesList().get(0).size());
        double thr = y(plot, 1), peak = y(plot, 0);
        // Raising the threshold slider lifts the threshold line, and raising the echo-delay slider
        // lowers the peak of the level series.
        drag(dlg.findViewById(R.id.sbThreshold), 30);
        assertTrue(y(plot, 1) > thr);
        drag(dlg.findViewById(R.id.sbEchoDelay), 6);
        assertTrue(y(plot, 0) < peak);
        // Typing 150 sets the threshold line to 150.
        threshold(dlg, "150");
        assertEquals(150, y(plot, 1), 0.001);
        // Cancel must leave the table unchanged and the threshold at 55.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(before, table());
        assertEquals(55, a.minimumShotThreshold, 0);

        click(R.id.btPlot);
        dlg = TestSupport.latestDialog();
        drag(dlg.findViewById(R.id.sbThreshold), 30);
        drag(dlg.findViewById(R.id.sbEchoDelay), 6);
        threshold(dlg, "150");
        // OK applies and reanalyses: at a threshold of 150 no shot remains, and all three values
        // are written to preferences.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(a.getString(R.string.strNoShot), text(R.id.tvStatus));
        assertEquals(0, rows().size());
        assertEquals(150, prefs().getFloat("minimumShotThreshold", 0), 0);
        assertEquals(30, prefs().getInt("stdDevPtr", 0));
        assertEquals(6, prefs().getInt("mvAvgPtr", 0));
    }

    @Test
    public void plotTakesAPartlyTypedThresholdAndPinchesWithOneFrame() throws Exception
    {
        // A file with a single frame, and IsSaved false, so it is loaded as the current run at
        // start.
        Files.write(new File(Splits.getExternalFilePath(), "tmpSplits.csv").toPath(), "\"StageDrill/Drill\",\"Raw SPL\",\"Total Seconds\"\n\"d\",20.00,0.0000\n".getBytes());
        start("IsSaved", false);
        click(R.id.btPlot);
        AlertDialog dlg = TestSupport.latestDialog();
        // A pinch on a plot of one frame must not throw.
        TestSupport.pinch(dlg.findViewById(R.id.plot_shot_string));
        // "." alone does not parse as a number; after focus loss and OK the threshold must end at
        // 0.
        threshold(dlg, ".");
        EditText et = dlg.findViewById(R.id.etMinimumShotThreshold);
        et.getOnFocusChangeListener().onFocusChange(et, false);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, a.minimumShotThreshold, 0);
    }

    @Test
    public void analysisSkipsLeadAndBeepSumsSplitsMagAndParCut()
    {
        ShotSequence ss = sequence();
        ss.analyzeByStdDev();
        // The five lead bytes are dropped, leaving 90 frames. Frame 10 at 200 ms falls within the
        // 0.25 s beep and is ignored, and frames 25 and 26 form one shot. The splits are 25 × 20
        // ms = 0.5, then 0.3 and 0.5, totalling 1.3, so the average of the other splits is (0.3 +
        // 0.5) / 2 = 0.4.
        assertEquals(90, ss.getSoundBytesSize());
        assertEquals(3, ss.getOverallShotCnt());
        assertEquals(0.5, ss.getSoundByte(25).getSplitSeconds(), 0);
        assertEquals(0.3, ss.getSoundByte(40).getSplitSeconds(), 0);
        assertEquals(0.5, ss.getSoundByte(65).getSplitSeconds(), 0);
        assertEquals(1.3, ss.getTotalOfSplits(), 1e-9);
        assertEquals(1.3, ss.getOverallSeconds(), 1e-9);
        assertEquals(1.3, ss.getElapsedSeconds(), 1e-9);
        assertEquals(0.5, ss.getFirstSplitSeconds(), 0);
        assertEquals(0.4, ss.getOtherSplitAverage(), 1e-9);
        // Marking frame 40 as a magazine change and recalculating gives one magazine split of 0.3;
        // the other splits reduce to the 0.5 of frame 65, while the overall average stays 1.3 / 3.
        ss.getSoundByte(40).setIsMagChange(true);
        ss.calculateSplits();
        assertEquals(1, ss.getMagChgCnt());
        assertEquals(0.3, ss.getMagChgSplitAverage(), 1e-9);
        assertEquals(1, ss.getOtherSplitCnt());
        assertEquals(0.5, ss.getOtherSplitSeconds(), 1e-9);
        assertEquals(1.3 / 3, ss.getOverallSplitAverage(), 1e-9);

        ss = sequence();
        ss.setIsPar(true);
        ss.setParSeconds(1.0f);
        ss.analyzeByStdDev();
        // A 1.0 s par cuts the sequence after frame 50 (1000 ms), leaving 51 frames; the shot at
        // frame 65 is lost, so 2 shots totalling 0.8 remain.
        assertEquals(51, ss.getSoundBytesSize());
        assertEquals(2, ss.getOverallShotCnt());
        assertEquals(0.8, ss.getTotalOfSplits(), 1e-9);
    }

    @Test
    public void shotFileReadsColumnsByNameRoundsMillisAndStopsAtBadLine() throws Exception
    {
        a = TestSupport.start();
        File f = File.createTempFile("shots", ".csv");
        // The columns are in an order of their own, to show they are read by name. 1.0010 s rounds
        // to 1001 ms and 2.0100 s to 2010 ms, and an empty Mag Chg reads as false. The "x" level
        // stops the load, so the 3.0 line is never read and a load-issue dialog appears.
        Files.write(f.toPath(), ("\"StageDrill/Drill\",\"Mag Chg\",\"Raw SPL\",\"Total Seconds\"\n\"d\",,20.00,0.0000\n"
                + "\"d\",true,32000.00,1.0010\n\"d\",false,31000.00,2.0100\n\"d\",false,x,2.5\n\"d\",,20.00,3.0\n").getBytes());
        a.restoreCurrentShotSequence(f.getPath());
        ShotSequence ss = LiveFireActivity.shotSequence;
        assertEquals(3, ss.getSoundBytesSize());
        assertEquals(1001, ss.getSoundByte(1).getRawMillis());
        assertEquals(2010, ss.getSoundByte(2).getRawMillis());
        assertEquals(20, ss.getSoundByte(0).getOrgSpl(), 0);
        assertEquals(31000, ss.getSoundByte(2).getOrgSpl(), 0);
        assertFalse(ss.getSoundByte(0).isMagChange());
        assertTrue(ss.getSoundByte(1).isMagChange());
        assertFalse(ss.getSoundByte(2).isMagChange());
        assertEquals(a.getString(R.string.shot_file_load_issue), shadowOf(TestSupport.latestDialog()).getMessage().toString());
    }

    // ---- helpers

    private LiveFireActivity start(Object... prefs)
    {
        // Mode 0 is MODE_PRIVATE. StartBeepDelay defaults to 0.00, so runs begin without a delay
        // unless a test overrides it.
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("Splits", 0).edit();
        e.putString("StartBeepDelay", "0.00");
        // Arguments come as key and value pairs: Boolean and Float values get their own put, and
        // anything else is cast to String.
        for (int i = 0; i < prefs.length; i += 2)
        {
            String k = (String) prefs[i];
            Object v = prefs[i + 1];
            if (v instanceof Boolean)
                e.putBoolean(k, (Boolean) v);
            else if (v instanceof Float)
                e.putFloat(k, (Float) v);
            else
                e.putString(k, (String) v);
        }
        e.commit();
        // Granted before the build, so the activity makes no permission request during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ctl = Robolectric.buildActivity(LiveFireActivity.class).setup();
        TestSupport.idle();
        return a = ctl.get();
    }

    private void run(TimedRunFeed feed) throws Exception
    {
        click(R.id.startButton);
        feed.await();
        click(R.id.startButton);
    }

    private void click(int id)
    {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void idleFor(long ms)
    {
        // Advances only the main looper's virtual clock and runs the tasks that fall due; threads
        // running on real time are not affected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id)
    {
        return TestSupport.text(a.findViewById(id));
    }

    /** Five quiet lead bytes, then 90 frames of 20 ms, loud at 10 (in the beep), 25-26, 40 and 65. */
    private static ShotSequence sequence()
    {
        // Lead bytes sit at 900 to 980 ms, and the 90 frames start at 1000 ms, 20 ms apart.
        ShotSequence ss = new ShotSequence(15, 0, 55);
        ss.setBeepDurationSeconds(0.25);
        for (int i = 0; i < 5; i++)
            ss.addShot(new SoundByte(5, 900 + i * 20L));
        for (int i = 0; i < 90; i++)
            ss.addShot(new SoundByte(i == 10 || i == 25 || i == 26 || i == 40 || i == 65 ? 32000 : 20, 1000 + i * 20L));
        return ss;
    }

    private static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Splits", 0);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception
    {
        // Polls every 10 ms for up to 5 s and idles the main looper on each pass, so that results
        // posted from background threads are delivered.
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(10))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestSupport.idle();
        }
    }

    private static void drag(SeekBar sb, int to)
    {
        // Calls the listener's start and stop tracking around the change, as a real drag would, so
        // handlers that act on stop-tracking also run.
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        sb.setProgress(to);
        l.onStopTrackingTouch(sb);
    }

    private static void threshold(AlertDialog dlg, String value)
    {
        EditText et = dlg.findViewById(R.id.etMinimumShotThreshold);
        et.setText(value);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    /** Highest y of the plot's series i (0 sound level, 1 threshold). */
    private static double y(XYPlot plot, int i)
    {
        XYSeries s = plot.getRegistry().getSeriesList().get(i);
        // Starting at 0 means a series with only negative values reads as 0.
        double max = 0;
        for (int k = 0; k < s.size(); k++)
            max = Math.max(max, s.getY(k).doubleValue());
        return max;
    }

    private String table()
    {
        StringBuilder sb = new StringBuilder();
        // A fingerprint of the run: every row joined with "|", then the summary views, compared
        // before and after an action.
        for (String[] row : rows())
            sb.append(String.join("|", row)).append('\n');
        for (int id : new int[]{R.id.tvStatus, R.id.tvShotCount, R.id.tv1stShot, R.id.tvSplitsAvg, R.id.tvOverallSplitAvg, R.id.tvMagSplitsAvg})
            sb.append(text(id)).append(' ');
        return sb.toString();
    }

    private static double num(String s)
    {
        return Double.parseDouble(s);
    }

    private List<String[]> rows()
    {
        TableLayout t = a.findViewById(R.id.tblSplits);
        List<String[]> rows = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int r = 1; r < t.getChildCount(); r++)
        {
            TableRow row = (TableRow) t.getChildAt(r);
            String[] cells = new String[row.getChildCount()];
            for (int c = 0; c < cells.length; c++)
                cells[c] = TestSupport.text((TextView) row.getChildAt(c));
            rows.add(cells);
        }
        return rows;
    }
}
