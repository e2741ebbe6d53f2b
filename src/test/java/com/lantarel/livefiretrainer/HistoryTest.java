package com.lantarel.livefiretrainer;

import static com.lantarel.livefiretrainer.TestSupport.idle;
import static com.lantarel.livefiretrainer.TestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
	static final String HEAD = "\"StageDrill/Drill\",\"String ID (Time)\",\"Shot Seq\",\"Splits\",\"Elapsed Splits\",\"Total Seconds\",\"Mag Chg\",\"Raw SPL\",\"DB(est)\",\"MA\",\"Std Dev\",\"Threshold\",\"Avg\",\"Span\",\"Stat ID\",\"Beep Duration\"\n";
	static final int[] SUMMARY = {R.id.tvStageSummary, R.id.tvGun, R.id.tvPerson, R.id.smReps, R.id.smShots, R.id.smAvgShots, R.id.smAvgSec, R.id.smFirstShot, R.id.smMagChg, R.id.smSplit, R.id.smAvgShot, R.id.smPct, R.id.smHitFactor};
	static final int[] DETAIL = {R.id.tvDtlDate, R.id.lldetail_total_shots, R.id.lldetail_total_seconds, R.id.lldetail_total_avg, R.id.lldetail_1st_shot, R.id.lldetail_split_cnt, R.id.lldetail_split_seconds, R.id.lldetail_split_avg, R.id.lldetail_mag_cnt, R.id.lldetail_mag_seconds, R.id.lldetail_mag_avg, R.id.lldetail_hits, R.id.lldetail_misses, R.id.lldetail_accuracy_avg};

	LiveFireActivity a;
	long drillA, drillB, g1, g2, ann, bob;

	/** Starts the app with a 0.5 s miss penalty and the masters Drill A/B, G1/G2, Ann/Bob. */
	void start()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("Splits", 0).edit().putFloat("delayTime4HitMiss", 0.5f).commit();
		a = TestSupport.start();
		drillA = master("stage_master", "stage_name", "Drill A");
		drillB = master("stage_master", "stage_name", "Drill B");
		g1 = master("gun_master", "gun_name", "G1");
		g2 = master("gun_master", "gun_name", "G2");
		ann = master("person_master", "person_name", "Ann");
		bob = master("person_master", "person_name", "Bob");
	}

	long master(String table, String col, String name)
	{
		ContentValues v = new ContentValues();
		v.put(col, name);
		return a.sqlHelper.dbSQL.insert(table, null, v);
	}

	static String day(int daysAgo)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	/** A saved run as SaveShotSequence leaves it: a stage_stats row and its shot CSV (3 shots). f: shots, seconds, first, mags, mag s, splits, split s, scored, hits. */
	long run(String dt, long stage, long gun, long person, double... f)
	{
		String[] cols = {"total_shots", "total_seconds", "first_shot_seconds", "mag_changes", "mag_change_seconds", "split_count", "split_seconds", "score_shots", "score_hits"};
		ContentValues v = new ContentValues();
		v.put("dtShot", dt);
		v.put("fk_stage_master", stage);
		v.put("fk_gun_master", gun);
		v.put("fk_person_master", person);
		v.put("beep_duration", 0.25f);
		for (int i = 0; i < cols.length; i++)
			v.put(cols[i], f[i]);
		long id = a.sqlHelper.dbSQL.insert("stage_stats", null, v);
		write(csv(dt), name("stage_master", "stage_name", stage), dt, id);
		return id;
	}

	static void write(File file, String stage, String dt, long id)
	{
		ShotSequence s = new ShotSequence(55);
		for (int i = 0; i < 150; i++)
			s.addShot(new SoundByte((i >= 50 && i < 53) || (i >= 75 && i < 78) || (i >= 105 && i < 108) ? 20000 : 100, i * 20L));
		s.setBeepDurationSeconds(0.25);
		s.analyzeByStdDev();
		StringBuilder b = new StringBuilder(HEAD);
		double el = 0;
		for (int i = 0; i < s.getSoundBytesSize(); i++)
		{
			SoundByte x = s.getSoundByte(i);
			double sp = x.getSplitSeconds(), zb = x.getZeroBaseMillis() / 1000d;
			el += sp;
			b.append(String.format("\"%s\",\"%s\"", i == 0 ? stage : "", i == 0 ? dt : ""));
			b.append(sp > 0 ? String.format(Locale.US, ",%d,%.2f,%.2f,%.2f,%b", x.getSplitSeq(), sp, el, zb, x.isMagChange()) : String.format(Locale.US, ",,,,%.4f,", zb));
			b.append(String.format(Locale.US, ",%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%d,%.2f\n", x.getSplRaw(), x.getRmsRaw(), x.getMovingAverge(), x.getStdDev(), x.getStdDevThreshold(), x.getAverage(), x.getMvAvgSpan(), id, 0.25));
		}
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file))
		{
			w.write(b.toString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	File csv(String dt)
	{
		return new File(a.helpers.getShotStringFullPath(dt, false));
	}

	String name(String table, String col, long id)
	{
		return query("select " + col + " from " + table + " where _ID = " + id);
	}

	String query(String sql)
	{
		try (Cursor c = a.sqlHelper.dbSQL.rawQuery(sql, null))
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Does the action and waits until the list gets its new adapter. */
	static ListView load(AlertDialog d, int listId, Runnable action)
	{
		ListView lv = d.findViewById(listId);
		ListAdapter old = lv.getAdapter();
		action.run();
		await(() -> lv.getAdapter() != null && lv.getAdapter() != old);
		return lv;
	}

	static String row(ListView lv, int i, int[] ids)
	{
		View v = lv.getAdapter().getView(i, null, lv);
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(TestSupport.text(v.findViewById(id)));
		return b.toString();
	}

	static List<String> rows(ListView lv, int[] ids)
	{
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(row(lv, i, ids));
		return l;
	}

	static void click(ListView lv, int i, int buttonId)
	{
		lv.getAdapter().getView(i, null, lv).findViewById(buttonId).performClick();
		idle();
	}

	static void button(AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		idle();
	}

	static String message(AlertDialog d)
	{
		return String.valueOf(shadowOf(d).getMessage());
	}

	static String text(View root, int id)
	{
		return TestSupport.text(root.findViewById(id));
	}

	static List<String> titles(XYPlot p)
	{
		List<String> l = new ArrayList<>();
		for (XYSeries x : p.getRegistry().getSeriesList())
			l.add(x.getTitle());
		return l;
	}

	AlertDialog details(AlertDialog s, int i)
	{
		click(s.findViewById(R.id.llSummary), i, R.id.ibDrillDetail);
		AlertDialog d = latestDialog();
		await(() -> ((ListView) d.findViewById(R.id.llDetail)).getAdapter() != null);
		return d;
	}

	/** Summary, first row's details, the run's fix button, then the given button of the prompt. */
	void fix(int run, int which)
	{
		AlertDialog d = details(summary(), 0);
		click(d.findViewById(R.id.llDetail), run, R.id.ibDrillFix);
		button(latestDialog(), which);
	}

	String mainScreen()
	{
		View m = a.findViewById(android.R.id.content);
		return text(m, R.id.tvDrill) + "|" + text(m, R.id.tvPerson) + "|" + text(m, R.id.tvGun) + "|" + text(m, R.id.startButton);
	}

	AlertDialog summary()
	{
		TestSupport.menu(a, R.id.ai_show_summary);
		AlertDialog d = latestDialog();
		await(() -> ((ListView) d.findViewById(R.id.llSummary)).getAdapter() != null);
		return d;
	}

	void pickDate(AlertDialog d, int fieldId, int daysAgo)
	{
		load(d, R.id.llSummary, () -> {
			d.findViewById(fieldId).performClick();
			DatePickerDialog p = (DatePickerDialog) latestDialog();
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -daysAgo);
			p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			button(p, AlertDialog.BUTTON_POSITIVE);
		});
	}

	/** Opens the summary's gun or person dialog in filter mode, taps the named row (if any) and presses the button. */
	void filter(AlertDialog d, int fieldId, String pick, int which)
	{
		load(d, R.id.llSummary, () -> {
			d.findViewById(fieldId).performClick();
			AlertDialog f = latestDialog();
			ListView lv = f.findViewById(R.id.listStages);
			for (int i = 0; pick != null && i < lv.getAdapter().getCount(); i++)
				if (row(lv, i, new int[] {R.id.tvListExerciseName}).equals(pick))
					lv.performItemClick(null, i, i);
			button(f, which);
		});
	}

	static List<String> names(AlertDialog d)
	{
		return rows(d.findViewById(R.id.llSummary), new int[] {R.id.tvStageSummary, R.id.tvGun, R.id.tvPerson});
	}

	@Test
	public void summaryGroupsByDrillGunPersonInDateRangeAndFilters()
	{
		start();
		AlertDialog d = summary();
		assertEquals(a.getString(R.string.tvNoSummaryB), TestSupport.text(d.findViewById(R.id.tvNoSummary)));
		button(d, AlertDialog.BUTTON_NEUTRAL);
		run(day(10) + " 09:00:00", drillA, g1, ann, 6, 6.0, 1.2, 1, 2.0, 4, 2.8, 10, 8);
		run(day(5) + " 09:00:00", drillA, g1, ann, 4, 3.0, 0.8, 0, 0, 3, 1.2, 0, 0);
		run(day(5) + " 10:00:00", drillA, g2, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 3, 3);
		run(day(3) + " 09:00:00", drillA, g1, bob, 2, 1.5, 1.0, 0, 0, 1, 0.5, 0, 0);
		run(day(40) + " 09:00:00", drillB, g1, ann, 2, 1.5, 1.0, 0, 0, 1, 0.5, 0, 0);
		d = summary();
		ListView lv = d.findViewById(R.id.llSummary);
		assertEquals(View.GONE, d.findViewById(R.id.tvNoSummary).getVisibility());
		assertEquals(List.of("Drill A|G1|Ann|2 (1)|10|5.00|4.50 (7.00)|1.00|2.00|0.57|0.90|80.00|8/2",
				"Drill A|G1|Bob|1 (0)|2|2.00|1.50 (n/a)|1.00|0.00|0.50|0.75|N/A|N/A",
				"Drill A|G2|Ann|1 (1)|3|3.00|2.00 (2.00)|1.00|0.00|0.50|0.67|100.00|3/0",
				"Drill B|G1|Ann|1 (0)|2|2.00|1.50 (n/a)|1.00|0.00|0.50|0.75|N/A|N/A"), rows(lv, SUMMARY));
		pickDate(d, R.id.etFromDt, 5);
		lv = d.findViewById(R.id.llSummary);
		assertEquals(List.of("Drill A|G1|Ann|1 (0)", "Drill A|G1|Bob|1 (0)", "Drill A|G2|Ann|1 (1)"), rows(lv, new int[] {R.id.tvStageSummary, R.id.tvGun, R.id.tvPerson, R.id.smReps}));
		filter(d, R.id.tvPerson, "Bob", AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Drill A|G1|Bob"), names(d));
		filter(d, R.id.tvPerson, null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Drill A|G1|Bob"), names(d));
		filter(d, R.id.tvPerson, null, AlertDialog.BUTTON_NEUTRAL);
		filter(d, R.id.tvGun, "G2", AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Drill A|G2|Ann"), names(d));
		filter(d, R.id.tvGun, null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Drill A|G2|Ann"), names(d));
		assertEquals("G2", TestSupport.text(d.findViewById(R.id.tvGun)));
		filter(d, R.id.tvGun, null, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(a.getString(R.string.sAllWeapons), TestSupport.text(d.findViewById(R.id.tvGun)));
		pickDate(d, R.id.etThruDt, 4);
		assertEquals(List.of("Drill A|G1|Ann", "Drill A|G2|Ann"), names(d));
	}

	@Test
	public void detailsListRunsNewestFirstAndDeleteRemovesRunAndCsv()
	{
		start();
		String old = day(10) + " 09:00:00", recent = day(5) + " 09:00:00";
		long r1 = run(old, drillA, g1, ann, 6, 6.0, 1.2, 1, 2.0, 4, 2.8, 10, 8);
		run(recent, drillA, g1, ann, 4, 3.0, 0.8, 0, 0, 3, 1.2, 0, 0);
		run(day(5) + " 10:00:00", drillA, g2, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 3, 3);
		AlertDialog s = summary();
		AlertDialog d = details(s, 0);
		ListView lv = d.findViewById(R.id.llDetail);
		assertEquals(List.of(recent + "|4|3.00|0.75|0.80|3|1.20|0.40|0|0.00|0.00|n/a|n/a|n/a",
				old + "|6|6.00|1.00|1.20|4|2.80|0.70|1|2.00|2.00|8|2|80.00"), rows(lv, DETAIL));
		View scored = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.VISIBLE, scored.findViewById(R.id.trAdjElapsed).getVisibility());
		assertTrue(text(scored, R.id.tvAdjElapsed).contains("7.00"));
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.trAdjElapsed).getVisibility());
		click(lv, 1, R.id.ibDrillDelete);
		button(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", query("select count(*) from stage_stats where _id = " + r1));
		assertFalse(csv(old).exists());
		assertTrue(csv(recent).exists());
		assertEquals(List.of(recent), rows(lv, new int[] {R.id.tvDtlDate}));
		load(s, R.id.llSummary, () -> button(d, AlertDialog.BUTTON_NEUTRAL));
		assertEquals("Drill A|G1|Ann|1 (0)|4", row(s.findViewById(R.id.llSummary), 0, new int[] {R.id.tvStageSummary, R.id.tvGun, R.id.tvPerson, R.id.smReps, R.id.smShots}));
	}

	@Test
	public void chartsPlotRunsAndShotCsv()
	{
		start();
		String recent = day(5) + " 09:00:00";
		run(day(10) + " 09:00:00", drillA, g1, ann, 6, 6.0, 1.2, 1, 2.0, 4, 2.8, 10, 8);
		run(recent, drillA, g1, ann, 4, 3.0, 0.8, 0, 0, 3, 1.2, 0, 0);
		run(day(3) + " 09:00:00", drillA, g1, bob, 2, 1.5, 1.0, 0, 0, 1, 0.5, 0, 0);
		AlertDialog s = summary();
		ListView lv = s.findViewById(R.id.llSummary);
		click(lv, 0, R.id.ibDrillGraph);
		AlertDialog c = latestDialog();
		XYPlot plot = c.findViewById(R.id.plot);
		await(() -> plot.getRegistry().size() > 0);
		assertEquals(List.of("Splits", "1st shot", "Mag change", "Drill time"), titles(plot));
		assertTrue(plot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.BOTTOM));
		((CheckBox) c.findViewById(R.id.chkSplits)).setChecked(false);
		((CheckBox) c.findViewById(R.id.chkScoredStage)).setChecked(true);
		assertEquals(List.of("1st shot", "Mag change", "Drill time", "Scored time"), titles(plot));
		XYSeries stage = plot.getRegistry().getSeriesList().get(2), scoredTime = plot.getRegistry().getSeriesList().get(3);
		assertEquals(List.of(6.0, 3.0, 7.0), List.of(stage.getY(0), stage.getY(1), scoredTime.getY(0)));
		assertEquals(null, scoredTime.getY(1));
		button(c, AlertDialog.BUTTON_POSITIVE);
		click(lv, 1, R.id.ibDrillGraph);
		await(() -> message(latestDialog()).equals(a.getString(R.string.only_one_shot)));

		AlertDialog d = details(s, 0);
		ListView dl = d.findViewById(R.id.llDetail);
		click(dl, 0, R.id.ibChart);
		AlertDialog h = latestDialog();
		assertEquals(4, ((android.widget.TableLayout) h.findViewById(R.id.tblSplits)).getChildCount());
		XYPlot hp = h.findViewById(R.id.plot_history);
		assertEquals(List.of(a.getString(R.string.audio), a.getString(R.string.intensity)), titles(hp));
		assertTrue(hp.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.BOTTOM));
		double threshold = 0, maxLevel = 0;
		try
		{
			for (String l : Files.readAllLines(csv(recent).toPath()).subList(1, 100))
				threshold = threshold > 0 ? threshold : Double.parseDouble(l.split(",")[11]);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		XYSeries level = hp.getRegistry().getSeriesList().get(0), line = hp.getRegistry().getSeriesList().get(1);
		for (int i = 0; i < line.size(); i++)
		{
			assertEquals(threshold, line.getY(i).doubleValue(), 1e-9);
			maxLevel = Math.max(maxLevel, level.getY(i).doubleValue());
		}
		assertTrue(threshold > 0 && maxLevel > threshold);
		button(h, AlertDialog.BUTTON_POSITIVE);
		assertTrue(csv(recent).delete());
		click(dl, 0, R.id.ibChart);
		assertEquals(a.getString(R.string.missing_audio_file_chart), message(latestDialog()));
	}

	@Test
	public void historyChartListsASplitOnTheLastRowAndTakesDragsWithOneRow() throws Exception
	{
		start();
		String dt = day(5) + " 09:00:00";
		long id = run(dt, drillA, g1, ann, 4, 3.0, 0.8, 0, 0, 3, 1.2, 0, 0);
		Files.write(csv(dt).toPath(), ("\"\",\"\",4,0.50,1.30,3.0000,false,20000.00,20000.00,20000.00,1.00,100.00,50.00,3," + id + ",0.25\n").getBytes(), StandardOpenOption.APPEND);
		ListView dl = details(summary(), 0).findViewById(R.id.llDetail);
		click(dl, 0, R.id.ibChart);
		assertEquals(5, ((TableLayout) latestDialog().findViewById(R.id.tblSplits)).getChildCount());
		button(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Files.write(csv(dt).toPath(), Files.readAllLines(csv(dt).toPath()).subList(0, 2));
		click(dl, 0, R.id.ibChart);
		View plot = latestDialog().findViewById(R.id.plot_history);
		TestSupport.touch(plot, MotionEvent.ACTION_DOWN, 100);
		TestSupport.touch(plot, MotionEvent.ACTION_MOVE, 50);
		TestSupport.pinch(plot);
	}

	@Test
	public void deletePromptNamesARowWithAMissingGun()
	{
		start();
		run(day(5) + " 09:00:00", drillA, 99, ann, 4, 3.0, 0.8, 0, 0, 3, 1.2, 0, 0);
		click(summary().findViewById(R.id.llSummary), 0, R.id.ibDrillDelete);
		assertEquals("Delete all results of the drill Drill A with  by Ann?", message(latestDialog()));
	}

	@Test
	public void deleteSummaryRowRemovesAllItsRunsAndCsvs()
	{
		start();
		String r1 = day(10) + " 09:00:00", r2 = day(5) + " 09:00:00", other = day(5) + " 10:00:00";
		run(r1, drillA, g1, ann, 6, 6.0, 1.2, 1, 2.0, 4, 2.8, 10, 8);
		run(r2, drillA, g1, ann, 4, 3.0, 0.8, 0, 0, 3, 1.2, 0, 0);
		run(other, drillA, g2, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 3, 3);
		File legacy = new File(a.helpers.getShotStringFullPath(r2, true));
		assertTrue(csv(r2).renameTo(legacy));
		AlertDialog s = summary();
		click(s.findViewById(R.id.llSummary), 0, R.id.ibDrillDelete);
		AlertDialog q = latestDialog();
		assertEquals("Delete all results of the drill Drill A with G1 by Ann?", message(q));
		button(q, AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", query("select count(*) from stage_stats where fk_gun_master = " + g1));
		assertFalse(csv(r1).exists() || legacy.exists());
		assertTrue(csv(other).exists());
		assertEquals(List.of("Drill A|G2|Ann"), names(s));
	}

	@Test
	public void fixLoadsRunInHistoryModeSavesBackOrCancels()
	{
		start();
		String dt = day(5) + " 09:00:00";
		long r = run(dt, drillA, g1, ann, 5, 4.0, 1.0, 0, 0, 4, 3.0, 3, 2);
		String active = mainScreen();
		fix(0, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Drill A|Ann|G1|" + a.getString(R.string.btStart_Cancel) + "\n(" + dt + ")", mainScreen());
		View m = a.findViewById(android.R.id.content);
		assertEquals("3|2|1", text(m, R.id.tvShotCount) + "|" + text(m, R.id.tvHits) + "|" + text(m, R.id.tvMisses));
		File f = csv(dt);
		assertTrue(f.setLastModified(0));
		((android.widget.SeekBar) a.findViewById(R.id.sbScore)).setProgress(3);
		a.btSave.performClick();
		await(() -> mainScreen().equals(active));
		assertEquals("3|3|3", query("select total_shots || '|' || score_shots || '|' || score_hits from stage_stats where _id = " + r));
		assertTrue(f.lastModified() > 0);
		try
		{
			String first = Files.readAllLines(f.toPath()).get(1);
			assertTrue(first, first.startsWith("\"Drill A\",\"" + dt + "\"") && first.contains("," + r + ",0.25"));
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(e);
		}
		fix(0, AlertDialog.BUTTON_POSITIVE);
		((android.widget.SeekBar) a.findViewById(R.id.sbScore)).setProgress(1);
		a.findViewById(R.id.startButton).performClick();
		idle();
		assertEquals(active, mainScreen());
		assertEquals("3", query("select score_hits from stage_stats where _id = " + r));
	}

	@Test
	public void fixOfRunWhoseDrillIsGoneLoadsDefaultDrill()
	{
		start();
		String dt = day(5) + " 09:00:00";
		run(dt, drillB, g1, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 0, 0);
		AlertDialog d = details(summary(), 0);
		a.sqlHelper.dbSQL.delete("stage_master", "_ID = " + drillB, null);
		click(d.findViewById(R.id.llDetail), 0, R.id.ibDrillFix);
		button(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.default_drill) + "|Ann|G1|" + a.getString(R.string.btStart_Cancel) + "\n(" + dt + ")", mainScreen());
	}

	@Test
	public void secondFixKeepsOnlyItsOwnMagChanges() throws Exception
	{
		start();
		long f = run(day(6) + " 09:00:00", drillA, g1, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 0, 0);
		long g = run(day(5) + " 09:00:00", drillA, g1, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 0, 0);
		File fc = csv(day(6) + " 09:00:00");
		Files.writeString(fc.toPath(), Files.readString(fc.toPath()).replaceFirst("(\n\"\",\"\",2,(?:[^,]*,){3})false", "$1true"));
		TableLayout t = a.findViewById(R.id.tblSplits);
		for (long id : new long[] {f, g})
		{
			fix(id == f ? 1 : 0, AlertDialog.BUTTON_POSITIVE);
			assertEquals(id == f ? "2mag" : "2", ((TextView) ((TableRow) t.getChildAt(2)).getChildAt(0)).getText().toString());
			a.btSave.performClick();
			await(() -> !mainScreen().contains("("));
		}
		assertEquals("1|0", query("select a.mag_changes || '|' || b.mag_changes from stage_stats a, stage_stats b where a._id = " + f + " and b._id = " + g));
	}

	@Test
	public void saveThenFixSavesTheUnsavedRunFirst()
	{
		write(new File(Splits.getExternalFilePath(), "tmpSplits.csv"), "x", "", 0);
		RuntimeEnvironment.getApplication().getSharedPreferences("Splits", 0).edit().putBoolean("IsSaved", false).commit();
		start();
		assertTrue(a.btSave.isEnabled());
		String dt = day(5) + " 09:00:00";
		run(dt, drillA, g1, ann, 3, 2.0, 1.0, 0, 0, 2, 1.0, 3, 2);
		fix(0, AlertDialog.BUTTON_NEUTRAL);
		await(() -> mainScreen().startsWith("Drill A|Ann|G1|"));
		String saved = query("select dtShot from stage_stats where dtShot <> '" + dt + "'");
		assertTrue(csv(saved).exists());
		assertEquals("3", query("select total_shots from stage_stats where dtShot = '" + saved + "'"));
	}

	@Test
	public void rangeCoversWholeFromAndThruDaysInSummaryDetailsAndChart()
	{
		start();
		run(day(8) + " 23:59:59", drillA, g1, ann, 2, 1.0, 0.5, 0, 0, 1, 0.5, 0, 0);
		run(day(7) + " 00:00:00", drillA, g1, ann, 2, 1.0, 0.5, 0, 0, 1, 0.5, 0, 0);
		run(day(6) + " 23:59:59", drillA, g1, ann, 3, 2.0, 0.5, 0, 0, 2, 1.5, 0, 0);
		run(day(5) + " 00:00:00", drillA, g1, ann, 2, 1.0, 0.5, 0, 0, 1, 0.5, 0, 0);
		run(day(6) + " 12:00:00", drillA, 99, ann, 2, 1.0, 0.5, 0, 0, 0, 0, 4, 3);
		AlertDialog s = summary();
		pickDate(s, R.id.etFromDt, 7);
		pickDate(s, R.id.etThruDt, 6);
		assertEquals(List.of("Drill A|Unknown-99|Ann|1 (1)|2|2.00|1.00 (1.50)|0.50|0.00|0.00|0.50|75.00|3/1",
				"Drill A|G1|Ann|2 (0)|5|2.50|1.50 (n/a)|0.50|0.00|0.67|0.60|N/A|N/A"), rows(s.findViewById(R.id.llSummary), SUMMARY));
		AlertDialog d = details(s, 1);
		assertEquals(List.of(day(6) + " 23:59:59", day(7) + " 00:00:00"), rows(d.findViewById(R.id.llDetail), new int[] {R.id.tvDtlDate}));
		button(d, AlertDialog.BUTTON_NEUTRAL);
		click(s.findViewById(R.id.llSummary), 1, R.id.ibDrillGraph);
		XYPlot plot = latestDialog().findViewById(R.id.plot);
		await(() -> plot.getRegistry().size() > 0);
		assertEquals(2, plot.getRegistry().getSeriesList().get(0).size());
	}
}
