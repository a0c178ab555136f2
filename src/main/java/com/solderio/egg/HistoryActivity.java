/*
 * Shows a child's history in a pull-to-refresh, load-more list with three tabs: continuous
 * temperature, fever checks and event records. A tab click sets currentType and starts the list's
 * refresh. The refresh listener then calls refreshData from initialTimestamp (end of today), while
 * onEvent reloads from a picked date. Each refresh clears the adapter and fills it from one
 * request. Load-more calls loadMoreData with currentTimestamp, the timestamp of the last item
 * received, so each page follows the one before. isRefreshing blocks tab switches until 800 ms
 * after a refresh ends, and long-pressing an event row deletes it on the server and then locally.
 */
package com.solderio.egg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aspsine.irecyclerview.IRecyclerView;
import com.aspsine.irecyclerview.OnLoadMoreListener;
import com.aspsine.irecyclerview.OnRefreshListener;
import com.solderio.egg.adapter.HistoryAdapter;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.request.RecordService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.FeverResponse;
import com.solderio.egg.response.HistoryDataResponse;
import com.solderio.egg.response.RecordResponse;
import com.solderio.egg.response.model.RecordData;
import com.solderio.egg.utils.TimeUtil;
import com.solderio.egg.view.RFooterView;
import com.solderio.egg.view.RHeaderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryActivity extends BaseActivity implements HistoryAdapter.EventItemLongClickListener {
    private static final String TAG = "HistoryActivity";

    /**
     * Tab codes. currentType + "" turns the code into the type string that refreshData and
     * loadMoreData receive, but only the continuous-temperature request passes it on; the fever
     * and event requests ignore it.
     */
    private static final int TYPE_HEART_RATE = 1;
    private static final int TYPE_CONTINUE = 2;
    private static final int TYPE_FEVER = 3;
    private static final int TYPE_EVENT = 4;

    private View header;
    private View typeContainerView;
    private RHeaderView headerView;
    private RFooterView footerView;
    private TextView titleView;
    private TextView continueView;
    private TextView feverView;
    private TextView eventView;
    private TextView typeView;
    private IRecyclerView historyListView;
    private HistoryAdapter adapter;

    /**
     * Set once in onCreate to today's 23:59:59 in yyyy-MM-dd HH:mm:ss form. Every pull-to-refresh
     * restarts from it, so refreshing after onEvent loaded another date goes back to today.
     */
    private String initialTimestamp;
    /**
     * Read from shared preferences once. When it is null, both loaders show a message and send no
     * request.
     */
    private String childId;
    private int currentType = TYPE_CONTINUE;
    /**
     * Timestamp of the last item in the latest non-empty page, used as the load-more cursor.
     * loadMoreData parses it as a millisecond count. While it is still null, load-more does
     * nothing.
     */
    private String currentTimestamp;

    /**
     * Local-midnight time of the day that last got a separator row in the event list. 0 means no
     * separator yet for the current list.
     */
    private long separatorDay = 0;

    /**
     * Set true only by a tab click. Cleared by setRefreshingFalseAsync after each refresh ends;
     * while true, tab clicks are ignored. The first refresh posted from onCreate does not set it.
     */
    private boolean isRefreshing = false;

    /**
     * Reloads the current tab from the picked date. separatorDay is reset first so day separators
     * start over for the new list.
     */
    public void onEvent(EventConst.DateChangeEvent event){
        separatorDay = 0;
        String timeStr = (String) event.getData();
        // The date string goes straight to refreshData, so it must use the yyyy-MM-dd HH:mm:ss
        // form that the event tab parses.
        refreshData(timeStr, currentType + "");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        // May be null if no default child was saved; refreshData and loadMoreData check it before
        // each request.
        childId = SharedPrefsManager.getStringPreference(this,"PREF_DEFAULT_CHILD_ID");

        //header
        findViewById(R.id.history_header_right_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the date picker screen on top of this one.
                intent.setClass(HistoryActivity.this,CalendarActivity.class);
                startActivity(intent);
            }
        });

        header = findViewById(R.id.main_header);
        titleView = (TextView)findViewById(R.id.main_header_title);
        // title toggle listener, created but not attached
        new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(isRefreshing){

                }else {
                    // Toggles only between the continuous and fever tabs; the event tab is not
                    // reachable this way.
                    if(currentType == TYPE_CONTINUE){
                        currentType = TYPE_FEVER;
                        titleView.setText("发热评测");
                    }else {
                        currentType = TYPE_CONTINUE;
                        titleView.setText("连续测温");
                    }

                    historyListView.setRefreshing(true);
                    isRefreshing = true;
                }
            }
        };

        continueView = (TextView)findViewById(R.id.history_type_continue);
        continueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRefreshing){

                }else{
                    // Resets all three tabs to the outlined style, then fills only the tapped one.
                    // The left, square and right backgrounds match each tab's place in the row.
                    clearTypeView();
                    ((TextView)v).setTextColor(getResources().getColor(R.color.white));
                    ((TextView)v).setBackground(getResources().getDrawable(R.drawable.bg_pink_left_rec));

                    currentType = TYPE_CONTINUE;
                    titleView.setText("连续测温");

                    // The click loads nothing itself. Starting the list's refresh hands the work
                    // to the refresh listener below, which calls refreshData for the new
                    // currentType.
                    historyListView.setRefreshing(true);
                    isRefreshing = true;
                }
            }
        });
        feverView = (TextView)findViewById(R.id.history_type_fever);
        feverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the continuous tab: ignored while a refresh runs, otherwise
                // restyle, switch type and start a refresh.
                if(isRefreshing){

                }else {
                    clearTypeView();
                    ((TextView)v).setTextColor(getResources().getColor(R.color.white));
                    ((TextView)v).setBackground(getResources().getDrawable(R.drawable.bg_pink_square));

                    currentType = TYPE_FEVER;
                    titleView.setText("发热评测");

                    historyListView.setRefreshing(true);
                    isRefreshing = true;
                }
            }
        });
        eventView = (TextView)findViewById(R.id.history_type_event);
        eventView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow again for the event tab, which is the only tab whose rows get
                // long-press deletion.
                if(isRefreshing){

                }else {
                    clearTypeView();
                    ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) v).setBackground(getResources().getDrawable(R.drawable.bg_pink_right_rec));

                    currentType = TYPE_EVENT;
                    titleView.setText("事件记录");

                    historyListView.setRefreshing(true);
                    isRefreshing = true;
                }
            }
        });

        historyListView = (IRecyclerView)findViewById(R.id.history_list_view);

        historyListView.setLayoutManager(new LinearLayoutManager(this));

        // Custom header and footer views. The footer's status drives the load-more checks and
        // shows loading, end and error states.
        headerView = new RHeaderView(this);
        historyListView.setRefreshHeaderView(headerView);

        footerView = new RFooterView(this);
        historyListView.setLoadMoreFooterView(footerView);

        historyListView.setRefreshEnabled(true);
        historyListView.setLoadMoreEnabled(true);

        historyListView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG,"onRefresh");

                // Resetting the footer and separatorDay makes a refresh build a new list with new
                // day separators.
                footerView.setStatus(RFooterView.Status.GONE);
                separatorDay = 0;
                refreshData(initialTimestamp,currentType + "");
            }
        });
        historyListView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.i(TAG, "onLoadMore");
                // Needs a non-empty list as well as the footer's permission, so an empty tab never
                // asks for a next page.
                if (footerView.canLoadMore() && adapter.getItemCount() > 0) {
                    footerView.setStatus(RFooterView.Status.LOADING);
                    loadMoreData(currentTimestamp,currentType + "");
                }
            }
        });

        // The activity passes itself to the adapter; the same adapter instance is cleared and
        // refilled for every tab.
        adapter = new HistoryAdapter(this);
        historyListView.setIAdapter(adapter);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // Moves one day ahead so the next midnight can be found. For example, 14:30 today becomes
        // 14:30 tomorrow, then tomorrow 00:00:00, then today 23:59:59 after the 1000 ms below.
        cal.add(Calendar.DATE, 1);
        long ts = cal.getTime().getTime();
        // Tomorrow's local midnight, less 1000 ms: 23:59:59 of today.
        ts = TimeUtil.getZeroTimestampToday(ts) - 1000;
        Date date = new Date(ts);
        initialTimestamp = sdf.format(date);

        //set data
        historyListView.post(new Runnable() {
            @Override
            public void run() {
                historyListView.setRefreshing(true);
            }
        });
    }
    private void clearTypeView(){
        // Outlined style for all three tabs; callers then fill in the selected one.
        continueView.setTextColor(getResources().getColor(R.color.back_dark_pink));
        continueView.setBackground(getResources().getDrawable(R.drawable.bg_pink_left_rec_border));

        feverView.setTextColor(getResources().getColor(R.color.back_dark_pink));
        feverView.setBackground(getResources().getDrawable(R.drawable.bg_pink_square_border));

        eventView.setTextColor(getResources().getColor(R.color.back_dark_pink));
        eventView.setBackground(getResources().getDrawable(R.drawable.bg_pink_right_rec_border));
    }

    /**
     * Replaces the list with the first page ending at timestamp, a yyyy-MM-dd HH:mm:ss string. The
     * request is chosen by currentType, not by the type argument. A null timestamp returns at once
     * and leaves the indicator and flag untouched.
     */
    protected void refreshData(String timestamp,String type){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if(timestamp != null){
            if(childId == null){
                // With no child id the refresh still has to end. The indicator is stopped and the
                // flag cleared so the tabs unlock.
                showMessage("默认孩子未设置，无法获取数据");
                historyListView.setRefreshing(false);
                setRefreshingFalseAsync();
            }else{
                // Cleared before the request goes out, so the old tab's rows never mix with the
                // new tab's data.
                adapter.clear();
                if (currentType == TYPE_CONTINUE) {
                    RetrofitClient.getInstance().create(DataService.class).getHistory(childId, timestamp, type).enqueue(new RequestListener<HistoryDataResponse>() {
                        @Override
                        protected void onSuccess(HistoryDataResponse response) {
                            historyListView.setRefreshing(false);
                            // "200" shows the rows and "404" shows an empty-list message. Any
                            // other code leaves the already cleared list empty with no message.
                            // Every outcome ends with setRefreshingFalseAsync.
                            if(response.code.equals("200")){
                                if(response.getData().size() > 0){
                                    // Saves the last row's timestamp as the cursor for load-more.
                                    // An empty page keeps the previous cursor.
                                    currentTimestamp = response.getData().get(response.getData().size() - 1).getTimestamp();
                                }

                                adapter.addContinueItems(response.getData());
                                adapter.notifyDataSetChanged();
                            }else if(response.code.equals("404")){
                                adapter.clear();
                                showMessage("没有数据");
                            }

                            setRefreshingFalseAsync();

                        }

                        @Override
                        protected void onFailure(String msg) {
                            historyListView.setRefreshing(false);
                            showMessage(msg);
                            setRefreshingFalseAsync();
                        }
                    });
                }
                // Same handling as the continuous branch. The fever list can be null here, so the
                // cursor is read only after a null check.
                if (currentType == TYPE_FEVER) {
                    RetrofitClient.getInstance().create(DataService.class).getFeverHistory(childId,timestamp).enqueue(new RequestListener<FeverResponse>() {
                        @Override
                        protected void onSuccess(FeverResponse response) {
                            historyListView.setRefreshing(false);
                            if(response.code.equals("200")){
                                if(response.getFevers() != null){
                                    if(response.getFevers().size() > 0){
                                        currentTimestamp = response.getFevers().get(response.getFevers().size() - 1).getTimestamp();
                                    }
                                }

                                adapter.addFeverItems(response.getFevers());
                                adapter.notifyDataSetChanged();
                            }else if(response.code.equals("404")){
                                adapter.clear();
                                showMessage("没有数据");
                            }

                            setRefreshingFalseAsync();
                        }

                        @Override
                        protected void onFailure(String msg) {
                            historyListView.setRefreshing(false);
                            showMessage(msg);
                            setRefreshingFalseAsync();
                        }
                    });
                }
                if(currentType == TYPE_EVENT){
                    try {

                        // The record request takes epoch milliseconds. The formatted string is
                        // parsed back with the same pattern, so 23:59:59 of a day becomes that
                        // moment's millisecond count as a string.
                        RetrofitClient.getInstance().create(RecordService.class).getRecord(childId, String.valueOf(sdf.parse(timestamp).getTime())).enqueue(new RequestListener<RecordResponse>() {
                            @Override
                            protected void onSuccess(RecordResponse response) {
                                historyListView.setRefreshing(false);
                                if(response.code.equals("200")){
                                    if(response.records != null && response.records.size() > 0){
                                        currentTimestamp = response.records.get(response.records.size() - 1).timestamp;
                                    }

                                    // separatorDay is reset by the caller of refreshData, so
                                    // parseEventData starts a new run of day separators for this
                                    // list.
                                    adapter.addEventItems(parseEventData(response.records));
                                    // Set after each loaded page; the long-press listener is
                                    // attached only in the event branches.
                                    adapter.setOnItemLongClickListener(HistoryActivity.this);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    // Unlike the other tabs, a non-200 code is only logged. The
                                    // user sees an empty list with no message.
                                    Log.d(TAG, "get event data failed! code " + response.code +"msg = " + response.message);
                                }
                                setRefreshingFalseAsync();
                            }

                            @Override
                            protected void onFailure(String msg) {
                                historyListView.setRefreshing(false);
                                showMessage(msg);
                                setRefreshingFalseAsync();
                            }
                        });
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Creates a new Timer for each call. The flag is cleared on the timer's thread 800 ms later,
     * and the timer then ends its thread.
     */
    private void setRefreshingFalseAsync(){
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                isRefreshing = false;
                timer.cancel();
            }
        }, 800);
    }

    /**
     * Appends the next page after timestamp and never clears the list. The footer shows GONE on
     * "200", THE_END on "404" and ERROR on request failure. isRefreshing is not touched here.
     */
    protected void loadMoreData(String timestamp,String type){
        if(timestamp != null){
            if(childId == null){
                showMessage("默认孩子未设置，无法获取数据");
            }else{
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // The cursor is a millisecond count. It is formatted back into yyyy-MM-dd HH:mm:ss
                // because the continuous and fever requests take that form.
                long ts = Long.parseLong(timestamp);
                Date date = new Date(ts);
                String time = sdf.format(date);
                if (currentType == TYPE_CONTINUE) {
                    RetrofitClient.getInstance().create(DataService.class).getHistory(childId, time, type).enqueue(new RequestListener<HistoryDataResponse>() {
                        @Override
                        protected void onSuccess(HistoryDataResponse response) {
                            if(response.code.equals("200")){
                                if(response.getData() != null){
                                    // A "200" page with no items appends nothing and keeps the
                                    // cursor. The footer is still set to GONE, so a later scroll
                                    // may ask again.
                                    if(response.getData().size() > 0){
                                        currentTimestamp = response.getData().get(response.getData().size() - 1).getTimestamp();
                                        adapter.addContinueItems(response.getData());
                                    }
                                }
                                footerView.setStatus(RFooterView.Status.GONE);
                            }else if(response.code.equals("404")){
                                footerView.setStatus(RFooterView.Status.THE_END);
                                showMessage("没有更多数据了");
                            }

                        }

                        @Override
                        protected void onFailure(String msg) {
                            footerView.setStatus(RFooterView.Status.ERROR);
                            showMessage(msg);
                        }
                    });
                }
                // Same paging rules as the continuous branch, applied to the fever list.
                if (currentType == TYPE_FEVER) {
                    RetrofitClient.getInstance().create(DataService.class).getFeverHistory(childId,time).enqueue(new RequestListener<FeverResponse>() {
                        @Override
                        protected void onSuccess(FeverResponse response) {
                            Log.d(TAG, "response code = " + response.code);
                            if(response.code.equals("200")){
                                if(response.getFevers() != null){
                                    if(response.getFevers().size() > 0){
                                        currentTimestamp = response.getFevers().get(response.getFevers().size() - 1).getTimestamp();
                                        adapter.addFeverItems(response.getFevers());
                                    }
                                }
                                footerView.setStatus(RFooterView.Status.GONE);
                            }else if(response.code.equals("404")){
                                footerView.setStatus(RFooterView.Status.THE_END);
                                showMessage("没有更多数据了");
                            }

                        }

                        @Override
                        protected void onFailure(String msg) {
                            footerView.setStatus(RFooterView.Status.ERROR);
                            showMessage(msg);
                        }
                    });
                }
                if(currentType == TYPE_EVENT){
                    // The record request takes milliseconds, so the cursor goes out unformatted
                    // instead of as time.
                    RetrofitClient.getInstance().create(RecordService.class).getRecord(childId, String.valueOf(currentTimestamp)).enqueue(new RequestListener<RecordResponse>() {
                        @Override
                        protected void onSuccess(RecordResponse response) {
                            historyListView.setRefreshing(false);
                            if(response.code.equals("200")){
                                if(response.records != null && response.records.size() > 0){
                                    currentTimestamp = response.records.get(response.records.size() - 1).timestamp;
                                    // separatorDay is not reset here, so a page that continues the
                                    // previous day adds no new separator row.
                                    adapter.addEventItems(parseEventData(response.records));
                                    adapter.setOnItemLongClickListener(HistoryActivity.this);
                                }
                                footerView.setStatus(RFooterView.Status.GONE);
                            }else if(response.code.equals("404")){
                                footerView.setStatus(RFooterView.Status.THE_END);
                                showMessage("没有更多数据了");
                            }

                        }

                        @Override
                        protected void onFailure(String msg) {
                            footerView.setStatus(RFooterView.Status.ERROR);
                            showMessage(msg);
                        }
                    });
                }

            }
        }
    }

    /**
     * Copies the records and puts a separator row before the first record of each new day. This
     * assumes the records come ordered by time, so each day's records sit together. separatorDay
     * carries over between load-more pages, so a page that continues the same day gets no extra
     * separator.
     */
    private List<RecordData> parseEventData(List<RecordData> datas){
        List<RecordData> result = new ArrayList<RecordData>();
        if(datas != null && datas.size() > 0){
            for(RecordData record : datas){
                if(!isSameDay(Long.valueOf(record.timestamp),separatorDay)){
                    // day separator item
                    RecordData recordData = new RecordData(-1L,-1,record.timestamp,"");
                    result.add(recordData);
                    // Stores the day's midnight rather than the record's own time. Later records
                    // are compared by day through isSameDay.
                    separatorDay = TimeUtil.getZeroTimestampToday(Long.valueOf(record.timestamp));
                    Log.d(TAG,"curtime record = " + separatorDay);
                }
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Compares the local days of the two times.
     */
    private boolean isSameDay(long timestamp1,long timestamp2){
        // Both times are reduced to their local midnight before comparing. 09:00 and 18:00 of one
        // day match; 23:59 and 00:01 of the next do not.
        if(TimeUtil.getZeroTimestampToday(timestamp1) == TimeUtil.getZeroTimestampToday(timestamp2)){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onItemLongClick(View v, final int position) {
        Log.d(TAG,"long click position = " + position);
        new AlertDialog.Builder(this)
                .setTitle("确认删除该条数据吗")
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is shifted by two before it is used as an index into
                        // the adapter's records. The same shifted index is used for the server
                        // delete and for the local removal, which waits for the server's success.
                        RetrofitClient.getInstance().create(RecordService.class).deleteEventData(String.valueOf(adapter.getRecord(position - 2).recordId)).enqueue(new RequestListener<BaseResponse>() {
                            @Override
                            protected void onSuccess(BaseResponse response) {
                                if (response.code.equals("200")) {
                                    showMessage("删除成功");
                                    // On "200" the row is removed locally. A non-200 code or a
                                    // request failure is only logged, so the row stays in the
                                    // list.
                                    adapter.deleteRecord(position - 2);
                                } else {
                                    Log.e(TAG, "delete record failed! code = " + response.code);
                                }
                            }

                            @Override
                            protected void onFailure(String msg) {
                                Log.e(TAG,"delete record failed! msg = " + msg);
                            }
                        });
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; no request is sent.
                        dialog.cancel();
                    }
                })
                .show();
    }
}
