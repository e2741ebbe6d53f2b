/*
 * Shows a dialog that plots a shot string's moving-average sound level against time, beside a flat
 * line at the standard-deviation threshold, and lets the user tune the analysis. setSS must run
 * before show: it deep-copies the shot sequence so that the sliders and the threshold field change
 * only the copy. Each control change writes into that copy, reruns analyzeByStdDev and rebuilds
 * the chart through loadChart. One-finger drags pan and two-finger pinches zoom the visible time
 * window kept in minXY and maxXY. Only OK copies the chosen values back to the activity and reruns
 * its analysis; Cancel discards them.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class DlgShotStringPlot {

	private static final String TAG = "DlgChart";
	/**
	 * Width of the time window used when loadChart resets a scrolled window or when the series
	 * ends cannot be read.
	 */
	private static final int initialMaxX = 400;
	
	private TextView tvHowTo;
	private EditText etMinimumShotThreshold;

	public LiveFireActivity liveFireActivity;

	private XYPlot plot;

	/**
	 * Gesture state: NONE between gestures, ONE_FINGER_DRAG pans and TWO_FINGERS_DRAG zooms.
	 */
	private static final int NONE = 0;
	private static final int ONE_FINGER_DRAG = 1;
	private static final int TWO_FINGERS_DRAG = 2;

	private LinearLayout llMicAdjust;
	private TextView tvNormalSen;
	private TextView tvChartStatus;
	private SeekBar sbThreshold;
	private SeekBar sbMvAvgPtr;

	/**
	 * Moving-average span chosen in the dialog, passed back to the activity only on OK.
	 */
	private int mvAvgPtr;

	/**
	 * Sensitivity slider value, passed back to the activity only on OK.
	 */
	private int stdDevPtr;

	private int mode = NONE;
	/**
	 * Last finger position during a one-finger drag; each move pans by the difference from it.
	 */
	private PointF firstFinger;
	/**
	 * Pixel distance between two fingers at the previous event; the ratio to the new distance sets
	 * the zoom factor.
	 */
	private float distBetweenFingers;
	/**
	 * Visible chart window; only the x parts are used for panning and zooming once loadChart sets
	 * them from the plot bounds.
	 */
	private PointF minXY;
	private PointF maxXY;

	private ShotSequence ss;

	public DlgShotStringPlot(LiveFireActivity _liveFireActivity) {
		liveFireActivity = _liveFireActivity;
	}
	
	public ShotSequence getSS() {
		return ss;
	}
	
	// ss is modified by the user's adjustments, so work on a copy
	// to leave the source values unaltered.
	// Do a deep copy of sound bytes.
	public boolean setSS(ShotSequence _ss) {
		// The copy takes the activity's current minimum shot threshold, not the source sequence's.
		ss = new ShotSequence(liveFireActivity.minimumShotThreshold);
		boolean success = true;
		// The copy runs for up to two passes, each starting from a fresh list; only an exception
		// on the second pass makes the result false.
		for (int d = 0; d < 2; d++) {
			ss.setSoundBytes(new ArrayList<SoundByte>());
			try {
				for (SoundByte sbSrc : _ss.getSoundBytes()) {
					SoundByte sbTgt = new SoundByte();
					sbTgt.copyFrom(sbSrc);
					ss.getSoundBytes().add(sbTgt);
				}
				ss.setBeepDurationSeconds(_ss.getBeepDurationSeconds());
				ss.setbIncludeBeep(_ss.isbIncludeBeep());
				ss.setIsPar(_ss.isPar());
				ss.setMovingAverageSpan(_ss.getMovingAverageSpan());
				ss.setParSeconds(_ss.getParSeconds());
				ss.setStdDevPtr(_ss.getStdDevPtr());
				ss.setStdDevThreshold(_ss.getStdDevThreshold());
			} catch (Exception e) {
				if (d > 0)
					success = false;
			}
		}
		return success;
	}

	public int getStdDevPtr() {
		return stdDevPtr;
	}

	/**
	 * Keeps the field and the copied sequence in step, so it needs setSS first.
	 */
	public void setStdDevPtr(int _stdDevPtr) {
		stdDevPtr = _stdDevPtr;
		ss.setStdDevPtr(_stdDevPtr);
	}

	public void setMvAvgPtr(int _mvAvgPtr) {
		mvAvgPtr = _mvAvgPtr;
		ss.setMovingAverageSpan(_mvAvgPtr);
	}

	public void show() {
		PixelUtils.init(liveFireActivity);
		AlertDialog.Builder dlgAlert;
		View vDisplay = LayoutInflater.from(liveFireActivity).inflate(
				R.layout.shot_string_chart, null);
		llMicAdjust = (LinearLayout) vDisplay.findViewById(R.id.llMicAdjust);
		llMicAdjust.setVisibility(liveFireActivity.bAdjustersVisible ? View.VISIBLE : View.GONE);
		sbThreshold = (SeekBar) vDisplay.findViewById(R.id.sbThreshold);
		sbThreshold.setMax(ShotSequence.STD_DEV_SCROLL_MAX);
		tvNormalSen = (TextView) vDisplay.findViewById(R.id.tvNormalSen);
		sbMvAvgPtr = (SeekBar) vDisplay.findViewById(R.id.sbEchoDelay);
		plot = (XYPlot) vDisplay.findViewById(R.id.plot_shot_string);
		etMinimumShotThreshold = (EditText) vDisplay
				.findViewById(R.id.etMinimumShotThreshold);
		etMinimumShotThreshold.setText(String.format(Locale.US, "%.2f",
				liveFireActivity.minimumShotThreshold));
		// ss must already be set through setSS, or this call fails.
		ss.analyzeByStdDev();

		tvHowTo = (TextView) vDisplay.findViewById(R.id.tvHowTo);
		tvHowTo.setText(HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity,
				R.raw.how_to), HtmlCompat.FROM_HTML_MODE_LEGACY));
		tvHowTo.setVisibility(liveFireActivity.bAdjusterTipsVisible ? View.VISIBLE : View.GONE);

		// The seek bars get their positions before the listeners are attached, so these
		// setProgress calls trigger no analysis or chart reload.
		setSeekBars();
		linkControls();

		// The series must exist before loadChart, which clears them first.
		xySplits = new SimpleXYSeries[2];
		xySplits[0] = new SimpleXYSeries(liveFireActivity.getString(R.string.audio));
		xySplits[1] = new SimpleXYSeries(liveFireActivity.getString(R.string.intensity));

		// A window starting at zero makes loadChart skip its window reset on the first load.
		minXY = new PointF(0, 0);
		maxXY = new PointF(0, 0);

		loadChart();

		dlgAlert = new AlertDialog.Builder(liveFireActivity);
		dlgAlert.setTitle(R.string.shot_string_graphic);
		dlgAlert.setIcon(R.drawable.splits_launcher);

		dlgAlert.setView(vDisplay);
		dlgAlert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						liveFireActivity.isShotStringSaved = false;
						liveFireActivity.stdDevPtr = stdDevPtr;
						liveFireActivity.mvAvgPtr = mvAvgPtr;
						// Empty text, or text that is no number such as a lone ".", gives 0.
						liveFireActivity.minimumShotThreshold = (float) Utils.getDoubleValue(etMinimumShotThreshold);
						liveFireActivity.performAnalysis();
						liveFireActivity.savePreferences();
						liveFireActivity.setSaveAndPlotButtons();
					}
				});
		// Cancel leaves the activity untouched, so every change made in the dialog stays in the
		// copy only.
		dlgAlert.setNegativeButton(liveFireActivity.getString(R.string.bt_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		dlgAlert.show();
	}

	private SimpleXYSeries[] xySplits;

	/**
	 * Sentinels: any positive moving average below 999 replaces minY and any above 0 replaces
	 * maxY.
	 */
	private float minY = 999;
	private float maxY = 0;

	private void loadChart() {
		try {
			// A window scrolled away from zero is put back to 0..initialMaxX before the chart is
			// rebuilt.
			if (minXY.x > 0) {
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
			maxY = 0;
			minY = 999;
			ArrayList<SoundByte> sounds = ss.getSoundBytes();
			int soundBytesCount = sounds.size();
			Number[] xvalues = new Number[soundBytesCount];
			Number[] movingAverage = new Number[soundBytesCount];
			Number[] thresholdLine = new Number[soundBytesCount];
			// Fewer than two sound samples give nothing to plot, so the user gets an alert and the
			// chart stays empty.
			if (soundBytesCount < 2) {
				liveFireActivity.helpers.alert(liveFireActivity.getResources().getString(
						R.string.only_one_shot));
			} else {
				for (int i = 0; i < xvalues.length; i++) {
					xvalues[i] = sounds.get(i).getZeroBaseSeconds();
					movingAverage[i] = sounds.get(i).getMovingAverge();
					if (movingAverage[i].floatValue() > maxY)
						maxY = movingAverage[i].floatValue();
					// Zero values are skipped for the minimum, so silent samples do not pull the
					// floor down to zero.
					if (movingAverage[i].floatValue() < minY && movingAverage[i].floatValue() > 0)
						minY = movingAverage[i].floatValue();
					// The threshold is the same value at every x, so the second series draws a
					// flat line.
					thresholdLine[i] = ss.getStdDevThreshold();
				}
				xySplits[0] = new SimpleXYSeries(Arrays.asList(xvalues),
						Arrays.asList(movingAverage), liveFireActivity.getString(R.string.audio));
				xySplits[1] = new SimpleXYSeries(Arrays.asList(xvalues),
						Arrays.asList(thresholdLine), liveFireActivity.getString(R.string.intensity));

				LineAndPointFormatter series1Format = new LineAndPointFormatter(
						liveFireActivity, R.xml.lpf_shot_string);
				series1Format.setPointLabelFormatter(null);
				LineAndPointFormatter series2Format = new LineAndPointFormatter(
						liveFireActivity, R.xml.lpf_threshold);
				series2Format.setPointLabelFormatter(null);

				plot.addSeries(xySplits[0], series1Format);
				plot.addSeries(xySplits[1], series2Format);
				plot.getGraph()
						.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
						.setFormat(new DecimalFormat("0.00"));
				plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT)
						.setFormat(new DecimalFormat("0"));

				plot.calculateMinMaxVals();

				firstFinger = new PointF(0, 0);
				distBetweenFingers = 0;
				// The window starts at the bounds the plot computed from the data.
				minXY = new PointF(plot.getBounds().getMinX().floatValue(), plot
						.getBounds().getMinY().floatValue());
				maxXY = new PointF(plot.getBounds().getMaxX().floatValue(), plot
						.getBounds().getMaxY().floatValue());

				// Fix the vertical range.
				float minRange = maxY > minY ? minY : maxY;
				// Rounds the lower bound down to a multiple of 10 and the upper one above maxY;
				// with minY 23.4 and maxY 87.2 the range becomes 20 to 90. When no average is
				// positive, minY stays 999 and the range starts from maxY.
				minRange = (int) (minRange / 10.0f) * 10;
				float maxRange = (int) (maxY / 10.0f) * 10 + 10;
				plot.setRangeBoundaries(minRange, maxRange, BoundaryMode.FIXED);
				plot.redraw();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Any failure while building the chart is logged and reported to the user instead of
			// closing the dialog.
			liveFireActivity.helpers.alert("Chart failed to load.");
		}
	}

	/**
	 * Scales the window about its midpoint. With the window 4 to 6 and scale 0.5, the span 2 gives
	 * an offset of 0.5, so the window becomes 4.5 to 5.5.
	 */
	private void zoom(float scale) {
		// The window's limits below read the second and third-last points.
		if (xySplits[0].size() < 3)
			return;
		float domainSpan = maxXY.x - minXY.x;
		float domainMidPoint = maxXY.x - domainSpan / 2.0f;
		float offset = domainSpan * scale / 2.0f;
		minXY.x = domainMidPoint - offset;
		maxXY.x = domainMidPoint + offset;
		// Keeps the left edge no later than the third-last point and the right edge no earlier
		// than the second point, so a deep zoom cannot shrink the window past them.
		minXY.x = Math.min(minXY.x, xySplits[0].getX(xySplits[0].size() - 3)
				.floatValue());
		maxXY.x = Math.max(maxXY.x, xySplits[0].getX(1).floatValue());
		clampToDomainBounds(domainSpan);
	}

	/**
	 * Turns a pixel drag into seconds: a 4 second span on an 800 pixel plot moves 0.005 seconds
	 * per pixel, so a 100 pixel drag shifts it 0.5 seconds.
	 */
	private void scroll(float pan) {
		float domainSpan = maxXY.x - minXY.x;
		float step = domainSpan / plot.getWidth();
		float offset = pan * step;
		minXY.x += offset;
		maxXY.x += offset;
		clampToDomainBounds(domainSpan);
	}

	/**
	 * Slides the window back inside the first and last x values while keeping its width; the left
	 * edge is checked first.
	 */
	private void clampToDomainBounds(float domainSpan) {
		try {
			float leftBoundary = xySplits[0].getX(0).floatValue();
			float rightBoundary = xySplits[0].getX(xySplits[0].size() - 1).floatValue();
			if (minXY.x < leftBoundary) {
				minXY.x = leftBoundary;
				maxXY.x = leftBoundary + domainSpan;
			} else if (maxXY.x > rightBoundary) {
				maxXY.x = rightBoundary;
				minXY.x = rightBoundary - domainSpan;
			}
		} catch (Exception e) {
			// An empty series makes getX throw, so the window falls back to its initial range.
			minXY.x = 0;
			maxXY.x = initialMaxX;
		}
	}

	/**
	 * Straight-line pixel distance between the first two pointers; the event must hold at least
	 * two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void linkControls() {
		sbThreshold
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Analysis and reload wait until the user lets go of the bar, not on every
						// step.
						tvNormalSen.setText(String.format(Locale.US, "%d",
								seekBar.getProgress()));
						ss.analyzeByStdDev();
						loadChart();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Each step only stores the value; the chart is rebuilt in
						// onStopTrackingTouch.
						stdDevPtr = progress;
						ss.setStdDevPtr(stdDevPtr);
						tvNormalSen.setText(String.format(Locale.US, "%d", progress));
					}
				});

		sbMvAvgPtr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ss.analyzeByStdDev();
				loadChart();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each step only stores the span; the chart is rebuilt when the user lets go of
				// the bar.
				mvAvgPtr = progress;
				ss.setMovingAverageSpan(mvAvgPtr);
			}
		});

		// register for touch events on the plot
		plot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// Masking drops the pointer index, so second-finger actions match
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					firstFinger = new PointF(event.getX(), event.getY());
					mode = ONE_FINGER_DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == ONE_FINGER_DRAG) {
						PointF oldFirstFinger = firstFinger;
						firstFinger = new PointF(event.getX(), event.getY());
						// Moving a finger left gives a positive pan, which shifts the window to
						// later times.
						scroll(oldFirstFinger.x - firstFinger.x);
						plot.setDomainBoundaries(minXY.x, maxXY.x,
								BoundaryMode.FIXED);
						plot.redraw();
					} else if (mode == TWO_FINGERS_DRAG) {
						float oldDist = distBetweenFingers;
						distBetweenFingers = spacing(event);
						// Spreading the fingers makes the ratio below 1, which narrows the window
						// and zooms in.
						zoom(oldDist / distBetweenFingers);
						plot.setDomainBoundaries(minXY.x, maxXY.x,
								BoundaryMode.FIXED);
						plot.redraw();
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// This distance is the base for the first zoom step.
					distBetweenFingers = spacing(event);
					// if the distance between two fingers exceeds a given threshold
					// then we should be scaling rather than panning:
					if (distBetweenFingers > 5f) {
						mode = TWO_FINGERS_DRAG;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting any finger ends the gesture; a new ACTION_DOWN is needed before
					// dragging pans again.
					mode = NONE;
					break;
				}
				return true;
			}
		});

		etMinimumShotThreshold
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus reads the field, reruns the analysis and rebuilds the chart
						// before the keyboard is hidden.
						if (!hasFocus) {
							ss.minimumShotThreshold = (float) Utils.getDoubleValue((EditText) v);
							ss.analyzeByStdDev();
							loadChart();
							showOrHideKeyboard(liveFireActivity, v, hasFocus);
						} else {
							showOrHideKeyboard(liveFireActivity, v, hasFocus);
						}
					}
				});

		etMinimumShotThreshold.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Empty or partly typed text, such as a lone ".", gives 0.
					ss.minimumShotThreshold = (float) Utils.getDoubleValue((EditText) v);
					// Enter clears focus, which lets the focus listener do the analysis and hide
					// the keyboard; any other key reanalyzes at once.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						v.clearFocus();
					} else {
						ss.analyzeByStdDev();
						loadChart();
					}
				}
				// Returning false leaves the key for the EditText, so typing still changes its
				// text.
				return false;
			}
		});
	}

	/**
	 * Applies the values set through setStdDevPtr and setMvAvgPtr to the sliders.
	 */
	private void setSeekBars() {
		sbThreshold.setProgress(stdDevPtr);
		sbMvAvgPtr.setProgress(mvAvgPtr);
	}

	/**
	 * Shows the soft keyboard for the view when it gains focus and hides it from the view's window
	 * when it loses focus.
	 */
	public static void showOrHideKeyboard(Context context, View view,
			boolean hasFocus) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hasFocus)
			imm.showSoftInput(view, 0);
		else
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
