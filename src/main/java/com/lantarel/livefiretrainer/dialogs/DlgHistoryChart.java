/*
 * Shows a recorded shot string as a dialog with a sound-level chart and a table of split times.
 * show() reads the file named by the stage summary into a ShotSequence through loadFile, fills the
 * splits table from that sequence, then loadChart plots each row's moving average against time
 * beside a flat threshold line. A touch listener set up by linkControls turns one-finger drags
 * into scrolling and two-finger spreads into zooming. Both gestures move the shared minXY/maxXY
 * window, clamp it to the first and last sample times, and push it to the plot as fixed domain
 * bounds.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.ShotSequence;
import com.lantarel.livefiretrainer.SoundByte;
import com.lantarel.livefiretrainer.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Callers must assign df and call setStageSummary before show, because show reads strings, alerts
 * and the minimum shot threshold through df and takes the file name from the summary.
 */
public class DlgHistoryChart{
    private static final String TAG = "DlgChart" ;
    private Context _context;
    private XYPlot plot;
    private TextView tvDrillDate;
    private String drillName;
    private String drillDate;
    private TableLayout splitsTable;
    public LiveFireActivity df;
    /**
     * Index 0 holds the moving-average curve and index 1 the constant threshold line; loadChart
     * replaces both with series built from the loaded rows, and zoom and the clamp read x values
     * from index 0.
     */
    private SimpleXYSeries xySplits[];

    /**
     * Start values act as sentinels that loadFile resets: minY only falls to positive moving
     * averages and maxY only rises, so a file with no positive average leaves minY at 999, above
     * maxY at 0.
     */
    private float minY = 999;
    private float maxY = 0;
    private int mvAvgPtr;
    private int stdDevPtr;

    /**
     * Window width, in seconds, used when loadChart resets a window that has already been
     * scrolled.
     */
    private static final int initialMaxX = 400;

    private static final int    NONE            = 0;
    private static final int    ONE_FINGER_DRAG = 1;
    private static final int    TWO_FINGERS_DRAG= 2;
    /**
     * Gesture state, one of the three constants above, set by down and up events and read on each
     * move.
     */
    private int mode;
    /**
     * Last touch position in pixels; each one-finger move scrolls by the x change from it and then
     * replaces it.
     */
    private PointF firstFinger;
    /**
     * Pixel distance between the first two pointers at the last pinch event, the base for the next
     * zoom ratio.
     */
    private float distBetweenFingers;
    /**
     * Visible domain window; scrolling and zooming change only the x values, which are written to
     * the plot as fixed domain bounds after each move.
     */
    private PointF minXY;
    private PointF maxXY;
    private ShotSequence shotSequence;
    private StageSummary stageSummary;

    public StageSummary getStageSummary() {
        return stageSummary;
    }

    public void setStageSummary(StageSummary stageSummary) {
        this.stageSummary = stageSummary;
    }

    public DlgHistoryChart(Context context) {
        _context = context;
        mode = NONE;
    }

    public int getStdDevPtr() {
        return stdDevPtr;
    }

    /**
     * Only valid after show, because shotSequence is created by loadFile and is null until then.
     */
    public void setStdDevPtr(int value) {
        this.stdDevPtr = value;
        this.shotSequence.setStdDevPtr(stdDevPtr);
    }

    /**
     * Same precondition as setStdDevPtr: shotSequence exists only once show has loaded the file.
     */
    public void setMvAvgPtr(int value){
        this.mvAvgPtr = value;
        this.shotSequence.setMovingAverageSpan(mvAvgPtr);
    }

    public void show(){
        PixelUtils.init(_context);
        LayoutInflater inflater = LayoutInflater.from(_context);
        View view = inflater.inflate(R.layout.history_chart, null);

        plot = view.findViewById(R.id.plot_history);
        tvDrillDate = view.findViewById(R.id.tvDtlDate);
        splitsTable = view.findViewById(R.id.tblSplits);

        // The listener reads minXY, maxXY and xySplits, which are only assigned below, but no
        // touch can reach the plot until the dialog is shown at the end.
        linkControls();

        // loadFile must come before the date, the table and the chart, since it creates
        // shotSequence and sets drillName and drillDate.
        loadFile(stageSummary.getShotStringFileName());
        tvDrillDate.setText(drillDate);
        loadSplits(splitsTable, shotSequence);

        // Empty series and a zero window give loadChart something to clear and remove, and make it
        // skip its reset branch on first load.
        xySplits = new SimpleXYSeries[2 ];
        xySplits[0] = new SimpleXYSeries(df.getString(R.string.audio));
        xySplits[1] = new SimpleXYSeries(df.getString(R.string.intensity));
        minXY = new PointF(0,0);
        maxXY = new PointF(0,0);

        loadChart();

        AlertDialog.Builder bldgChart =
                new AlertDialog.Builder(_context);
        bldgChart.setTitle(df.getString(R.string.shot_string) + drillName);
        bldgChart.setIcon(R.drawable.splits_launcher);
        bldgChart.setView(view);
        // The listener does nothing itself; an AlertDialog positive button dismisses the dialog on
        // its own.
        bldgChart.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        bldgChart.show();
    }

    //load the graph
    private void loadChart(){
        try {
            // Resets a scrolled window back to 0..initialMaxX; on the first load from show minXY.x
            // is 0, so this is skipped.
            if (minXY.x > 0){
                minXY.x = 0;
                maxXY.x = initialMaxX;
                scroll(0);
                plot.redraw();
            }
            xySplits[0].clear();
            xySplits[1].clear();
            plot.clear();
            plot.removeMarkers();
            plot.removeSeries(xySplits[0]);
            plot.removeSeries(xySplits[1]);
            ArrayList<SoundByte> soundBytes = shotSequence.getSoundBytes();
            int soundBytesCount = soundBytes.size();
            Number[] xvalues = new Number[soundBytesCount];
            Number[] movingAverage = new Number[soundBytesCount];
            Number[] thresholdLine = new Number[soundBytesCount];
            // With 0 or 1 rows there is no line to draw, so the user is alerted and the plot stays
            // empty; this is also what happens when the file could not be opened, because
            // shotSequence is then empty.
            if (soundBytesCount < 2){
                df.helpers.alert(df.getString(R.string.only_one_shot));
                return;
            }
            // x is each row's zero-based time in seconds and y its moving average; the threshold
            // array repeats the one sequence-wide value so series 1 draws as a horizontal line.
            for (int i = 0; i < soundBytesCount; i++) {
                xvalues[i] = soundBytes.get(i).getZeroBaseSeconds();
                movingAverage[i] = soundBytes.get(i).getMovingAverge();
                thresholdLine[i] = shotSequence.getStdDevThreshold();
            }
            xySplits[0] = new SimpleXYSeries(Arrays.asList(xvalues),
                    Arrays.asList(movingAverage), df.getString(R.string.audio));
            xySplits[1] = new SimpleXYSeries(Arrays.asList(xvalues),
                    Arrays.asList(thresholdLine), df.getString(R.string.intensity));
            LineAndPointFormatter series1Format = new LineAndPointFormatter(_context, R.xml.lpf_shot_string);
            // Point labels are turned off so no value is printed beside each point.
            series1Format.setPointLabelFormatter(null);
            LineAndPointFormatter series2Format = new LineAndPointFormatter(_context, R.xml.lpf_threshold);
            series2Format.setPointLabelFormatter(null);
            plot.addSeries(xySplits[0], series1Format);
            plot.addSeries(xySplits[1], series2Format);
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("0.00"));
            plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0"));
            // Once the plot has computed its bounds from the new series, those bounds seed the
            // pan/zoom window, so the first gesture starts from them.
            plot.calculateMinMaxVals();

            firstFinger = new PointF(0f, 0f);
            distBetweenFingers = 0;
            minXY = new PointF(plot.getBounds().getMinX().floatValue(), plot.getBounds().getMinY().floatValue());
            maxXY = new PointF(plot.getBounds().getMaxX().floatValue(), plot.getBounds().getMaxY().floatValue());
            // If no positive moving average was seen, minY is still above maxY and the range
            // starts from maxY instead.
            float lowRange = minY > maxY ? maxY : minY;
            float maxRange = maxY;
            //round to ranges of 10 for minimum y display are and maximum y display area
            float rangeStart = ((int)(lowRange / 10)) * 10 ; // convert to start in divisions of 10
            // Example: minY 47.3 and maxY 88.6 give a range of 40 to 90; a maxY of exactly 90
            // gives a ceiling of 100, so the top stays above the highest average.
            float rangeCeiling = ((int)(maxRange / 10) * 10) + 10; // convert to ceilings that are divisions of 10
            plot.setRangeBoundaries(rangeStart, rangeCeiling, BoundaryMode.FIXED);
            plot.redraw();
        } catch(Exception ex){
            Log.e(TAG,ex.toString());
            df.helpers.alert(df.getString(R.string.chart_failed));
        }
    }

    /**
     * Scales the window about its midpoint. scale is the old finger distance over the new one, so
     * spreading the fingers gives a value below 1 and a narrower window. Example: a window of 2..6
     * s with scale 0.5 has midpoint 4 and half-width 1, giving 3..5.
     */
    private void zoom(float scale) {
        // The window's limits below read the second and third-last points.
        if (xySplits[0].size() < 3) {
            return;
        }
        float domainSpan = maxXY.x - minXY.x;
        float domainMidPoint = maxXY.x - domainSpan / 2.0f;
        float offset = domainSpan * scale / 2.0f;
        minXY.x = domainMidPoint - offset;
        maxXY.x = domainMidPoint + offset;
        // The left edge may not lie past the third-last sample time, and the right edge may not
        // lie before the second sample time.
        minXY.x = Math.min(minXY.x, xySplits[0].getX(xySplits[0].size() - 3).floatValue());
        maxXY.x = Math.max(maxXY.x, xySplits[0].getX(1).floatValue());
        clampToDomainBounds(domainSpan);
    }

    /**
     * Shifts the window by pan pixels converted to seconds at the window's current scale. Example:
     * a 4 s window on an 800 px plot gives 0.005 s per pixel, so a 100 px drag moves it 0.5 s. A
     * positive pan (finger moved left) moves it toward later times.
     */
    private void scroll(float pan) {
        float domainSpan = maxXY.x - minXY.x;
        float step = domainSpan / plot.getWidth();
        float offset = pan * step;
        minXY.x = minXY.x + offset;
        maxXY.x = maxXY.x + offset;
        clampToDomainBounds(domainSpan);
    }

    /**
     * Slides the window back inside the first and last sample times while keeping domainSpan as
     * its width; the left edge is checked first, so the right edge is only corrected when the left
     * one is already in range.
     */
    private void clampToDomainBounds(float domainSpan) {
        // An empty chart (fewer than two rows) has no bounds to keep to.
        if (xySplits[0].size() == 0) {
            return;
        }
        float leftBoundary = xySplits[0].getX(0).floatValue();
        float rightBoundary = xySplits[0].getX(xySplits[0].size() - 1).floatValue();

        if (minXY.x < leftBoundary) {
            minXY.x = leftBoundary;
            maxXY.x = leftBoundary + domainSpan;
        } else if (maxXY.x > rightBoundary) {
            maxXY.x = rightBoundary;
            minXY.x = rightBoundary - domainSpan;
        }

    }

    /**
     * Straight-line pixel distance between pointers 0 and 1; it is called on pointer-down events
     * and on moves in two-finger mode, when a second pointer is down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void linkControls() {
        plot.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {

                // Masking strips the pointer index from multi-touch actions so that pointer-down
                // and pointer-up events reach their cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Start gesture
                        firstFinger = new PointF(event.getX(), event.getY());
                        mode = ONE_FINGER_DRAG;
                        break;
                    // Both up cases fall through to end the gesture, so after one finger of a
                    // pinch lifts, the remaining finger does not scroll until a new first touch.
                    case MotionEvent.ACTION_UP:
                        // last finger lifted
                    case MotionEvent.ACTION_POINTER_UP:
                        // one of several fingers lifted
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // first and second finger down

                        distBetweenFingers = spacing(event);
                        // the distance check is done to avoid false alarms
                        if (distBetweenFingers > 5f) {
                            mode = TWO_FINGERS_DRAG;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == ONE_FINGER_DRAG) {
                            PointF oldFirstFinger = firstFinger;
                            firstFinger = new PointF(event.getX(), event.getY());
                            scroll(oldFirstFinger.x - firstFinger.x);
                            // Fixed bounds keep the plot on the moved window instead of fitting
                            // itself to all the data again.
                            plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                            plot.redraw();

                        } else if (mode == TWO_FINGERS_DRAG) {
                            float oldDist = distBetweenFingers;
                            distBetweenFingers = spacing(event);
                            // Ratio of the previous spacing to the current one: fingers moving
                            // from 200 to 250 px apart give 0.8, so the window shrinks to 80% of
                            // its width.
                            zoom(oldDist / distBetweenFingers);
                            plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                            plot.redraw();
                        }
                        break;
                }
                // Every event is consumed, so the plot view does no other handling of these
                // touches.
                return true;
            }
        });
    }

    /**
     * Reads the shot string file row by row, splitting each line with Utils.customSplitSpecific.
     * The header row maps column names to positions, and the first data row also supplies the
     * drill name and date from its first two fields. Every data row becomes one SoundByte added to
     * a fresh shotSequence.
     */
    private void loadFile(String fileName){
        BufferedReader br = null;
        String line;
        try {
            //Load shot string file
            minY = 999;
            maxY = 0;
            // The sequence is created before the file is opened, so a missing file leaves an empty
            // sequence rather than the previous one.
            shotSequence = new ShotSequence(df.minimumShotThreshold);
            int row_counter=0;
            String fldRawSPL = "Raw SPL";
            String fldTotalSeconds = "Total Seconds";
            String fldMagChg = "Mag Chg";
            String fldSplits = "Splits";
            String fldDBEst = "DB(est)";
            String fldMA = "MA";
            String fldStdDev = "Std Dev";
            String fldThreshold = "Threshold";
            String fldAvg = "Avg";
            String fldSpan = "Span";
            String fldShotSeq = "Shot Seq";

            int idxRawSPL = 0;
            int idxTotalSeconds = 0;
            int idxMagChg = 0;
            int idxSplits = 0;
            int idxDBEst = 0;
            int idxMA = 0;
            int idxStdDev = 0;
            int idxThreshold = 0;
            int idxAvg = 0;
            int idxSpan = 0;
            int idxShotSeq = 0;

            //process open and process file.
            br = new BufferedReader(new FileReader(fileName));
            while ((line = br.readLine()) != null) {
                ArrayList<String> strList;
                strList = Utils.customSplitSpecific(line);

                // Quotes are stripped so the names match; a column that is absent gets index -1
                // from indexOf.
                if (row_counter == 0){ //Header row
                    for (int i = 0; i < strList.size(); i++) {
                        strList.set(i,strList.get(i).replace("\"",""));
                    }
                    idxRawSPL = strList.indexOf(fldRawSPL);
                    idxTotalSeconds = strList.indexOf(fldTotalSeconds);
                    idxMagChg = strList.indexOf(fldMagChg);
                    idxSplits = strList.indexOf(fldSplits);
                    idxDBEst = strList.indexOf(fldDBEst);
                    idxMA = strList.indexOf(fldMA);
                    idxStdDev = strList.indexOf(fldStdDev);
                    idxThreshold = strList.indexOf(fldThreshold);
                    idxAvg = strList.indexOf(fldAvg);
                    idxSpan = strList.indexOf(fldSpan);
                    idxShotSeq = strList.indexOf(fldShotSeq);
                }else{
                    if (row_counter == 1){
                        drillName = strList.get(0).replace("\"","");
                        drillDate = strList.get(1).replace("\"","");
                    }
                    double rmsRaw = 0;
                    long totalMillis = 0;
                    boolean isMagChg = false;
                    double dbEst = 0;
                    double ma = 0;
                    double stdDev = 0;
                    double threshold = 0;
                    double avg = 0;
                    int span = 0;
                    long shotSeq = 0;

                    // Each field is read only when its index is above 0 and the cell is not empty;
                    // otherwise the default of 0 or false above is kept. Column 0 is only read as
                    // the drill name on the first data row.
                    if (idxRawSPL > 0 && strList.get(idxRawSPL) != null
                            && !strList.get(idxRawSPL).isEmpty()){
                        rmsRaw = Double.parseDouble(strList.get(idxRawSPL));
                    }

                    if (idxTotalSeconds > 0 && strList.get(idxTotalSeconds) != null
                            && !strList.get(idxTotalSeconds).isEmpty()){
                        double tmpSeconds = Double.parseDouble(strList.get(idxTotalSeconds));
                        // Seconds become whole milliseconds by truncation, so 1.2345 gives 1234.
                        totalMillis = (long) (tmpSeconds * 1000);
                    }

                    if (idxMagChg > 0){
                        // Only the exact text true sets the mag-change flag; any other value,
                        // including other letter case, leaves it false.
                        isMagChg = strList.get(idxMagChg).equals("true");
                    }

                    //finished gathering data pull into a soundByte class.
                    SoundByte tmpSoundByte = new SoundByte( rmsRaw, totalMillis );
                    tmpSoundByte.setZeroBaseMillis(totalMillis);
                    tmpSoundByte.setIsMagChange(isMagChg);
                    shotSequence.addShot( tmpSoundByte );

                    if (idxShotSeq > 0 && strList.get(idxShotSeq) != null
                            && !strList.get(idxShotSeq).isEmpty()){
                        shotSeq = Long.parseLong(strList.get(idxShotSeq));
                        tmpSoundByte.setSplitSeq(shotSeq);
                    }

                    if (idxSplits > 0 && strList.get(idxSplits) != null
                            && !strList.get(idxSplits).isEmpty()){
                        // Split seconds are truncated to milliseconds the same way as the total
                        // time.
                        long splits = (long) (Double.parseDouble(strList.get(idxSplits)) * 1000);
                        tmpSoundByte.setSplitMillis(splits);
                    }

                    if (idxDBEst > 0 && strList.get(idxDBEst) != null
                            && !strList.get(idxDBEst).isEmpty()){
                        dbEst = Double.parseDouble(strList.get(idxDBEst));
                        // When present, the DB(est) column replaces the raw SPL value that was
                        // passed to the constructor.
                        tmpSoundByte.setRmsRaw(dbEst);
                    }

                    if (idxMA > 0 && strList.get(idxMA) != null
                            && !strList.get(idxMA).isEmpty()){
                        ma = Double.parseDouble(strList.get(idxMA));

                        tmpSoundByte.setMovingAverge(ma);
                        // maxY and minY track the chart's y range over the moving averages, and
                        // minY only takes positive values.
                        if (tmpSoundByte.getMovingAverge() > maxY){
                            maxY = (float)tmpSoundByte.getMovingAverge();}
                        if (tmpSoundByte.getMovingAverge() < minY && tmpSoundByte.getMovingAverge() > 0){
                            minY = (float)tmpSoundByte.getMovingAverge();}
                        // The first row with a positive moving average sets the beep duration. For
                        // example, a row at 1500 ms gives 1.498 s. Later rows skip this while the
                        // duration is non-zero.
                        if (tmpSoundByte.getMovingAverge() > 0 && shotSequence.getBeepDurationSeconds() == 0){
                            double beepSeconds = (totalMillis - 2) / 1000.0;
                            shotSequence.setBeepDurationSeconds(beepSeconds);
                        }
                    }

                    if (idxStdDev > 0 && strList.get(idxStdDev) != null
                            && !strList.get(idxStdDev).isEmpty()){
                        stdDev = Double.parseDouble(strList.get(idxStdDev));
                        tmpSoundByte.setStdDev(stdDev);
                    }

                    if (idxThreshold > 0 && strList.get(idxThreshold) != null
                            && !strList.get(idxThreshold).isEmpty()){
                        threshold = Double.parseDouble(strList.get(idxThreshold));
                        tmpSoundByte.setStdDevThreshold(threshold);
                        // The first positive per-row threshold becomes the sequence threshold that
                        // loadChart draws as a flat line.
                        if (tmpSoundByte.getStdDevThreshold() > 0
                                && shotSequence.getStdDevThreshold() == 0){
                            shotSequence.setStdDevThreshold(tmpSoundByte.getStdDevThreshold());
                        }
                    }

                    if (idxAvg > 0 && strList.get(idxAvg) != null
                            && !strList.get(idxAvg).isEmpty()){
                        avg = Double.parseDouble(strList.get(idxAvg));
                        tmpSoundByte.setAverage(avg);
                    }

                    if (idxSpan > 0 && strList.get(idxSpan) != null
                            && !strList.get(idxSpan).isEmpty()){
                        span = Integer.parseInt(strList.get(idxSpan));
                        tmpSoundByte.setMvAvgSpan(span);
                    }
                }
                row_counter++;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether or not reading failed.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Adds one table row for each SoundByte with a positive split, numbered in order, with a
     * running total. A mag-change row shows its number with a mag suffix and puts its time in the
     * third column instead of the second. The total in the fourth column includes mag-change
     * splits. Example: splits 1.20 and 0.30, then a mag change of 2.10, give rows 1/1.20/-/1.20,
     * 2/0.30/-/1.50 and 3mag/-/2.10/3.60.
     */
    private void loadSplits(TableLayout tbl, ShotSequence shotSequence){
        int splitNumber = 0;
        double splitTimes = 0;
        for ( int i = 0; i < shotSequence.getSoundBytesSize(); i++ ){
            SoundByte s = shotSequence.getSoundByte(i);
            if (s.getSplitSeconds() > 0){
                splitNumber += 1 ;
                double splits = s.getSplitSeconds();
                splitTimes += splits;
                TableRow tr = new TableRow(_context);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                tr.setLayoutParams(layoutParams);
                tr.setBackgroundColor(Color.parseColor("#FFFFFF"));
                tr.setPadding(0,0,0,1);

                TextView lbl_M = new TextView(_context);
                if (s.isMagChange()){
                    lbl_M.setText(Integer.toString(splitNumber) + "mag");
                }else{
                    lbl_M.setText(Integer.toString(splitNumber));
                }
                lbl_M.setGravity(Gravity.CENTER_HORIZONTAL);
                lbl_M.setTextColor(Color.parseColor("#000000"));
                lbl_M.setTextSize(15);
                lbl_M.setTypeface(null, Typeface.BOLD);
                tr.addView(lbl_M);

                TextView lbl_S = new TextView(_context);
                lbl_S.setGravity(Gravity.END);
                lbl_S.setTextColor(Color.parseColor("#000000"));
                lbl_S.setTextSize(15);
                lbl_S.setTypeface(null, Typeface.BOLD);
                if (!s.isMagChange()){
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    lbl_S.setText(String.format(Locale.US,"%.2f", splits));
                } else {
                    lbl_S.setText("");
                }
                tr.addView(lbl_S);

                TextView lbl_SM = new TextView(_context);
                lbl_SM.setGravity(Gravity.END);
                lbl_SM.setTextColor(Color.parseColor("#000000"));
                lbl_SM.setTextSize(15);
                lbl_SM.setTypeface(null, Typeface.BOLD);
                if (!s.isMagChange()){
                    lbl_SM.setText("");
                } else {
                    lbl_SM.setText(String.format(Locale.US,"%.2f", splits));
                }
                tr.addView(lbl_SM);

                TextView lbl_ST = new TextView(_context);
                // The running total is printed on every row, so the last row shows the sum of all
                // splits.
                lbl_ST.setText(String.format(Locale.US,"%.2f", splitTimes));
                lbl_ST.setGravity(Gravity.END);
                lbl_ST.setTextColor(Color.parseColor("#000000"));
                lbl_ST.setTextSize(15);
                lbl_ST.setTypeface(null, Typeface.BOLD);
                tr.addView(lbl_ST);

                tbl.addView(tr);
            }
        }
    }
}
