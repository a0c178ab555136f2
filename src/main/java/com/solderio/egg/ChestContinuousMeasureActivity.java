/*
 * Runs the continuous body-temperature measurement screen. Readings arrive as bus events and go to
 * the SeekArc's current value and to a line chart. The SeekArc's min and max handles also set the
 * alarm range, which is saved as float preferences. A slide bar starts and stops ContinueService,
 * and two buttons pick the measurement interval. State is shared with the service through
 * SharedPrefsManager: PREF_CHEST_CONTINUE_OPEN marks a running measurement, PREF_BLUETOOTH_DATA
 * holds semicolon-terminated readings, and PREF_CONTINUE_INTERVAL holds the chosen interval.
 * onCreate builds the views and then the chart, which replays the stored readings, and onResume
 * puts the slider back to match the measuring flag.
 */
package com.solderio.egg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.DynamicTimeAxisFormatter;
import com.solderio.egg.utils.UIUtils;
import com.solderio.egg.view.SlideToUnlock;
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
import com.triggertrap.seekarc.SeekArc;

import java.util.List;

/**
 * Holds no measurement state of its own beyond the views. Whether a measurement is running is
 * always read back from preferences or from the running-service list, so the screen can be
 * recreated while ContinueService keeps going.
 */
public class ChestContinuousMeasureActivity extends BaseActivity {

    private SlideToUnlock unlockBar;
    private TextView rangeView;
    private SeekArc seekArc;
    private LineChart lineChartView;
    private ImageView batteryView;
    /**
     * Written by the slider's touch listener on every touch and read only there; its initial false
     * has no effect because every touch recomputes it.
     */
    private boolean canSlide = false;
    /**
     * Created in initChartView and reset in onUnlock when a new measurement starts; it is
     * null-checked there because it only exists after the chart is set up.
     */
    private DynamicTimeAxisFormatter timeAxisFormatter;
    private Button intervalBtn5Min;
    private Button intervalBtn10s;
    private RelativeLayout eventLayout;
    /**
     * Read from preferences once in onCreate. When it is null, the firmware check in onCreate is
     * skipped and a tap on the 10s button does nothing at all, not even a message.
     */
    private String localFirmwareVersion;

    /**
     * Shows the battery or connection icon as connected or disconnected according to the event's
     * tag string; any other tag is ignored and leaves the icon unchanged.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent message) {
        String tag = message.getData().toString();
        if (tag.equals("UART.ACTION_GATT_CONNECTED")) {
            showPower(batteryView, true);
        } else if (tag.equals("UART.ACTION_GATT_DISCONNECTED")) {
            showPower(batteryView, false);
        }
    }

    /**
     * The payload is expected to be a numeric string such as "36.7". It is parsed twice, once for
     * the arc's current value and once for a new chart point, and a non-numeric payload throws at
     * the first parse.
     */
    public void onEvent(EventConst.DataEvent dataEvent) {
        String data = (String) dataEvent.getData();
        Log.d("chest", "data receive = " + data);
        seekArc.setCurrentValue(Float.parseFloat(data));
        addEntry(Float.valueOf(data));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continuous_measurement);
        initView();
        initChartView();
        // Seeds the icon from the application's connection flag, because bluetooth state events
        // only report later changes.
        boolean isBleConnect = ((BabyApplication) getApplication()).isConnect();
        showPower(batteryView, isBleConnect);
        // This runs after initView, so the firmware branch below can override the button styles
        // that initView chose from the stored interval.
        localFirmwareVersion = SharedPrefsManager.getStringPreference(ChestContinuousMeasureActivity.this, "PREF_LOCAL_FIRMWARE");
        // Runs on every create. Firmware below 1.0.4 is forced to 1000, the value the 5Min button
        // stores, and the buttons follow it. Later firmware keeps the user's choice, 2000 (the
        // value the 10s button stores) when none is stored. With no stored version, the
        // preference is left as it is.
        if (localFirmwareVersion != null) {
            if (CommonUtil.compareVersionCode(localFirmwareVersion, Constant.VERSION_10S_INTERVAL) < 0) {
                SharedPrefsManager.setIntegerPreference(ChestContinuousMeasureActivity.this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_5_MIN);
                setIntervalBtnUnclick(intervalBtn10s);
                setIntervalBtnClick(intervalBtn5Min);
            } else {
                SharedPrefsManager.setIntegerPreference(ChestContinuousMeasureActivity.this, "PREF_CONTINUE_INTERVAL",
                        SharedPrefsManager.getIntegerPreference(ChestContinuousMeasureActivity.this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_10_S));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        // The flag survives leaving and re-entering the screen, so the slider is restored from it
        // rather than from any field.
        boolean isMeasuring = SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
        if (isMeasuring) {
            Intent intent = new Intent(this, ContinueService.class);
            // startService on a service that is already running does not create a second instance;
            // it delivers another start command to the existing one.
            startService(intent);
            // 90 and 10 are the slider's two resting positions: near the right end while measuring
            // and near the left end while stopped.
            unlockBar.seekbar.setProgress(90);
            unlockBar.setLeftViewText("左滑结束测量");
            unlockBar.setRightViewText("");
            // Shows the latest stored reading at once instead of waiting for the next data event.
            resetCurrentTemperature();
        } else {
            unlockBar.seekbar.setProgress(10);
            unlockBar.setLeftViewText("");
            unlockBar.setRightViewText("右滑开始测量");
        }
    }

    //每次进入页面，重置当前显示的温度
    private void resetCurrentTemperature() {
        String data = SharedPrefsManager.getStringPreference(ChestContinuousMeasureActivity.this, "PREF_BLUETOOTH_DATA");
        if (data != null && !data.equals("")) {
            // The stored string ends with ';', so the search starts before that final character.
            // For "36.5;36.7;" (length 10), lastIndexOf(';', 8) gives 4, and substring(5, 9) gives
            // "36.7". With a single reading "36.5;", the index is -1, and substring(0, 4) gives
            // "36.5".
            int index = data.lastIndexOf(';', data.length() - 2);
            seekArc.setCurrentValue(Float.parseFloat(data.substring(index + 1, data.length() - 1)));
        }else{
            Log.e("ContinuousActivity","temperature data null!");
        }
    }

    @Override
    protected void onPause() {
        // Analytics is paused before super.onPause, mirroring onResume, which calls it after
        // super.onResume.
        AVAnalytics.onPause(this);
        super.onPause();
    }

    private void initView() {
        findViewById(R.id.continuous_header_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(ChestContinuousMeasureActivity.this, "胸前连续测温", R.drawable.continuity, "该功能可以连续监测宝宝的体温、绘制体温变化曲线并且及时的进行超温报警。\n" +
                        "- 将测温线插入宝蛋儿USB接口；\n" +
                        "- 拿出胶贴，按照胶贴的划线将胶贴弯曲，剥离面积较大的透明离型膜，将测温线探头的椭圆面居中粘贴在胶面上，剥离剩余的离型膜，将胶贴与测温线探头的平面贴于腋下并且粘贴牢固；\n" +
                        "- 将宝蛋儿主体配合磁扣夹住衣物、睡袋等物品，并吸附牢固。\n" +
                        "在连续测温页面设置报警阈值，然后滑动滑块开始测量。当宝蛋儿采集的温度值连续数个值超过所设置的报警阈值时触发报警，高温报警意味着宝宝发烧，需及时降温或者就医，低温报警很可能是测温线探头脱落，需及时矫正。\n");
            }
        });
        // The header button only opens a help dialog; the views below are looked up once and kept
        // in fields for the listeners and event handlers.
        unlockBar = (SlideToUnlock) findViewById(R.id.continuous_measurement_lock);
        unlockBar.setTextViewColor(getResources().getColor(R.color.back_dark_pink));
        batteryView = (ImageView) findViewById(R.id.continuous_measure_battery);
        batteryView.setBackgroundResource(R.drawable.icon_bluetooth_break);
        rangeView = (TextView) findViewById(R.id.temperature_range);
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        intervalBtn5Min = (Button) findViewById(R.id.interval_5_mins);
        intervalBtn10s = (Button) findViewById(R.id.interval_10_seconds);
        eventLayout = (RelativeLayout) findViewById(R.id.event_layout);
        eventLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChestContinuousMeasureActivity.this, EventSetActivity.class));
            }
        });
        // Only the 10s case restyles the buttons here; for any other stored value the layout's
        // default styles stay until onCreate's firmware check runs.
        int last = SharedPrefsManager.getIntegerPreference(ChestContinuousMeasureActivity.this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_10_S);
        if (last == Constant.INTERVAL_10_S) {
            setIntervalBtnUnclick(intervalBtn5Min);
            setIntervalBtnClick(intervalBtn10s);
        }
        //测量间隔只能在停止测量后更改
        intervalBtn5Min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The interval is read by the service, so it may only change while ContinueService
                // is not running; otherwise a message is shown and nothing is stored.
                if (!isContinueServiceRunning()) {
                    SharedPrefsManager.setIntegerPreference(ChestContinuousMeasureActivity.this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_5_MIN);
                    setIntervalBtnUnclick(intervalBtn10s);
                    setIntervalBtnClick(intervalBtn5Min);
                } else {
                    showMessage("请先停止测量，再更改测量间隔");
                }
            }
        });
        intervalBtn10s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (localFirmwareVersion != null) {
                    // A negative result means the stored firmware is older than the version that
                    // supports 10s; only then is the user told to upgrade, and the stored interval
                    // is not touched.
                    int compareResult = CommonUtil.compareVersionCode(localFirmwareVersion, Constant.VERSION_10S_INTERVAL);
                    Log.d("ChestContinueActivity", "compare result = " + compareResult);
                    if (compareResult < 0) {
                        showMessage("当前固件版本不支持10s测温间隔，请前往版本信息页面进行升级");
                    } else {
                        if (!isContinueServiceRunning()) {
                            SharedPrefsManager.setIntegerPreference(ChestContinuousMeasureActivity.this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_10_S);
                            setIntervalBtnClick(intervalBtn10s);
                            setIntervalBtnUnclick(intervalBtn5Min);
                        } else {
                            showMessage("请先停止测量，再更改测量间隔");
                        }
                    }
                }
            }
        });
        UIUtils.setStatusBarColor(this, R.color.app_pink);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, float minprogress, float maxprogress, boolean fromUser) {
                // Fires for every change, not only user drags, and saves both bounds each time, so
                // the preferences always match what the label shows.
                rangeView.setText(String.format("%.1f", minprogress) + "-" + String.format("%.1f", maxprogress));
                SharedPrefsManager.setFloatPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", maxprogress);
                SharedPrefsManager.setFloatPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", minprogress);
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc, float minprogress, float maxProgress) {
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        // Scales the arc's text with the display width using integer division; for example, a
        // 1080-pixel-wide screen gives 54.
        seekArc.setTextSize(screenWidth / 20);
        // These defaults, 33 and 41, must match the ones used for rangeView below and the arc
        // range in temperatureToAngle.
        seekArc.setMinInitAngle(temperatureToAngle(SharedPrefsManager.getFloatPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 33.0F)));
        seekArc.setMaxInitAngle(temperatureToAngle(SharedPrefsManager.getFloatPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41.0F)));

        rangeView.setText(String.format("%.1f", SharedPrefsManager.getFloatPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 33.0F)) + "-" + String.format("%.1f", SharedPrefsManager.getFloatPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41.0F)));

        unlockBar.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {

                // Sliding to unlock while a measurement is already flagged does nothing, so a
                // second service start cannot come from this path.
                boolean isMeasuring = SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
                if (!isMeasuring) {
                    unlockBar.setLeftViewText("滑动结束测量");
                    unlockBar.setRightViewText("");
                    // Defaults to true, so the whitelist and charging warning is shown until the
                    // user ticks the checkbox.
                    boolean isShow = SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this, "PREF_NO_MORE_SHOW_CHEST", true);
                    Log.d("Chest", "isShowAlert = " + isShow);
                    if (isShow) {
                        AlertDialog dialog = new AlertDialog.Builder(ChestContinuousMeasureActivity.this).setTitle("重要提示").setMessage("为确保连续测温的稳定进行，请将宝蛋儿APP加入手机后台白名单，并确保手机处于连续充电状态。")
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).setView(R.layout.no_more_show).create();
                        dialog.show();
                        // The checkbox comes from the custom view in the dialog's window, so it is
                        // looked up only after show(); a missing view is logged and the dialog
                        // still works.
                        CheckBox checkBox = (CheckBox) dialog.getWindow().findViewById(R.id.no_more_show);
                        if (checkBox != null) {
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Log.d("Chest", "onCheckedChanged isCheck = " + isChecked);
                                    // The stored value is the inverse of the tick: ticking the box
                                    // saves false, and the dialog is no longer shown.
                                    SharedPrefsManager.setBooleanPreference(ChestContinuousMeasureActivity.this, "PREF_NO_MORE_SHOW_CHEST", !isChecked);
                                }
                            });
                        } else {
                            Log.d("Chest", "findviewbyid null");
                        }
                    }
                    if (timeAxisFormatter != null) {
                        // Resets the time-axis start so the new measurement's x labels begin from
                        // now.
                        timeAxisFormatter.refreshBeginTime();
                    }
                    Intent intent = new Intent(ChestContinuousMeasureActivity.this, ContinueService.class);
                    startService(intent);

                }
            }

            @Override
            public void onLock() {
                unlockBar.setLeftViewText("");
                unlockBar.setRightViewText("滑动开始测量");
                // Only a running service triggers the teardown: stopping it, clearing the flag,
                // emptying the stored readings and clearing the chart. Otherwise only the labels
                // change.
                if (isContinueServiceRunning()) {
                    Intent intent = new Intent(ChestContinuousMeasureActivity.this, ContinueService.class);
                    stopService(intent);
                    SharedPrefsManager.setBooleanPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
                    SharedPrefsManager.setStringPreference(ChestContinuousMeasureActivity.this, "PREF_BLUETOOTH_DATA", "");
                    lineChartView.clearValues();
                }
            }
        });
        unlockBar.setTextViewColor(getResources().getColor(R.color.back_dark_pink));
        unlockBar.seekbar.setThumb(getResources().getDrawable(R.drawable.slide_button));
        unlockBar.seekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isContinueOpen;
                boolean isBleConnect = false;
                // Sliding is allowed when the device is connected, or when a measurement is
                // already open so that it can still be stopped while disconnected.
                isBleConnect = ((BabyApplication) getApplicationContext()).isConnect();
                isContinueOpen = SharedPrefsManager.getBooleanPreference(ChestContinuousMeasureActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
                if (isBleConnect) {
                    canSlide = true;
                } else if (isContinueOpen) {
                    canSlide = true;
                } else {
                    canSlide = false;
                }
                // When sliding is not allowed, down and move are consumed so the thumb never
                // moves, and up also shows a not-connected toast. Returning false for any other
                // case lets the seek bar handle the touch normally.
                if (!canSlide && event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else if (!canSlide && event.getAction() == MotionEvent.ACTION_UP) {
                    Toast.makeText(ChestContinuousMeasureActivity.this, "蓝牙设备未连接", Toast.LENGTH_SHORT).show();
                    return true;
                } else if (!canSlide && event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void initChartView() {
        lineChartView = (LineChart) findViewById(R.id.continuous_measurement_line_chart_view);
        lineChartView.getDescription().setEnabled(true);
        // disable touch gestures
        lineChartView.setTouchEnabled(false);
        // enable dragging, disable scaling
        lineChartView.setDragEnabled(true);
        lineChartView.setScaleEnabled(false);
        lineChartView.setDrawGridBackground(false);
        lineChartView.setDescription(null);
        //设置背景色
        lineChartView.setBackgroundColor(getResources().getColor(R.color.white));
        // An empty LineData is set here so that addEntry always finds non-null data; the single
        // data set is created lazily on the first point.
        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);
        lineChartView.setData(data);
        // get the legend (only possible after setting data)
        Legend l = lineChartView.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.BLACK);

        XAxis xl = lineChartView.getXAxis();
        timeAxisFormatter = new DynamicTimeAxisFormatter();
        xl.setValueFormatter(timeAxisFormatter);
        xl.setTextColor(Color.BLACK);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setEnabled(false);

        YAxis leftAxis = lineChartView.getAxisLeft();
        // Draws a fixed fever line at 37.6, inside the fixed 33 to 41 range of the y-axis set just
        // below.
        LimitLine yLimitLine = new LimitLine(37.6f, "37.6℃发热");
        yLimitLine.setLineColor(Color.RED);
        yLimitLine.setTextColor(Color.RED);
        yLimitLine.setTextSize(15f);
        leftAxis.addLimitLine(yLimitLine);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setAxisMaximum(41.0f);
        leftAxis.setAxisMinimum(33.0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        // limit lines are drawn on top of data (and not behind)
        leftAxis.setDrawLimitLinesBehindData(false);

        YAxis rightAxis = lineChartView.getAxisRight();
        rightAxis.setEnabled(false);
        // Replays stored readings into the chart. Java's split drops the trailing empty piece, so
        // "36.5;36.7;" yields two points, but any other empty or non-numeric piece throws
        // NumberFormatException.
        String data_list = SharedPrefsManager.getStringPreference(ChestContinuousMeasureActivity.this, "PREF_BLUETOOTH_DATA");
        if (data_list != null && !data_list.equals("")) {
            String[] list = data_list.split(";");
            if (list.length > 0) {
                for (String s : list) {
                    addEntry(Float.parseFloat(s));
                }
            }
        }

    }

    private void addEntry(float temperature) {

        LineData data = lineChartView.getData();

        if (data != null) {

            // All points go into data set index 0; it is created with createSet the first time
            // this runs.
            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            // The x value is the set's current count, so points sit at 0, 1, 2 and so on in
            // arrival order rather than at real times.
            data.addEntry(new Entry(set.getEntryCount(), temperature), 0);
            data.notifyDataChanged();

            // let the chart know it's data has changed
            lineChartView.notifyDataSetChanged();

            // limit the number of visible entries
            lineChartView.setVisibleXRangeMaximum(120);

            // move to the latest entry
            lineChartView.moveViewToX(data.getEntryCount());

        }
    }

    /**
     * Builds the style for the one temperature line: pink line and fill, small solid circles and
     * no value labels.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(getResources().getColor(R.color.back_dark_pink));
        set.setCircleColor(getResources().getColor(R.color.back_dark_pink));
        set.setLineWidth(2f);
        set.setCircleRadius(1f);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        set.setFillAlpha(65);
        set.setFillColor(getResources().getColor(R.color.back_dark_pink));
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setValueTextColor(Color.BLACK);
        set.setValueTextSize(9f);
        set.setDrawValues(false);

        if (Utils.getSDKInt() >= 18) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
            set.setFillDrawable(drawable);
        } else {
            // Below API 18 this replaces the pink fill color set earlier with black.
            set.setFillColor(Color.BLACK);
        }
        return set;
    }


    /**
     * Tells whether ContinueService is running by scanning the system's running-service list for
     * its fully qualified class name. The string must match the service's actual class name, or
     * this always returns false.
     */
    private boolean isContinueServiceRunning() {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if ("com.solderio.egg.service.ContinueService".equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Maps the 33 to 41 range linearly onto 0 to 240 degrees of the arc. For example, 33 gives 0,
     * 37 gives 120, 37.6 gives 4.6 / 8 × 240 = 138, and 41 gives 240.
     */
    private float temperatureToAngle(float v) {
        return (v - 33.0f) / 8.0f * 240.0f;
    }

    /**
     * Applies the selected style, white text on the select background; each call is paired with
     * setIntervalBtnUnclick on the other button so exactly one appears chosen.
     */
    private void setIntervalBtnClick(Button btn) {
        btn.setTextColor(getResources().getColor(R.color.white));
        btn.setBackground(getResources().getDrawable(R.drawable.bg_history_select_item));
    }

    /**
     * Applies the unselected style, green text with a green border, to the interval button that is
     * not chosen.
     */
    private void setIntervalBtnUnclick(Button btn) {
        btn.setTextColor(getResources().getColor(R.color.back_dark_green));
        btn.setBackground(getResources().getDrawable(R.drawable.bg_button_green_border));
    }

}
