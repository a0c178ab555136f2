/*
 * Shows remote temperature monitoring: a chart of recent readings over a chosen window, today's
 * peak temperature and fever hours, and a button that starts or stops a background monitoring
 * service. Shared state lives in preferences: whether monitoring is on, the chosen window, and the
 * cached statistics. onStart re-applies the saved window by simulating a click on the matching
 * tab. That click sets the chart's axis and point count and, when monitoring is on, fetches data.
 * onStart also registers two local broadcast receivers, which onStop removes. One receiver
 * refreshes the statistics from preferences; the other raises a dialog when remote data has
 * stopped.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.egg.chart.ChartManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.MonitorResponse;
import com.solderio.egg.response.model.MonitorData;
import com.solderio.egg.service.RemoteMonitiorService;
import com.solderio.egg.utils.TimeUtil;
import com.solderio.egg.utils.UIUtils;
import com.github.mikephil.charting.charts.LineChart;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RemoteActivity extends BaseActivity {
    private static final String TAG = "RemoteActivity";
    /**
     * Window lengths in seconds. They are stored as PREF_REMOTE_INTERVAL, used as switch keys in
     * onStart, and multiplied by 1000 for the request range.
     */
    public static final int SCALE_5MIN = 300;
    public static final int SCALE_30MIN = 1800;
    public static final int SCALE_1HOUR = 3600;
    public static final int SCALE_2HOUR = 7200;
    /**
     * Written by the tab handlers; requestRemoteData reads the interval from preferences, not from
     * this field.
     */
    private int current_scale;
    private ImageView batteryView;
    private TextView scale5mins;
    private TextView scale30mins;
    private TextView scale1hour;
    private TextView scale2hours;
    private RelativeLayout lineLayout;
    private TextView maxTemperatureView;
    private TextView feverTimeView;
    private TextView alertView;

    private LineChart chartView;
    private ChartManager chartManager;
    private Thread chartThread;
    private Button startBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        // initView must run first, because initChartView adds the chart to lineLayout found there.
        // Both must finish before onStart, whose simulated tab clicks use chartView and
        // chartManager.
        initView();
        initChartView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts update this screen only while it is
        // visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(noDataReceiver, new IntentFilter("REMOTE_NO_DATA"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statisticsReceiver, new IntentFilter("ACTION_REMOTE_STATISTICS"));

        boolean isMeasuring = SharedPrefsManager.getBooleanPreference(this, "PREF_REMOTE_MONITOR_OPEN", false);
        current_scale = SharedPrefsManager.getIntegerPreference(this, "PREF_REMOTE_INTERVAL", SCALE_5MIN);

        // A stored value matching no constant selects no tab and leaves the chart axis as
        // ChartManager created it.
        switch (current_scale) {
            case SCALE_5MIN:
                // performClick runs the tab handler. The handler rewrites the same preference,
                // highlights the tab, and requests data if monitoring is on.
                scale5mins.performClick();
                break;
            case SCALE_30MIN:
                scale30mins.performClick();
                break;
            case SCALE_1HOUR:
                scale1hour.performClick();
                break;
            case SCALE_2HOUR:
                scale2hours.performClick();
                break;
        }

        if (isMeasuring) {
            // Called on every onStart while monitoring is on. A running Android service receives
            // another start command rather than a second instance.
            startService(new Intent(RemoteActivity.this, RemoteMonitiorService.class));
            startBtn.setBackgroundResource(R.drawable.bg_dark_pink_round_rec);
            startBtn.setTextColor(getResources().getColor(R.color.app_pink));
            startBtn.setText("停止远程监测");
        }

        // Cached values written by countFeverData; either may be null if nothing was stored yet.
        String highestTemperature = SharedPrefsManager.getStringPreference(this, "PREF_REMOTE_HIGHEST_TEMPERATURE");
        String feverDuration = SharedPrefsManager.getStringPreference(this, "PREF_REMOTE_FEVER_DURATION");
        DecimalFormat df = new DecimalFormat("0.00");
        if (highestTemperature != null) {
            maxTemperatureView.setText(highestTemperature + "℃");
        }
        if (feverDuration != null) {
            // Stored as a raw float of hours, for example "0.5", and shown with two decimals as
            // "0.50".
            feverTimeView.setText(df.format(Double.parseDouble(feverDuration)) + "小时");
        }
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statisticsReceiver);
        super.onStop();
    }

    private void initView() {
        UIUtils.setStatusBarColor(this, R.color.app_pink);
        findViewById(R.id.continuous_header_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(RemoteActivity.this, "远程监测", R.drawable.monitor, "该功能可以远程监测宝宝的体温变化情况。\n" +
                        "- 宝宝正在使用宝蛋儿的连续测温功能时，利用宝蛋儿APP远程登陆相同账号；\n" +
                        "- 进入远程监测页面，开启监测功能，可以实时接收宝宝体温数据。\n" +
                        "远程监测过程中，请不要在主页面右上角的宝贝管理中切换宝贝。\n");
            }
        });

        batteryView = (ImageView) findViewById(R.id.remote_battery);

        lineLayout = (RelativeLayout) findViewById(R.id.remote_chart_layout);

        scale5mins = (TextView) findViewById(R.id.scale_5mins);
        scale5mins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Axis maximum is the window divided by 10, and the point count is one more. Here
                // 300 s / 10 = 30 steps, giving 31 points at 10-second spacing.
                boolean isMeasuring = SharedPrefsManager.getBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
                current_scale = SCALE_5MIN;
                SharedPrefsManager.setIntegerPreference(RemoteActivity.this, "PREF_REMOTE_INTERVAL", SCALE_5MIN);
                // All tabs are reset to the border style before this one is highlighted, so
                // exactly one tab appears selected.
                clearScaleView();
                scale5mins.setBackgroundResource(R.drawable.bg_btn_pink_square_clicked);
                chartView.getXAxis().setAxisMaximum(30f);
                chartManager.pointNum = 31;
                if (isMeasuring) {
                    // Without monitoring the chart is left unchanged; only the axis and point
                    // count move.
                    requestRemoteData();
                }
            }
        });

        scale30mins = (TextView) findViewById(R.id.scale_30mins);
        scale30mins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isMeasuring = SharedPrefsManager.getBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
                current_scale = SCALE_30MIN;
                SharedPrefsManager.setIntegerPreference(RemoteActivity.this, "PREF_REMOTE_INTERVAL", SCALE_30MIN);
                clearScaleView();
                scale30mins.setBackgroundResource(R.drawable.bg_btn_pink_square_clicked);
                // 1800 s / 10 = 180 steps, 181 points.
                chartView.getXAxis().setAxisMaximum(180f);
                chartManager.pointNum = 181;
                if (isMeasuring) {
                    requestRemoteData();
                }
            }
        });

        scale1hour = (TextView) findViewById(R.id.scale_1hour);
        scale1hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isMeasuring = SharedPrefsManager.getBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
                current_scale = SCALE_1HOUR;
                SharedPrefsManager.setIntegerPreference(RemoteActivity.this, "PREF_REMOTE_INTERVAL", SCALE_1HOUR);
                clearScaleView();
                scale1hour.setBackgroundResource(R.drawable.bg_btn_pink_square_clicked);
                // 3600 s / 10 = 360 steps, 361 points.
                chartView.getXAxis().setAxisMaximum(360f);
                chartManager.pointNum = 361;
                if (isMeasuring) {
                    requestRemoteData();
                }
            }
        });

        scale2hours = (TextView) findViewById(R.id.scale_2hours);
        scale2hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isMeasuring = SharedPrefsManager.getBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
                current_scale = SCALE_2HOUR;
                SharedPrefsManager.setIntegerPreference(RemoteActivity.this, "PREF_REMOTE_INTERVAL", SCALE_2HOUR);
                clearScaleView();
                scale2hours.setBackgroundResource(R.drawable.bg_btn_pink_square_clicked);
                // 7200 s / 10 = 720 steps, 721 points.
                chartView.getXAxis().setAxisMaximum(720f);
                chartManager.pointNum = 721;
                if (isMeasuring) {
                    requestRemoteData();
                }
            }
        });

        maxTemperatureView = (TextView) findViewById(R.id.max_temperature_view);
        feverTimeView = (TextView) findViewById(R.id.fever_time_view);

        startBtn = (Button) findViewById(R.id.start_monitor);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on every press, when starting and when stopping, before the monitoring
                // state is changed.
                countFeverData();
                boolean isMeasuring = SharedPrefsManager.getBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
                if (isMeasuring) {
                    SharedPrefsManager.setBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
                    // Stopping clears the flag and resets the no-data alert time to 0.
                    SharedPrefsManager.setLongPreference(RemoteActivity.this, "PREF_REMOTE_NO_DATA_LAST_ALERT_TIME", 0);

                    stopService(new Intent(RemoteActivity.this, RemoteMonitiorService.class));
                    startBtn.setBackgroundResource(R.drawable.bg_pink_round_rec);
                    startBtn.setTextColor(getResources().getColor(R.color.back_dark_pink));
                    startBtn.setText("开始远程监测");
                } else {
                    startBtn.setBackgroundResource(R.drawable.bg_dark_pink_round_rec);
                    startBtn.setTextColor(getResources().getColor(R.color.app_pink));
                    startBtn.setText("停止远程监测");

                    // Starting sets the flag, starts the service, and records the start time and
                    // the last alert time as the current epoch milliseconds. No chart request is
                    // made here; the chart updates on the next tab click or onStart.
                    SharedPrefsManager.setBooleanPreference(RemoteActivity.this, "PREF_REMOTE_MONITOR_OPEN", true);
                    startService(new Intent(RemoteActivity.this, RemoteMonitiorService.class));
                    SharedPrefsManager.setLongPreference(RemoteActivity.this, "PREF_REMOTE_START_MONITOR_TIME", System.currentTimeMillis());
                    SharedPrefsManager.setLongPreference(RemoteActivity.this, "PREF_REMOTE_LAST_ALERT_TIME", System.currentTimeMillis());
                }
            }
        });

        alertView = (TextView) findViewById(R.id.alert_setting);
        alertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RemoteActivity.this, RemoteAlertSettingActivity.class));
            }
        });

    }

    private void initChartView() {
        // Must exist before any tab handler runs, since those handlers write
        // chartManager.pointNum.
        chartManager = new ChartManager();
        chartView = chartManager.createLineChart(this);
        chartView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        lineLayout.addView(chartView);
        chartView.invalidate();
    }

    /**
     * Leaves every tab in the unselected style; callers then highlight their own tab.
     */
    private void clearScaleView() {
        scale5mins.setBackgroundResource(R.drawable.bg_btn_pink_square_border);
        scale30mins.setBackgroundResource(R.drawable.bg_btn_pink_square_border);
        scale1hour.setBackgroundResource(R.drawable.bg_btn_pink_square_border);
        scale2hours.setBackgroundResource(R.drawable.bg_btn_pink_square_border);
    }


    private void requestRemoteData() {
        String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
        String childId = SharedPrefsManager.getStringPreference(this, "PREF_DEFAULT_CHILD_ID");
        // Read from preferences, which the calling tab handler has just written, so it matches the
        // selected window.
        final int interval = SharedPrefsManager.getIntegerPreference(this, "PREF_REMOTE_INTERVAL", SCALE_5MIN);
        long timeNow = System.currentTimeMillis();
        // Requests readings from interval seconds ago until now, as millisecond strings. For 300
        // the range starts 300000 ms back; 7200 * 1000 still fits in an int.
        RetrofitClient.getInstance().create(DataService.class).getMonitorData(username, childId, String.valueOf(timeNow - interval * 1000), String.valueOf(timeNow)).enqueue(new RequestListener<MonitorResponse>() {
            @Override
            protected void onSuccess(MonitorResponse response) {
                // one chart point per 10 seconds of the chosen interval
                float[] input = new float[interval / 10 + 1];
                // Slot count matches pointNum, for example 300 / 10 + 1 = 31. Readings fill slots
                // from index 0 in list order. Extra readings are dropped, and unfilled slots stay
                // 0.
                List<MonitorData> dataList = response.monitorDatas;
                Log.d(TAG, "monitor data receive! data size " + (dataList == null ? 0 : dataList.size()));
                if (dataList != null && dataList.size() > 0) {
                    for (int i = 0; i < dataList.size() && i < input.length; i++) {
                        // Temperatures arrive as strings and are parsed to float here.
                        input[i] = Float.parseFloat(dataList.get(i).temperature);
                    }
                }
                // The buffer is handed to ChartManager first, then its handler is signalled with
                // what = 1. The handler therefore sees the new buffer when it processes the
                // message.
                chartManager.setBuffer(input);
                Message message = new Message();
                message.what = 1;
                chartManager.handler.sendMessage(message);
            }

            @Override
            protected void onFailure(String msg) {
                // On failure the chart keeps its previous data; the error is only logged.
                Log.e(TAG, "failed to get monitor data! msg = " + msg);
            }
        });
    }

    private void countFeverData() {
        String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
        String childId = SharedPrefsManager.getStringPreference(this, "PREF_DEFAULT_CHILD_ID");
        long timeNow = System.currentTimeMillis();
        // Covers today from the midnight timestamp given by TimeUtil up to now.
        RetrofitClient.getInstance().create(DataService.class).getMonitorData(username, childId, String.valueOf(TimeUtil.getZeroTimestampToday(timeNow)), String.valueOf(timeNow)).enqueue(new RequestListener<MonitorResponse>() {
            @Override
            protected void onSuccess(MonitorResponse response) {
                List<MonitorData> dataList = response.monitorDatas;
                // Maximum starts at 0, so it only moves when a reading is above 0.
                float maxTemperature = 0, temp;
                float feverPointNum = 0;
                if (dataList != null && dataList.size() > 0) {
                    for (MonitorData data : dataList) {
                        temp = Float.parseFloat(data.temperature);
                        if (temp > maxTemperature) {
                            maxTemperature = temp;
                        }
                        // Strictly above 37.6, so a reading of exactly 37.6 does not count as
                        // fever.
                        if (temp > 37.6) {
                            feverPointNum++;
                        }
                    }
                    // With readings present, the view and cache are updated; for example 180 fever
                    // points gives 180 / 360 = 0.50 hours. An empty or null list updates and
                    // stores nothing.
                    maxTemperatureView.setText(maxTemperature + "℃");
                    DecimalFormat df = new DecimalFormat("0.00");
                    // 360 ten-second points make one hour
                    feverTimeView.setText(df.format(feverPointNum / 360) + "小时");

                    // Cached so onStart and statisticsReceiver can restore the values. Duration is
                    // stored unrounded and formatted only when shown.
                    SharedPrefsManager.setStringPreference(RemoteActivity.this, "PREF_REMOTE_HIGHEST_TEMPERATURE", String.valueOf(maxTemperature));
                    SharedPrefsManager.setStringPreference(RemoteActivity.this, "PREF_REMOTE_FEVER_DURATION", String.valueOf(feverPointNum / 360));
                }
            }

            @Override
            protected void onFailure(String msg) {
                Log.e(TAG, "failed to get monitor data! msg = " + msg);
            }
        });
    }

    /**
     * Ignores intent extras and reloads both statistics from preferences, the same way onStart
     * does.
     */
    private final BroadcastReceiver statisticsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_REMOTE_STATISTICS")) {
                String highestTemperature = SharedPrefsManager.getStringPreference(RemoteActivity.this, "PREF_REMOTE_HIGHEST_TEMPERATURE");
                String feverDuration = SharedPrefsManager.getStringPreference(RemoteActivity.this, "PREF_REMOTE_FEVER_DURATION");
                DecimalFormat df = new DecimalFormat("0.00");
                if (highestTemperature != null) {
                    maxTemperatureView.setText(highestTemperature + "℃");
                }
                if (feverDuration != null) {
                    feverTimeView.setText(df.format(Double.parseDouble(feverDuration)) + "小时");
                }
            }
        }
    };

    private final BroadcastReceiver noDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("REMOTE_NO_DATA")) {
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                // Stop time comes from the NO_DATA_TIME extra and defaults to five minutes before
                // now. Only hours and minutes are shown.
                long stopTime = intent.getLongExtra("NO_DATA_TIME", System.currentTimeMillis() - 5 * 60 * 1000);
                AlertDialog alertDialog = new AlertDialog.Builder(RemoteActivity.this).setTitle("重要提示")
                        .setMessage("远程监测在" + df.format(new Date(stopTime)) + "停止，请确认连续测量还在继续")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The only button just dismisses the dialog; no state is changed.
                                dialogInterface.cancel();
                            }
                        }).create();
                alertDialog.show();

            }
        }
    };
}
