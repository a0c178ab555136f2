/*
 * Keeps one static float buffer that callers fill through setBuffer or addBuffer, and draws it on
 * two MPAndroidChart line charts. createLineChart builds the live chart and stores it and its
 * Context in static fields. On every message, the static handler copies the first pointNum buffer
 * values into that chart's single dataset and redraws it. createHistoryChart builds a separate
 * scrollable, zoomable chart from an array passed in, capped at historyPointNum points. All state
 * is static and shared by every instance, so createLineChart must run before any message reaches
 * the handler, which dereferences mChart and mContext.
 */
package com.solderio.egg.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.solderio.egg.R;
import com.solderio.egg.utils.RemoteTimeFormatter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

public class ChartManager {

    public static int frameIndex = 0;
    public static int dataIndex = 0;

    /**
     * Number of buffer samples plotted on the live chart, and the widest visible x-range of both
     * charts; the default 31 gives x values 0 to 30, which exactly fills the live chart's x-axis
     * maximum of 30.
     */
    public static int pointNum = 31;
    public static int moveStep = 1;
    public static int wrongNum = 0;
    /**
     * Shared sample store: the handler reads indices 0 to pointNum-1, addBuffer appends at
     * dataIndex, and the constructor and clearBuffer overwrite every slot.
     */
    public static float[] buffer = new float[1500];
    public static float[] valuesY = new float[800];

    /**
     * Set by both create methods; the handler later uses it to resolve colors and the fill
     * drawable, so it must be non-null before the first message.
     */
    private static Context mContext;
    private static LineChart mChart;
    private static LineChart mHistoryChart;

    /**
     * Upper bound on the points loaded into the history chart; longer input arrays are cut at this
     * length.
     */
    private static int historyPointNum = 1300;

    /**
     * Returns the shared array itself, so any writes by the caller change what the handler plots
     * next.
     */
    public static float[] getBuffer() {
        return buffer;
    }

    /**
     * Copies min(input.length, 1500) values from the start; for example, a 40-value input
     * overwrites slots 0 to 39 and leaves slot 40 onward, and dataIndex, as they were.
     */
    public static void setBuffer(float[] input) {
        for (int i = 0; i < input.length && i < buffer.length; i++) {
            buffer[i] = input[i];
        }
    }

    /**
     * dataIndex is never wrapped here; once it reaches 1500, the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addBuffer(float num) {
        buffer[dataIndex++] = num;
    }

    /**
     * Every construction resets the static buffer to 0, which also changes the data behind any
     * chart that already exists.
     */
    public ChartManager() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    /**
     * Fills every slot with -1, which is below the live chart's y minimum of 33, so cleared slots
     * plot outside the visible range.
     */
    public void clearBuffer() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = -1;
        }
    }

    /**
     * Builds the display-only live chart: touch, drag, scale and highlighting are off, and the
     * y-axis spans 33 to 41 with a red limit line at 37.6. No data is set here; the handler
     * supplies the dataset on its first message.
     */
    public LineChart createLineChart(Context context) {
        mContext = context;
        mChart = new LineChart(context);
        mChart.setDrawGridBackground(false);

        mChart.setNoDataText("");
        mChart.setDescription(null);

        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);

        mChart.setHighlightPerDragEnabled(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setPinchZoom(false);

        mChart.getXAxis().setDrawLabels(true);
        mChart.getAxisLeft().setDrawLabels(true);
        mChart.getAxisRight().setDrawLabels(true);

        // animate calls invalidate() to redraw the chart
        mChart.animateX(2500, Easing.EasingOption.EaseInOutQuart);

        mChart.setBackgroundColor(context.getResources().getColor(R.color.back_light_pink));

        XAxis xt = mChart.getXAxis();
        xt.setPosition(XAxis.XAxisPosition.BOTTOM);
        xt.setDrawGridLines(true);
        xt.setTextColor(context.getResources().getColor(R.color.black));
        xt.setAvoidFirstLastClipping(true);
        xt.setEnabled(true);

        // With a forced count of 6 and x data running from 0 to the maximum of 30, labels fall
        // evenly at 0, 6, 12, 18, 24 and 30.
        xt.setLabelCount(6, true);
        xt.setAxisMaximum(30f);
        xt.setValueFormatter(new RemoteTimeFormatter()); // 用于格式化x轴标签

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);

        LimitLine line = new LimitLine(37.6f, "37.6℃发热");
        line.setLineColor(Color.RED);
        line.setTextColor(Color.RED);
        line.setTextSize(15f);
        leftAxis.addLimitLine(line);

        leftAxis.setAxisMaximum(41f);
        leftAxis.setAxisMinimum(33f);
        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);

        // Draws the limit line on top of the data, so the filled line area never hides it.
        leftAxis.setDrawLimitLinesBehindData(false);

        // Only the left axis shows values on this chart.
        mChart.getAxisRight().setEnabled(false);

        Legend l = mChart.getLegend();
        l.setTextColor(context.getResources().getColor(R.color.back_dark_pink));
        l.setForm(Legend.LegendForm.LINE);
        return mChart;
    }

    /**
     * Builds an interactive chart with drag, pinch zoom and tap highlighting, plotting input[i] at
     * x = i while i is below both input.length and 1300. For example, a 2000-value array yields x
     * values 0 to 1299. The y-axis is fixed at 0 to 300.
     */
    public LineChart createHistoryChart(Context context, float[] input) {
        mContext = context;
        mHistoryChart = new LineChart(context);
        mHistoryChart.enableScroll();
        mHistoryChart.setDrawGridBackground(false);

        mHistoryChart.setNoDataText("");
        mHistoryChart.setDescription(null);

        mHistoryChart.setTouchEnabled(true);
        mHistoryChart.setDragEnabled(true);

        mHistoryChart.setScaleEnabled(true);
        mHistoryChart.setHighlightPerDragEnabled(true);
        mHistoryChart.setHighlightPerTapEnabled(true);
        mHistoryChart.setPinchZoom(true);

        mHistoryChart.getXAxis().setDrawLabels(true);
        mHistoryChart.getAxisLeft().setDrawLabels(true);
        mHistoryChart.getAxisRight().setDrawLabels(true);

        mHistoryChart.animateX(2500, Easing.EasingOption.EaseInOutQuart);

        mHistoryChart.setBackgroundColor(Color.rgb(42, 44, 69));

        LimitLine llXAxisT = new LimitLine(10f, "Index 10");
        llXAxisT.setLineWidth(4f);
        llXAxisT.enableDashedLine(10f, 10f, 0f);
        llXAxisT.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        llXAxisT.setTextSize(10f);

        XAxis xt = mHistoryChart.getXAxis();
        xt.setPosition(XAxis.XAxisPosition.BOTTOM);
        xt.setDrawGridLines(false);
        xt.setTextColor(context.getResources().getColor(R.color.white));

        YAxis leftAxis = mHistoryChart.getAxisLeft();
        leftAxis.removeAllLimitLines();

        leftAxis.setAxisMaximum(300f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(context.getResources().getColor(R.color.white));
        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        mHistoryChart.getAxisRight().setEnabled(false);

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < input.length && i < historyPointNum; i++) {
            float val = input[i];
            values.add(new Entry(i, val));
        }

        LineDataSet set1;
        // If the chart already holds a dataset, it is restyled and refilled in place and the chart
        // is told to recompute. Otherwise a newly styled dataset is built and attached.
        if (mHistoryChart.getData() != null && mHistoryChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mHistoryChart.getData().getDataSetByIndex(0);

            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setValues(values);
            mHistoryChart.setScaleEnabled(true);
            mHistoryChart.getData().notifyDataChanged();
            mHistoryChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "拇指心率");

            set1.setColor(context.getResources().getColor(R.color.back_dark_green));
            set1.setCircleColor(Color.BLACK);
            set1.setLineWidth(1f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);

            // set the filled area
            if (Utils.getSDKInt() >= 18) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            mHistoryChart.setScaleEnabled(true);
            mHistoryChart.setData(data);
        }

        // Set after the data is attached so the limit applies to the loaded x range; at most
        // pointNum x units show at once, and the rest is reached by dragging.
        mHistoryChart.setVisibleXRangeMaximum(pointNum);

        mHistoryChart.invalidate();
        mHistoryChart.refreshDrawableState();

        Legend lHC = mHistoryChart.getLegend();
        lHC.setTextColor(context.getResources().getColor(R.color.back_dark_green));
        lHC.setForm(Legend.LegendForm.LINE);
        return mHistoryChart;
    }


    /**
     * Created with the no-argument constructor during class initialization, so it binds to the
     * Looper of the thread that first loads ChartManager. The message contents are ignored; each
     * message only triggers a redraw from the current buffer.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ArrayList<Entry> values = new ArrayList<>();

            // Reads buffer indices 0 to pointNum-1; a pointNum above 1500 would throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pointNum; i++) {
                values.add(new Entry(i, buffer[i]));
            }

            LineData data = mChart.getData();

            // After the first message the existing dataset is kept and only its values are
            // replaced, so the styling in the else branch runs once per chart.
            if (data != null && data.getDataSetCount() > 0) {
                LineDataSet set1 = (LineDataSet) data.getDataSetByIndex(0);
                set1.setDrawCircles(true);
                set1.setDrawValues(false);
                set1.setValues(values);

                data.notifyDataChanged();
                mChart.notifyDataSetChanged();
            } else {
                LineDataSet set1 = new LineDataSet(values, "体温");

                set1.setColor(mContext.getResources().getColor(R.color.back_dark_pink));
                set1.setCircleColor(mContext.getResources().getColor(R.color.back_dark_pink));
                set1.setLineWidth(1f);
                set1.setCircleRadius(2f);
                set1.setDrawCircleHole(true);
                set1.setValueTextSize(9f);

                set1.setDrawFilled(true);
                set1.setDrawCircles(true);
                set1.setDrawValues(false);

                if (Utils.getSDKInt() >= 18) {
                    Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.fade_red);
                    set1.setFillDrawable(drawable);
                } else {
                    set1.setFillColor(Color.BLACK);
                }

                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                dataSets.add(set1); // add the datasets

                // create a data object with the datasets
                LineData newData = new LineData(dataSets);
                mChart.setData(newData);
            }

            // Runs after both branches: it limits the visible range, recomputes the axes from the
            // new values and requests a redraw.
            mChart.setVisibleXRangeMaximum(pointNum);
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }
    };
}
