/*
 * Draws a line chart of per-stage averages (first shot, splits, magazine changes, stage time, and
 * stage time plus miss penalties) for a list of StageSummary items, using androidplot. show()
 * builds the layout, binds each series checkbox to setChartSeries, locates the plot and then asks
 * ThreadLoadSummaryChart to load the data. loadChart turns stageDetails into one SimpleXYSeries
 * per measure and its formatter, then calls setChartSeries, which puts only the checked series on
 * the plot and redraws it. The checkboxes and plot are shared state filled in by show, so
 * loadChart only works after show has bound them.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.threads.ThreadLoadSummaryChart;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The caller sets df, the display strings and the record keys before calling show; the title and
 * header text are read from them there.
 */
public class DlgChart {
    public LiveFireActivity df;

    public TextView				tvChartStatus;

    public String           	strGun;
    public String           	strPerson;
    public String           	strDrill;
    public String           	strFrom;
    public String           	strThru;

    public long					fkGun;
    public long					fkPerson;
    public long					idStageMaster;

    public XYPlot plot;
    public ArrayList<StageSummary> stageDetails;
    /**
     * One x-axis label per stage, indexed like stageDetails; the bottom-axis formatter looks
     * labels up here by point index.
     */
    private String[] domainLabels = {""};

    private LineAndPointFormatter lpfSplits;
    private XYSeries xySplits;
    private CheckBox cbSplits;

    private LineAndPointFormatter lpfFirstShot;
    private XYSeries xyFirstShot;
    private CheckBox cb1stShot;

    private LineAndPointFormatter lpfStage;
    private XYSeries xyStage;
    private CheckBox cbStage;

    /**
     * Becomes true during loadChart if any stage has maxPoints above zero; this decides whether
     * the scored-stage checkbox is shown.
     */
    private boolean				hasScoredStrings;
    private LineAndPointFormatter lpfScoredStage;
    private XYSeries xyScoredStage;
    private CheckBox cbScoredStage;

    private LineAndPointFormatter lpfMagChg;
    private XYSeries xyMagChg;
    private CheckBox cbMagChg;

    /**
     * Chooses the label style and bottom padding: true when stage IDs differ in their first ten
     * characters.
     */
    boolean				bHasMultipleDays = false;

    // Context of the current activity
    private Context _context = null;

    final ThreadLocal<DlgSummary> dlgSummary = new ThreadLocal<>();

    DlgChart(Context context) {
        _context = context;
    }

    /**
     * Rebuilds every series from stageDetails. With fewer than two stages nothing is built and an
     * alert is shown instead.
     */
    public void loadChart() {

        hasScoredStrings = false;

        // All arrays are sized to the stage count so index i in each of them matches
        // stageDetails.get(i) and domainLabels[i].
        domainLabels = new String[stageDetails.size()];

        Number[] splits = new Number[stageDetails.size()];
        Number[] firstShots = new Number[stageDetails.size()];
        Number[] stageSecs = new Number[stageDetails.size()];
        Number[] scoredStageSecs = new Number[stageDetails.size()];
        Number[] magChanges = new Number[stageDetails.size()];


        if (stageDetails.size() >= 2) {
            // check for multiple DATES in the stageDetails ...
            String strDate1 = stageDetails.get(0).getStringID().substring(0, 10);
            bHasMultipleDays = false;

            // Stops at the first ID whose first ten characters differ from the first stage's; if
            // none differ, the flag stays false.
            for (int i = 0; i < stageDetails.size(); i++) {
                if (!(strDate1.equals(stageDetails.get(i).getStringID().substring(0, 10)))) {
                    bHasMultipleDays = true;
                    break;
                }
            }

            for (int i1 = 0; i1 < stageDetails.size(); i1++) {
                StageSummary ss = stageDetails.get(i1);

                // With several days, the label is the first ten characters of the ID; otherwise it
                // is characters 11 to 15, which are enough to tell stages apart within one shared
                // prefix.
                if (bHasMultipleDays) {
                    domainLabels[i1] = ss.getStringID().substring(0, 10);
                } else {
                    domainLabels[i1] = ss.getStringID().substring(11, 16);
                }

                firstShots[i1] = ss.getAvgFirstShot();

                splits[i1] = ss.getAvgSplits();

                stageSecs[i1] = ss.getAvgStageSeconds();

                // Scored stages get a penalised time: an average of 8.0 s with 2 missed points and
                // a 1.5 s penalty gives 8.0 + 2 × 1.5 = 11.0.
                if (ss.getMaxPoints() > 0) {
                    scoredStageSecs[i1] = ss.getAvgStageSeconds() + ss.getMissedPoints() * df.delayTime4HitMiss;
                    hasScoredStrings = true;
                } else {
                    // Unscored stages get no value at that index in the scored series, though the
                    // index is kept so points stay in line with the labels.
                    scoredStageSecs[i1] = null;
                }

                magChanges[i1] = ss.getAvgMagChange();

            }

            // if cost/hit is ZERO, we will hide the scored time ...
            if (df.delayTime4HitMiss <= 0f) {
                cbScoredStage.setVisibility(View.GONE);
            } else if (cbScoredStage != null) {
                if (hasScoredStrings) {
                    cbScoredStage.setVisibility(View.VISIBLE);
                } else {
                    cbScoredStage.setVisibility(View.GONE);
                }
            }

            // create some XYSeries
            xySplits = new SimpleXYSeries(
                    Arrays.asList(splits), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                    "Splits");
            // Y_VALS_ONLY makes each point's x value its array index (0, 1, 2, ...), and the
            // bottom-axis formatter relies on this.
            xyFirstShot = new SimpleXYSeries(
                    Arrays.asList(firstShots), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                    df.getString(R.string.graph_1st_shot));
            xyStage = new SimpleXYSeries(
                    Arrays.asList(stageSecs), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                    df.getString(R.string.graph_stage_drill));

            xyScoredStage = new SimpleXYSeries(
                    Arrays.asList(scoredStageSecs), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                    df.getString(R.string.graph_scored_stage_drill));

            xyMagChg = new SimpleXYSeries(
                    Arrays.asList(magChanges), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                    df.getString(R.string.graph_mag_chg));

            // create formatters to use for drawing a series using LineAndPointRenderer
            // and configure them from xml:

            lpfSplits = new LineAndPointFormatter(_context, R.xml.lpf_splits);
            // Clearing the point-label formatter stops values from being printed beside each
            // point; line and point styles come from the XML resources.
            lpfSplits.setPointLabelFormatter(null);

            lpfFirstShot = new LineAndPointFormatter(_context, R.xml.lpf_first_shot);
            lpfFirstShot.setPointLabelFormatter(null);

            lpfStage = new LineAndPointFormatter(_context, R.xml.lpf_stage);
            lpfStage.setPointLabelFormatter(null);

            lpfScoredStage = new LineAndPointFormatter(_context, R.xml.lpf_stage_scored);
            lpfScoredStage.setPointLabelFormatter(null);

            lpfMagChg = new LineAndPointFormatter(_context, R.xml.lpf_mag_chg);
            lpfMagChg.setPointLabelFormatter(null);

            // Runs only after every series and formatter above exists, because it may add any of
            // them to the plot.
            setChartSeries();

        } else {
            df.helpers.alert(df.getString(R.string.only_one_shot));
        }

    }

    /**
     * Called from loadChart and from each checkbox change; it rebuilds the plot's contents from
     * the current check states every time.
     */
    private void setChartSeries() {
        if (stageDetails.size() < 2) {
            df.helpers.alert("Only one shot. Cannot graph.");
        } else {
            // Clears the plot first so unchecked series disappear and checked ones are not added
            // twice.
            plot.clear();
            if (cbSplits.isChecked()) plot.addSeries(xySplits, lpfSplits);
            if (cb1stShot.isChecked()) plot.addSeries(xyFirstShot, lpfFirstShot);
            if (cbMagChg.isChecked()) plot.addSeries(xyMagChg, lpfMagChg);
            if (cbStage.isChecked()) plot.addSeries(xyStage, lpfStage);
            // Even while the scored checkbox is hidden, its checked state still decides whether
            // the scored series is added.
            if (cbScoredStage.isChecked()) plot.addSeries(xyScoredStage, lpfScoredStage);

            // The longer multi-day labels get 75 units of bottom padding; single-day labels need
            // 15.
            if (bHasMultipleDays) {
                plot.getGraph().setPaddingBottom(75);
            } else {
                plot.getGraph().setPaddingBottom(15);
            }
            plot.getGraph().setPaddingLeft(25);

            // The legend is 25 pixels tall and spans the full width (relative 1.0), placed 10
            // pixels from the left and bottom edges.
            plot.getLegend().setSize(new Size(25, SizeMode.ABSOLUTE, 1.0f, SizeMode.RELATIVE));
            plot.getLegend().setPaddingBottom(5);

            plot.getLegend().setPositionMetrics(new PositionMetrics(10, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                    10, VerticalPositioning.ABSOLUTE_FROM_BOTTOM, Anchor.LEFT_BOTTOM));

            // Create a formatter to format the domain values for display.
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                @Override
                public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                    // Rounds the axis value to the nearest index: a tick at 2.0 shows
                    // domainLabels[2]. A value outside the array's range would throw.
                    int i = Math.round(((Number) object).floatValue());
                    return buffer.append(domainLabels[i]);
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    // Only used for display, so parsing back to a value is not supported and
                    // returns null.
                    return null;
                }
            });

            plot.redraw();

        }

    }

    /**
     * Fields are bound in order: checkboxes, then plot, then data load. The load can reach
     * setChartSeries, which uses all of them.
     */
    public void show() {
        View chartView = LayoutInflater.from(_context).inflate(R.layout.chart, null);

        TextView tv = chartView.findViewById(R.id.tvGun);
        tv.setText(strGun);

        tv = chartView.findViewById(R.id.tvPerson);
        tv.setText(strPerson);

        tvChartStatus = chartView.findViewById(R.id.tvChartStatus);

        cb1stShot = chartView.findViewById(R.id.chkFirstShot);
        cb1stShot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                setChartSeries();
            }
        });

        cbSplits = chartView.findViewById(R.id.chkSplits);
        cbSplits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                setChartSeries();
            }
        });

        cbMagChg = chartView.findViewById(R.id.chkMag);
        cbMagChg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                setChartSeries();
            }
        });

        cbStage = chartView.findViewById(R.id.chkStage);
        cbStage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                setChartSeries();
            }
        });

        cbScoredStage = chartView.findViewById(R.id.chkScoredStage);
        // hasScoredStrings still holds the value from any earlier load here; loadChart checks
        // visibility again once the new data is read.
        if (df.delayTime4HitMiss <= 0f) {
            cbScoredStage.setVisibility(View.GONE);
        } else {
            if (hasScoredStrings) {
                cbScoredStage.setVisibility(View.VISIBLE);
            } else {
                cbScoredStage.setVisibility(View.GONE);
            }
        }

        cbScoredStage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                setChartSeries();
            }
        });

        // get a reference to the plot for convenience.
        plot = chartView.findViewById(R.id.plot);

        // Show the range labels with two decimals:
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.00"));

        // Sets up androidplot's pixel conversions from this context's display metrics before the
        // chart is drawn.
        PixelUtils.init(_context);

        // Runs before the dialog is built, on a fresh, empty stageDetails list.
        loadStageDetails();

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        // The "thru" string is joined to strThru with no space between them, unlike the other
        // parts.
        builder.setTitle(strDrill + " " + df.getResources().getString(R.string.strFrom) + " " + strFrom + " " + df.getResources().getString(R.string.sThru) + strThru);
        builder.setIcon(R.drawable.splits_launcher);
        builder.setView(chartView);

        // The empty handler means OK just closes the dialog with no further action.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Replaces stageDetails with a new empty list, then passes the activity and this dialog to
     * ThreadLoadSummaryChart; loadChart reads the list, so it must be filled before loadChart
     * runs.
     */
    private void loadStageDetails() {

        stageDetails = new ArrayList<>();

        ThreadLoadSummaryChart threadLoadChart = new ThreadLoadSummaryChart(df, this);
        threadLoadChart.loadChart();

    }

}
