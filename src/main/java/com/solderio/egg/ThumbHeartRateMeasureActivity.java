/*
 * Runs a thumb pulse measurement on a connected Bluetooth device and shows the results. Starting
 * from the circle view sends byte 0x01 through CommonUtil. Broadcasts with action
 * BLUETOOTH_THUMB_HEART then deliver frames, which the receiver turns into live readings, waveform
 * samples in ChartManager's static buffer and a ChartTicker thread that posts redraw messages.
 * After 21 parsed frames, the next frame ends collection: it sends 0x02, swaps the live chart for
 * a history chart of the buffer and uploads the readings for the default child. Pressure readings
 * are scaled by per-child ratios, which are loaded at startup and changed through the calibration
 * dialog.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.chart.ChartManager;
import com.solderio.egg.dialog.PressureCalibrationDialog;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.Child;
import com.solderio.egg.utils.BaodanerUtil;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.view.CircleView;
import com.github.mikephil.charting.charts.LineChart;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as the listener for PressureCalibrationDialog's buttons, so confirming the dialog lands in
 * onPositiveBtnClick with the user's two pressure values.
 */
public class ThumbHeartRateMeasureActivity extends BaseActivity implements PressureCalibrationDialog.PressureCalibrationBtnClickListner {
    private final static String TAG = ThumbHeartRateMeasureActivity.class.getName();

    private TextView heartRateView;
    private RelativeLayout heartRateContainer;
    private LineChart mChart;
    /**
     * context is assigned in onCreate before any listener can use it.
     */
    private ChartManager chartManager;
    private Context context;

    /**
     * Latest readings as text, overwritten on every parsed frame and uploaded as they stand when
     * collection ends; temperatureStr is never reassigned in this class, so it is always uploaded
     * as 0.0.
     */
    private String heartRateStr;
    private String bloodOxygenStr;
    private String microCirculationStr;
    private String systolicStr;
    private String diastolicStr;
    private String temperatureStr = "0.0";
    private TextView bloodOxygenView;
    private TextView microCirculationPressureView;
    private TextView systolicPressureView;
    private TextView diastolicPressureView;
    private TextView calibrationView;
    /**
     * Raw systolic and diastolic values from frame 20, the last parsed frame of a run; -1 means no
     * run has reached that frame, which the calibration view checks before opening the dialog.
     */
    private int systolicCardinal = -1;
    private int diastolicCardinal = -1;
    /**
     * Multipliers applied to raw pressures before display and upload; 1 leaves raw values
     * unchanged until a saved ratio is loaded or a calibration is confirmed.
     */
    private double systolicRatio = 1;
    private double diastolicRatio = 1;
    /**
     * Battery level from index 9 of the latest frame, written to preferences only when collection
     * ends.
     */
    private int power;

    /**
     * Written on the UI thread and read in a loop by ChartTicker's thread, so it is volatile to
     * make the ticker see the change that ends its loop.
     */
    private volatile boolean isMeasuring = false;

    /**
     * Every waveform sample of the current run, each followed by a comma; emptied by resetChart.
     */
    private StringBuilder sampleBuilder = new StringBuilder();

    private View bottomView;
    private View moreView;
    private ScrollView scrollView;
    private TextView hintTextView;
    private CircleView circleView;
    private ImageView batteryView;
    private ImageView moreArrowView;
    private TextView moreTextView;
    /**
     * Non-null means a ticker was started for the current run; the receiver starts one only while
     * this is null.
     */
    private Thread tickerThread;

    /**
     * On connect, only the battery icon is refreshed. On disconnect, any running measurement ends,
     * the circle is reset and the chart is replaced by a history chart of whatever samples were
     * buffered.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        String action = event.getData().toString();
        if (action.equals("UART.ACTION_GATT_CONNECTED")) {
            showPower(batteryView, true);
        } else if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {
            showPower(batteryView, false);
            circleView.resetView();
            // Clearing isMeasuring makes the ticker loop exit and the receiver ignore further
            // frames.
            isMeasuring = false;
            tickerThread = null;
            heartRateContainer.removeAllViews();
            mChart = chartManager.createHistoryChart(context, ChartManager.getBuffer());
            mChart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            heartRateContainer.addView(mChart);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumb_heart_rate);

        BabyApplication application = (BabyApplication) getApplication();
        boolean connect = application.isConnect();

        batteryView = (ImageView) findViewById(R.id.main_battery);

        // The battery icon starts from the connection state at creation time; later changes arrive
        // through onEvent.
        showPower(batteryView, connect);
        // The request is asynchronous, so both ratios stay at 1 until it succeeds.
        getBloodPressureCalibrationRatio();

        // Registered here and unregistered in stopMeasure and onDestroy, so frames are handled
        // only between creation and the first stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(thumbHeartDataReceiver, makeGattUpdateIntentFilter());


        findViewById(R.id.main_header_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(ThumbHeartRateMeasureActivity.this, "拇指心率测量", R.drawable.icon_help_04, "拇指心律测量功能的使用方法：将拇指或者其他手指放到宝蛋儿心律测量窗口，轻轻按住，无需太用力，然后将手放置到与心脏平齐的平面上，在APP界面点击开始测量，等待波形采集完成即可结束测量。");
            }
        });

        findViewById(R.id.thumb_header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any run and releases the receiver before the screen closes.
                stopMeasure();
                tickerThread = null;
                finish();
            }
        });

        hintTextView = (TextView) findViewById(R.id.main_process_text);
        scrollView = (ScrollView) findViewById(R.id.main_scollview);
        bottomView = findViewById(R.id.main_bottom);

        moreView = findViewById(R.id.main_more_view);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the bottom panel: hiding it scrolls to the top, showing it scrolls to
                // the bottom, and the arrow and label change to match.
                if (bottomView.getVisibility() == View.VISIBLE) {
                    bottomView.setVisibility(View.GONE);
                    moreArrowView.setImageResource(R.drawable.icon_arrow_up);
                    moreTextView.setText("上滑查看更多");
                    // Posting the scroll 100 ms later lets the visibility change be laid out
                    // first, so fullScroll works against the new content height.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    }, 100);
                } else {
                    bottomView.setVisibility(View.VISIBLE);
                    moreArrowView.setImageResource(R.drawable.icon_arrow);
                    moreTextView.setText("下滑收起");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 100);
                }
            }
        });
        moreArrowView = (ImageView) findViewById(R.id.main_more_arrow);
        moreTextView = (TextView) findViewById(R.id.main_more_text);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Y of the last ACTION_DOWN; each move is compared with this value, not with the
            // previous move.
            int lastY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastY = (int) event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int y = (int) event.getY();
                    // A finger moving down (positive delta) collapses the panel, while moving up
                    // or not at all expands it; for example, down at 300 and a move at 320
                    // collapses it.
                    if (y - lastY > 0) {
                        bottomView.setVisibility(View.GONE);
                        moreArrowView.setImageResource(R.drawable.icon_arrow_up);
                        moreTextView.setText("上滑查看更多");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        }, 100);
                    } else {
                        bottomView.setVisibility(View.VISIBLE);
                        moreArrowView.setImageResource(R.drawable.icon_arrow);
                        moreTextView.setText("下滑收起");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }, 100);
                    }
                }
                // Consuming every event means the ScrollView never scrolls from touches itself;
                // only the fullScroll calls move it.
                return true;
            }
        });
        circleView = (CircleView) findViewById(R.id.main_start);
        circleView.setCircleStateListener(new CircleView.CircleStateListener() {
            @Override
            public boolean canStart() {
                BabyApplication application = (BabyApplication) getApplication();
                boolean connect = application.isConnect();
                if (BaodanerUtil.checkOtherServiceRunningAndAlert(ThumbHeartRateMeasureActivity.this)) {
                    return false;
                } else if (!connect) {
                    showMessage("蓝牙设备未连接");
                    return false;
                } else return !isMeasuring;
            }

            @Override
            public void onStart() {
                BabyApplication application = (BabyApplication) getApplication();
                boolean connect = application.isConnect();
                // Connection is checked again because it may have dropped since canStart; the
                // start byte 0x01 is sent only when it holds.
                if (!isMeasuring && connect) {
                    byte[] buffer = new byte[]{0x01};
                    CommonUtil.sendSignal(context, buffer);
                    // The chart and buffer are reset before isMeasuring is set, so the first frame
                    // the receiver accepts lands in an empty buffer.
                    resetChart();
                    isMeasuring = true;
                    hintTextView.setText("数据采集中，请稍候");
                } else if (!connect) {
                    showMessage("蓝牙设备未连接");
                }
            }

            @Override
            public void onCompleted() {
                hintTextView.setText("采集完成");
            }

            @Override
            public void onReset() {
                hintTextView.setText("点击开始采集数据");
            }
        });

        bloodOxygenView = (TextView) findViewById(R.id.main_blood_oxygen);
        heartRateView = (TextView) findViewById(R.id.main_heart_rate);
        microCirculationPressureView = (TextView) findViewById(R.id.microcirculation_pressure_textview);
        systolicPressureView = (TextView) findViewById(R.id.systolic_pressure_textview);
        diastolicPressureView = (TextView) findViewById(R.id.diastolic_pressure_textview);

        calibrationView = (TextView) findViewById(R.id.pressure_calibration_textview);
        calibrationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration needs cardinals from a finished run and no run in progress, because
                // a running measurement would overwrite them at frame 20.
                if (systolicCardinal != -1 && diastolicCardinal != -1) {
                    if (isMeasuring) {
                        showMessage("请等待测量完成后再进行校准");
                    } else {
                        new PressureCalibrationDialog().show(getFragmentManager(), "thumbHeart");
                    }
                } else {
                    showMessage("请先进行一次完整的测量再校准");
                }
            }
        });

        context = this;
        heartRateContainer = (RelativeLayout) findViewById(R.id.main_heart_rate_container);
        chartManager = new ChartManager();
        mChart = chartManager.createLineChart(this);
        // Container and chart get a fixed height of 600 pixels, since LayoutParams sizes are in
        // pixels.
        heartRateContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        mChart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        heartRateContainer.addView(mChart);
    }

    /**
     * Prepares a fresh run: it swaps in a new live line chart, zeroes ChartManager's counters,
     * fills the shared static buffer with -1 and empties the sample string. onStart calls it
     * before isMeasuring is set.
     */
    public void resetChart() {
        heartRateContainer.removeAllViews();
        mChart = chartManager.createLineChart(context);
        heartRateContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        mChart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        heartRateContainer.addView(mChart);

        // Setting frameIndex back to 0 restarts the 21-frame count that the receiver uses both for
        // the progress circle and for ending collection.
        chartManager.frameIndex = 0;
        chartManager.dataIndex = 0;
        chartManager.wrongNum = 0;
        for (int i = 0; i < ChartManager.buffer.length; i++) {
            ChartManager.buffer[i] = -1;
        }
        sampleBuilder.setLength(0);
    }

    /**
     * Posts message 1 to ChartManager.handler about every 21 ms while isMeasuring is true. The
     * loop ends only when isMeasuring turns false or the thread is interrupted. Setting tickerThread to null
     * does not stop it.
     */
    public class ChartTicker implements Runnable {
        public ChartTicker() {
        }

        @Override
        public void run() {
            // The sleep comes before each post, so the first message goes out about 21 ms after
            // the thread starts.
            while (isMeasuring) {
                try {
                    Thread.sleep(21);
                    Message msg = new Message();
                    msg.what = 1;
                    ChartManager.handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Breaking on interrupt ends the loop even while isMeasuring is still true.
                    break;
                }
            }
        }
    }

    /**
     * 接受Service发过来的数据并更新UI
     */
    private final BroadcastReceiver thumbHeartDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            //拇指心率
            if (action.equals("BLUETOOTH_THUMB_HEART")) {
                if (isMeasuring) {
                    byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
                    Log.e(TAG, chartManager.frameIndex + "");
                    // Once isMeasuring is false, the frameIndex < 21 check below is also false, so
                    // this frame's own data is dropped and the ticker loop exits.
                    if (chartManager.frameIndex == 21) {
                        //结束采波
                        //进行一些采波结束后的流程
                        isMeasuring = false;
                        //调用显示电量时需要写入参数值
                        SharedPrefsManager.setIntegerPreference(ThumbHeartRateMeasureActivity.this,
                                "PREF_BATTERY", power);
                        showPower(batteryView, true);

                        tickerThread = null;
                        heartRateContainer.removeAllViews();
                        // The history chart is built from ChartManager's buffer, which now holds
                        // the whole run.
                        mChart = chartManager.createHistoryChart(context, ChartManager.getBuffer());
                        mChart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        heartRateContainer.addView(mChart);

                        // Sends byte 0x02, the same byte stopMeasure sends.
                        byte[] buffer = new byte[]{0x02};
                        CommonUtil.sendSignal(context, buffer);

                        // Collection time is the local time when the run ends, not when it
                        // started.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String collectionTime = sdf.format(new Date());
                        String defaultChildId = SharedPrefsManager.getStringPreference(ThumbHeartRateMeasureActivity.this, "PREF_DEFAULT_CHILD_ID");
                        if (defaultChildId == null || "".equals(defaultChildId)) {
                            showMessage("默认孩子未设置,请进入宝贝管理进行设置");
                        } else {
                            DataService service = RetrofitClient.getInstance().create(DataService.class);
                            // Uploads the latest frame's readings together with the comma-joined
                            // samples; substring drops the trailing comma, so samples 12 and 34
                            // are sent as "12,34".
                            service.postBluetoothData(
                                    defaultChildId,
                                    temperatureStr,
                                    heartRateStr,
                                    bloodOxygenStr,
                                    microCirculationStr,
                                    diastolicStr,
                                    systolicStr,
                                    collectionTime,
                                    sampleBuilder.toString().substring(0, sampleBuilder.toString().length() - 1))
                                    .enqueue(new RequestListener<BaseResponse>() {
                                        @Override
                                        protected void onSuccess(BaseResponse data) {

                                        }

                                        @Override
                                        protected void onFailure(String message) {
                                            // A failed upload is only logged.
                                            Log.i("ThumbHeartRate", "data upload failed! msg = " + message);
                                        }
                                    });
                        }
                    }

                    if (chartManager.frameIndex < 21) {
                        // Progress grows 5% per frame: frameIndex 10 gives 0.5 and frameIndex 20
                        // gives 1.0, the full circle.
                        float percentage = chartManager.frameIndex * 0.05f;
                        if (percentage > 1) {
                            circleView.setPercent(1);
                        } else {
                            circleView.setPercent(percentage);
                        }

                        //波形数据
                        int[] dataArray = CommonUtil.bytesToDecimal(txValue, txValue.length);
                        // Samples sit at indices 12 to 75 of the decoded frame, so dataArray needs
                        // at least 76 entries or arraycopy throws.
                        int[] data = new int[64];
                        System.arraycopy(dataArray, 12, data, 0, 64);
                        for (int s : data) {
                            sampleBuilder.append(s).append(",");
                            ChartManager.addBuffer(s);
                        }

                        //状态值
                        heartRateStr = String.valueOf(dataArray[1]);
                        bloodOxygenStr = String.valueOf(dataArray[2]);
                        microCirculationStr = String.valueOf(dataArray[3]);


                        Log.i("ThumbHeartRate", "测量值：高压 = " + dataArray[8] + " 低压 = " + dataArray[7]);
                        // Scaling truncates toward zero: raw 130 with ratio 0.95 gives 123.5,
                        // shown and uploaded as 123.
                        systolicStr = String.valueOf((int) (dataArray[8] * systolicRatio));
                        diastolicStr = String.valueOf((int) (dataArray[7] * diastolicRatio));

                        // Frame 20 is the last parsed frame, so its raw, unscaled pressures become
                        // the cardinals that a later calibration divides by.
                        if (chartManager.frameIndex == 20) {
                            systolicCardinal = dataArray[8];
                            diastolicCardinal = dataArray[7];
                        }
                        chartManager.frameIndex++;
                        //获取电量
                        power = dataArray[9];


                        heartRateView.setText(heartRateStr);
                        bloodOxygenView.setText(bloodOxygenStr);
                        microCirculationPressureView.setText(microCirculationStr + "%");
                        systolicPressureView.setText(systolicStr);
                        diastolicPressureView.setText(diastolicStr);

                        // Only one ticker thread is started per measurement, on the first frame
                        // received. tickerThread is cleared when collection ends so the next measurement can
                        // start a new one.
                        if (tickerThread == null) {
                            tickerThread = new Thread(new ChartTicker());
                            tickerThread.start();
                        }
                    }
                }
            }
        }
    };

    /**
     * Only this one action is added, so no other broadcast reaches onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_THUMB_HEART");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        AVAnalytics.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a running measurement is stopped here; a run that ended normally has already sent
        // 0x02.
        if (isMeasuring) {
            stopMeasure();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(thumbHeartDataReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the header back button, and returning true keeps the default back
        // handling from also running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            stopMeasure();
            tickerThread = null;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends a run from this side: it clears isMeasuring, sends 0x02 only if still connected, and
     * unregisters the frame receiver, so this activity processes no later frames even if a new run
     * is started.
     */
    private void stopMeasure() {
        isMeasuring = false;
        BabyApplication application = (BabyApplication) getApplication();
        if (application.isConnect()) {
            byte[] buffer = new byte[]{0x02};
            CommonUtil.sendSignal(context, buffer);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(thumbHeartDataReceiver);
    }

    @Override
    public void onNegativeBtnClick() {

    }

    @Override
    public void onPositiveBtnClick(int userCaliSystolicPressure, int userCaliDiastolicPressure) {
        // A zero cardinal would give a ratio of infinity or NaN with double division, so it is
        // rejected; -1 cannot reach this point because the calibration view checks for it first.
        if (systolicCardinal == 0 || diastolicCardinal == 0) {
            Toast.makeText(this, "测量值有误，请重新测量后再校准", Toast.LENGTH_SHORT).show();
        } else {
            // The ratio maps raw to user value: user 114 over cardinal 120 gives 0.95. Adding 0.0
            // forces floating-point division, which integer division would truncate to 0.
            systolicRatio = userCaliSystolicPressure / (0.0 + systolicCardinal);
            diastolicRatio = userCaliDiastolicPressure / (0.0 + diastolicCardinal);

            // The displayed values become the entered ones directly, while the new ratios apply
            // from the next run's frames.
            systolicPressureView.setText(String.valueOf(userCaliSystolicPressure));
            diastolicPressureView.setText(String.valueOf(userCaliDiastolicPressure));
            String defaultChildId = SharedPrefsManager.getStringPreference(this, "PREF_DEFAULT_CHILD_ID");
            if (defaultChildId == null || "".equals(defaultChildId)) {
                showMessage("默认孩子未设置,请进入宝贝管理进行设置");
            } else {
                //调用接口，保存屏幕校准输入到服务器
                BabyService babyService = RetrofitClient.getInstance().create(BabyService.class);
                // Ratios are sent rounded to two decimals, while the in-memory ratios keep full
                // precision.
                final DecimalFormat df = new DecimalFormat("#.00");
                babyService.setChildRatio(df.format(systolicRatio), df.format(diastolicRatio), defaultChildId)
                        .enqueue(new RequestListener<BaseResponse>() {
                            @Override
                            protected void onSuccess(BaseResponse data) {
                                showMessage("校准成功");
                                Log.i("ThumbHeartRate", "高压校准比例：" + df.format(systolicRatio) + " 低压校准比例：" + df.format(diastolicRatio));
                            }

                            @Override
                            protected void onFailure(String message) {
                                showMessage("校准失败，网络异常");
                            }
                        });
            }
        }
    }

    //获得选中孩子的血压校准系数
    private void getBloodPressureCalibrationRatio() {
        final String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
        BabyService service = RetrofitClient.getInstance().create(BabyService.class);
        service.getChildren(username).enqueue(new RequestListener<BabyResponse>() {
            @Override
            protected void onSuccess(BabyResponse data) {
                // Ratios come from the child flagged isDefault "1". If several are flagged, the
                // last one in the list wins; if none is, both ratios stay as they were.
                for (Child child : data.children) {
                    if (child.isDefault.equals("1")) {
                        systolicRatio = Double.parseDouble(child.highRatio);
                        diastolicRatio = Double.parseDouble(child.lowRatio);
                        Log.i("ThumbHeartRate", "更新血压校准系数 高压：" + systolicRatio + " 低压：" + diastolicRatio);
                    }
                }
            }

            @Override
            protected void onFailure(String message) {
                Log.i("BabyInfoActivity", "get child info FAILED!!! msg = " + message);
                // On failure the current ratios stay in place and the message is shown to the
                // user.
                showMessage(message);
            }
        });
    }
}
