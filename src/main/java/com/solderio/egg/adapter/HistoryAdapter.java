/*
 * Shows one of three history lists in a RecyclerView: temperature records with a line chart, fever
 * records with a coloured level label, and event records grouped under day headers. Each add
 * method makes its list the active one. It sets currentType, clears the other two lists, appends
 * the batch and then notifies either an inserted range or a full change. getItemCount and
 * getItemViewType read currentType. onCreateViewHolder inflates one layout and holder per view
 * type, and onBindViewHolder fills that holder from the active list at the given position. Event
 * content rows report long presses to a listener, and event rows can be looked up or deleted by
 * position.
 */
package com.solderio.egg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aspsine.irecyclerview.IViewHolder;
import com.solderio.egg.R;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.response.model.FeverHistoryData;
import com.solderio.egg.response.model.HistoryData;
import com.solderio.egg.response.model.RecordData;
import com.solderio.egg.utils.BaodanerUtil;
import com.solderio.egg.utils.TimeAxisFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<IViewHolder> {

    private static final String TAG = "HistoryAdapter";

    /**
     * Temperature records, used while currentType is HISTORY_TYPE_TEMPERATURE; each add method
     * clears the other two lists, so at most one list is non-empty after an add.
     */
    private List<HistoryData> dataList = new ArrayList<>();
    private List<FeverHistoryData> feverDataList = new ArrayList<>();
    /**
     * Event rows in display order, mixing day-header rows (recordId -1) and content rows in one
     * list.
     */
    private List<RecordData> eventDataList = new ArrayList<>();
    private Context context;

    /**
     * These codes are both the values of currentType and the view types returned by
     * getItemViewType, and onCreateViewHolder and onBindViewHolder switch on them.
     */
    private static final int HISTORY_TYPE_HEART_RATE = 1;
    private static final int HISTORY_TYPE_TEMPERATURE = 2;
    private static final int HISTORY_TYPE_FEVER = 3;
    private static final int HISTORY_TYPE_EVENT_DAYTIME = 4;
    private static final int HISTORY_TYPE_EVENT_CONTENT = 5;
    /**
     * Starts at 0, so getItemCount reports no rows until an add method runs; getItemViewType also
     * rewrites it between the two event codes while rows are laid out.
     */
    private int currentType;

    private EventItemLongClickListener itemLongClickListener;

    /**
     * Reported by event content rows only, with the pressed row view and its adapter position.
     */
    public interface EventItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * onCreateViewHolder hands the listener held at that moment to each new content holder, so
     * holders created before this call keep the earlier value, possibly null.
     */
    public void setOnItemLongClickListener(EventItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * Appends rather than replaces, so successive calls build up the fever list; the first fever
     * call after another type starts from an empty list.
     */
    public void addFeverItems(List<FeverHistoryData> list) {
        if (!dataList.isEmpty()) {
            dataList.clear();
        }

        if (!eventDataList.isEmpty()) {
            eventDataList.clear();
        }

        currentType = HISTORY_TYPE_FEVER;
        for (FeverHistoryData data : list) {
            feverDataList.add(data);
        }

        // A range insert is sent only when rows already existed and the batch is non-empty. For
        // example, with 20 held and 10 added the size is 30 > 10, so 10 items are reported
        // inserted at position 20. On a first load (size equals batch) or an empty batch the whole
        // list is refreshed instead, which also covers a switch from another type.
        if (feverDataList.size() > list.size() && list.size() > 0) {
            notifyItemRangeInserted(feverDataList.size() - list.size(), list.size());
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Same flow as addFeverItems, for temperature records and dataList.
     */
    public void addContinueItems(List<HistoryData> list) {
        if (!feverDataList.isEmpty()) {
            feverDataList.clear();
        }

        if (!eventDataList.isEmpty()) {
            eventDataList.clear();
        }

        currentType = HISTORY_TYPE_TEMPERATURE;
        for (HistoryData data : list) {
            dataList.add(data);
        }

        // Same arithmetic as the fever case: e.g. 5 held plus 5 new gives an insert of 5 at
        // position 5.
        if (dataList.size() > list.size() && list.size() > 0) {
            notifyItemRangeInserted(dataList.size() - list.size(), list.size());
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Builds up eventDataList in the same way; callers supply header rows (recordId -1) and
     * content rows already in display order.
     */
    public void addEventItems(List<RecordData> list) {

        if (!dataList.isEmpty()) {
            dataList.clear();
        }

        if (!feverDataList.isEmpty()) {
            feverDataList.clear();
        }

        // Either event code is kept as it is, because getItemViewType flips currentType between
        // them per row; any other value becomes the day-header code, and both codes count
        // eventDataList.
        if (currentType != HISTORY_TYPE_EVENT_CONTENT && currentType != HISTORY_TYPE_EVENT_DAYTIME) {
            currentType = HISTORY_TYPE_EVENT_DAYTIME;
        }

        for (RecordData event : list) {
            eventDataList.add(event);
        }

        // Same range-or-refresh choice as the other add methods, applied to eventDataList.
        if (eventDataList.size() > list.size() && list.size() > 0) {
            notifyItemRangeInserted(eventDataList.size() - list.size(), list.size());
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public IViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IViewHolder holder = null;
        if (viewType == HISTORY_TYPE_TEMPERATURE) {
            View itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_history, parent, false);
            holder = new TemperatureViewHolder(itemView);
        } else if (viewType == HISTORY_TYPE_FEVER) {
            View itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_accurate_history, parent, false);
            holder = new FeverViewHolder(itemView);
        } else if (viewType == HISTORY_TYPE_EVENT_DAYTIME) {
            View itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_event_day, parent, false);
            holder = new EventDayTimeViewHolder(itemView);
        } else if (viewType == HISTORY_TYPE_EVENT_CONTENT) {
            View itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_event_content, parent, false);
            // Only content holders receive the long-click listener; header rows ignore long
            // presses.
            holder = new EventContentViewHolder(itemView, itemLongClickListener);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row binds by the type its holder was made for. So header rows (recordId -1) bind
        // as day headers and all others as content rows.
        if (currentType == HISTORY_TYPE_EVENT_CONTENT || currentType == HISTORY_TYPE_EVENT_DAYTIME) {
            // The log line already indexes eventDataList, so position must lie within the event
            // list.
            Log.v(TAG, "getItemViewType position = " + position + " record = " + eventDataList.get(position).recordId);
            // a record id of -1 marks a day header row
            if (eventDataList.get(position).recordId == -1) {
                // Writing currentType here keeps it one of the event codes, so getItemCount still
                // returns eventDataList.size().
                currentType = HISTORY_TYPE_EVENT_DAYTIME;
                return HISTORY_TYPE_EVENT_DAYTIME;
            } else {
                currentType = HISTORY_TYPE_EVENT_CONTENT;
                return HISTORY_TYPE_EVENT_CONTENT;
            }
        }
        return currentType;
    }

    @Override
    public void onBindViewHolder(IViewHolder holder, int position) {
        // Branches on the holder's own type rather than currentType, since getItemViewType changes
        // currentType while event rows are laid out.
        int viewType = holder.getItemViewType();

        if (viewType == HISTORY_TYPE_TEMPERATURE) {
            TemperatureViewHolder temViewHolder = (TemperatureViewHolder) holder;
            // Indexing dataList directly is valid because getItemCount returned dataList.size()
            // under this type.
            HistoryData data = dataList.get(position);

            SimpleDateFormat sdf;
            // Type 1 rows show date and time, and every other type shows the date only.
            if (data.getType() == 1) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else if (data.getType() == 2) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            }
            // The timestamp string holds epoch milliseconds; a non-numeric value throws
            // NumberFormatException from parseLong.
            long s = Long.parseLong(data.getTimestamp());
            Date date = new Date(s);
            String time = sdf.format(date);
            temViewHolder.timeView.setText(time);

            temViewHolder.temperatureChart.removeAllViews();
            if (data.getType() == 1) {
                temViewHolder.temperatureChart.setVisibility(View.GONE);
                String etc = data.getEtc();
                String[] list = etc.split(",");
                Float[] floatList = new Float[list.length];
                for (int i = 0; i < list.length; i++) {
                    floatList[i] = Float.valueOf(list[i]);
                }
            } else if (data.getType() == 2) {
                // For type 2, etc holds comma-separated readings. For example, "36.5,36.7,37.0"
                // yields three points at x = 0, 1, 2; a blank or non-numeric piece throws
                // NumberFormatException.
                temViewHolder.temperatureChart.setVisibility(View.VISIBLE);
                String etc = data.getEtc();
                Log.i(TAG, "position = " + position + " etc = " + etc);
                String[] list = etc.split(",");
                Float[] floatList = new Float[list.length];
                for (int i = 0; i < list.length; i++) {
                    floatList[i] = Float.valueOf(list[i]);
                }
                initTemperatureChartView(floatList, temViewHolder.temperatureChart);
            } else {
                // Any type other than 1 or 2 gets no chart.
                temViewHolder.temperatureChart.setVisibility(View.GONE);
            }
        }

        if (viewType == HISTORY_TYPE_FEVER) {
            FeverViewHolder fHolder = (FeverViewHolder) holder;
            FeverHistoryData data = feverDataList.get(position);
            // Fever rows always show the full date and time of the measurement.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(new Date(Long.parseLong(data.getTimestamp())));
            fHolder.timeView.setText(time);
            fHolder.indexView.setText(data.getE1());
            // E1 is parsed as a double and cast to int, which truncates toward zero. For example,
            // "38.7" becomes index 38 before the level lookup.
            int feverLevel = BaodanerUtil.getFeverLevelFromIndex((int) Double.parseDouble(data.getE1()));
            int colorId = getColorFromFeverLevel(feverLevel);
            // getColorFromFeverLevel returns -1 for a level with no mapping; in that case neither
            // colour nor level text is set here.
            if (colorId != -1) {
                fHolder.indexView.setTextColor(colorId);
                fHolder.indexTextView.setTextColor(colorId);
                fHolder.indexTextView.setText(getTextFromFeverLevel(feverLevel));
            }
            // The four T values are shown unchanged in the head, clavicle, oxter and palm fields.
            fHolder.headView.setText(data.getT1());
            fHolder.clavicleView.setText(data.getT2());
            fHolder.oxterView.setText(data.getT3());
            fHolder.palmView.setText(data.getT4());
        }

        if (viewType == HISTORY_TYPE_EVENT_DAYTIME) {
            EventDayTimeViewHolder dayHolder = (EventDayTimeViewHolder) holder;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The timestamp string is turned into a Long, which SimpleDateFormat.format accepts as
            // epoch milliseconds; headers show the day only.
            dayHolder.daytimeTextView.setText(sdf.format(Long.valueOf(eventDataList.get(position).timestamp)));
        }

        if (viewType == HISTORY_TYPE_EVENT_CONTENT) {
            EventContentViewHolder contentHolder = (EventContentViewHolder) holder;
            // Content rows show only hours and minutes, because the day appears in the header row
            // above them.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            contentHolder.timeTextView.setText(sdf.format(Long.valueOf(eventDataList.get(position).timestamp)));
            contentHolder.contentTextView.setText(eventDataList.get(position).content);
        }
    }

    /**
     * Resolves a fever level to a colour int from resources, and returns -1 when the level matches
     * none of the five constants.
     */
    private int getColorFromFeverLevel(int feverLevel) {

        int color;
        switch (feverLevel) {
            case Constant.FEVER_LEVEL_LOW:
                //偏低
                color = context.getResources().getColor(R.color.color_fever_low);
                break;
            case Constant.FEVER_LEVEL_NORMAL:
                //正常
                color = context.getResources().getColor(R.color.color_fever_normal);
                break;
            case Constant.FEVER_LEVEL_FEVER:
                //发烧
                color = context.getResources().getColor(R.color.color_fever_fever);
                break;
            case Constant.FEVER_LEVEL_HIGH:
                //高烧
                color = context.getResources().getColor(R.color.color_fever_high);
                break;
            case Constant.FEVER_LEVEL_DANGEROUS:
                //危险
                color = context.getResources().getColor(R.color.color_fever_dangerous);
                break;
            default:
                color = -1;
                break;
        }
        return color;
    }

    /**
     * Gives the label shown beside the index, one per level and matching the colours above;
     * unknown levels yield an empty string.
     */
    private String getTextFromFeverLevel(int feverLevel) {
        String s;
        switch (feverLevel) {
            case Constant.FEVER_LEVEL_LOW:
                //偏低
                s = "偏低";
                break;
            case Constant.FEVER_LEVEL_NORMAL:
                //正常
                s = "正常";
                break;
            case Constant.FEVER_LEVEL_FEVER:
                //发烧
                s = "发烧";
                break;
            case Constant.FEVER_LEVEL_HIGH:
                //高烧
                s = "高烧";
                break;
            case Constant.FEVER_LEVEL_DANGEROUS:
                //危险
                s = "危险";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    @Override
    public int getItemCount() {
        // Both event codes count the same list, so getItemViewType flipping between them never
        // changes the count.
        switch (currentType) {
            case HISTORY_TYPE_TEMPERATURE:
                return dataList.size();
            case HISTORY_TYPE_FEVER:
                return feverDataList.size();
            case HISTORY_TYPE_EVENT_DAYTIME:
                return eventDataList.size();
            case HISTORY_TYPE_EVENT_CONTENT:
                return eventDataList.size();
            default:
                // Reached before any add call and for the heart-rate code, which no add method
                // sets.
                return 0;
        }
    }

    /**
     * currentType is left as it is, so a later add call of another type still clears and switches
     * as usual.
     */
    public void clear() {
        dataList.clear();
        feverDataList.clear();
        eventDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the time label and the line chart for a temperature row; bound only for
     * HISTORY_TYPE_TEMPERATURE.
     */
    private class TemperatureViewHolder extends IViewHolder {
        TextView timeView;
        LineChart temperatureChart;
        TemperatureViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.item_history_time);
            temperatureChart = (LineChart) itemView.findViewById(R.id.chart_temperature);
        }
    }

    /**
     * Holds the time, fever index, level text and the four body-site readings of a fever row.
     */
    private class FeverViewHolder extends IViewHolder {
        TextView timeView;

        TextView indexView;
        TextView indexTextView;

        TextView headView;
        TextView oxterView;
        TextView clavicleView;
        TextView palmView;

        FeverViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.fv_history_item_time);

            indexView = (TextView) itemView.findViewById(R.id.fv_history_item_index);
            indexTextView = (TextView) itemView.findViewById(R.id.fv_history_item_index_text);

            headView = (TextView) itemView.findViewById(R.id.fv_history_item_head);
            oxterView = (TextView) itemView.findViewById(R.id.fv_history_item_oxter);
            clavicleView = (TextView) itemView.findViewById(R.id.fv_history_item_clavicle);
            palmView = (TextView) itemView.findViewById(R.id.fv_history_item_palm);
        }
    }

    /**
     * Holds the single date label of an event day-header row.
     */
    private class EventDayTimeViewHolder extends IViewHolder {
        TextView daytimeTextView;

        EventDayTimeViewHolder(View itemView) {
            super(itemView);
            daytimeTextView = (TextView) itemView.findViewById(R.id.timeline_day_time);
        }
    }

    private void initHeartRateChartView(Float[] list, LineChart chartView) {
        chartView.setDrawGridBackground(false);
        chartView.getDescription().setEnabled(false);

        // enable touch gestures
        chartView.setTouchEnabled(true);

        // enable scaling and dragging
        chartView.setDragEnabled(true);
        chartView.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chartView.setPinchZoom(false);

        /** 横坐标 */
        XAxis xAxis = chartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(context.getResources().getColor(R.color.black));
        xAxis.setDrawGridLines(false);
        xAxis.enableGridDashedLine(10f, 10f, 0f);

        /** 纵坐标 */
        YAxis leftAxis = chartView.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setAxisMaximum(300f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(context.getResources().getColor(R.color.black));

        YAxis rightAxis = chartView.getAxisRight();
        rightAxis.setEnabled(false);

        setChartData(list, chartView);

        Legend l = chartView.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(false);
    }

    /**
     * Configures a temperature chart and then loads the readings. The left axis is fixed at 33 to
     * 41 with 0.1 steps, so every row shares one scale whatever its values, and the right axis and
     * legend are hidden.
     */
    private void initTemperatureChartView(Float[] list, LineChart chartView) {
        chartView.setDrawGridBackground(false);
        chartView.getDescription().setEnabled(false);

        // enable touch gestures
        chartView.setTouchEnabled(true);

        // enable scaling and dragging
        chartView.setDragEnabled(true);
        chartView.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chartView.setPinchZoom(false);

        /** 横坐标 */
        XAxis xAxis = chartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(context.getResources().getColor(R.color.black));
        xAxis.setDrawGridLines(false);
        // X values are reading indices from setChartData; TimeAxisFormatter turns each into a
        // label, and granularity 1 keeps labels from falling between whole indices.
        xAxis.setValueFormatter(new TimeAxisFormatter());
        xAxis.setGranularity(1.0f);
        xAxis.enableGridDashedLine(10f, 10f, 0f);

        /** 纵坐标 */
        YAxis leftAxis = chartView.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setAxisMaximum(41f);
        leftAxis.setAxisMinimum(33f);
        leftAxis.setGranularity(0.1f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(context.getResources().getColor(R.color.black));

        YAxis rightAxis = chartView.getAxisRight();
        rightAxis.setEnabled(false);

        setChartData(list, chartView);

        Legend l = chartView.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(false);
    }

    /**
     * Each reading becomes an Entry whose x is its index in the array. A chart that already holds
     * a data set, such as one in a recycled holder, gets only its first set's values replaced;
     * otherwise a styled set is built once.
     */
    private void setChartData(Float[] list, LineChart chartView) {

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            float value = list[i];
            values.add(new Entry(i, value));
        }

        LineDataSet set1;
        // Reusing the existing set keeps the styling from its first fill and needs both notify
        // calls so the chart recomputes its bounds and redraws.
        if (chartView.getData() != null && chartView.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chartView.getData().getDataSetByIndex(0);
            set1.setValues(values);
            chartView.getData().notifyDataChanged();
            chartView.notifyDataSetChanged();
        } else {
            // First fill: one filled line with no circles, no value labels and no highlight, in
            // the pink colour from resources.
            set1 = new LineDataSet(values, "DataSet 1");

            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setValueTextColor(Color.BLACK);
            set1.setColor(context.getResources().getColor(R.color.back_dark_pink));
            set1.setFormLineWidth(1f);
            set1.setHighlightEnabled(false);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);
            set1.setDrawValues(false);

            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            // The chart gets a LineData holding this single set, which later calls reach through
            // getDataSetByIndex(0).
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            chartView.setData(data);
        }
    }


    /**
     * Content-row holder that shows a time and text and forwards long presses to the listener
     * given at creation.
     */
    private class EventContentViewHolder extends IViewHolder implements View.OnLongClickListener{
        TextView timeTextView;
        TextView contentTextView;
        private EventItemLongClickListener longClickListener;

        EventContentViewHolder(View itemView, EventItemLongClickListener longClickListener) {
            super(itemView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeline_time);
            contentTextView = (TextView) itemView.findViewById(R.id.timeline_content);
            this.longClickListener = longClickListener;
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // A press is consumed (returns true) even when no listener was given;
            // getAdapterPosition can be RecyclerView.NO_POSITION if the row is being removed, and
            // that value is passed on unchanged.
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }

    /**
     * A position at or past the end yields a placeholder RecordData built from -1, -1 and two
     * empty strings instead of throwing, but a negative position still reaches get and throws.
     */
    public RecordData getRecord(int position) {
        return position < eventDataList.size() ? eventDataList.get(position) : new RecordData(-1, -1, "", "");
    }

    /**
     * A position at or past the end is ignored. Otherwise the row is removed with an item-removed
     * notification, and every later row shifts down by one position.
     */
    public void deleteRecord(int position) {
        if (position < eventDataList.size()) {
            eventDataList.remove(position);
            notifyItemRemoved(position);
        }
    }
}
