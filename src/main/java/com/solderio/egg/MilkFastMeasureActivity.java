/*
 * Runs a one-shot milk temperature reading over a Bluetooth link. A tap on the dial or the start
 * button sends a single start byte. The local-broadcast receiver then collects reply bytes until
 * four have arrived, shows the temperature and stores the battery level. The click listener, the
 * receiver and the connection-event handler share isMeasuring and position: a tap only starts a
 * reading while isMeasuring is false, and a disconnect event clears both so a half-filled buffer
 * is dropped. The receiver is registered in onCreate and unregistered in onDestroy, so replies are
 * handled for the whole life of the screen, including while it is paused.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.utils.BaodanerUtil;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.UIUtils;
import com.solderio.egg.view.MeasureView;

public class MilkFastMeasureActivity extends BaseActivity {

    private static final String TAG = MilkFastMeasureActivity.class.getName();
    private Context context;
    /**
     * Set when the start byte is sent and cleared once four reply bytes have been parsed or the
     * device disconnects; while it is true, start taps do nothing and incoming data is accepted.
     */
    private boolean isMeasuring = false;   //蓝牙连接成功后,设备是否处于测量状态
    private MeasureView measureView;
    private TextView temperatureView;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;
    private ImageView battery;

    /**
     * Count of reply bytes received for the current reading; it can run past 4 when a packet
     * carries extra bytes, but bufferData only keeps the first four.
     */
    int position = 0;
    byte[] bufferData = new byte[4];   //数据临时存放数组

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("unused")
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        // Only the connected and disconnected actions are handled; any other action string is
        // ignored.
        String action = event.getData().toString();
        if (action.equals("UART.ACTION_GATT_CONNECTED")) {           //设备成功连接
            showPower(battery, true);  //显示电量
        } else if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {    //设备断开连接
            showPower(battery, false);  //显示电量
            // On disconnect the screen returns to its idle state and the partial reply is
            // discarded, so the next reading fills bufferData from index 0 again.
            progressBar.setVisibility(View.GONE);
            progressBar2.setVisibility(View.VISIBLE);
            measureView.resetView();
            isMeasuring = false;
            position = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milk_measure);
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothDataReceiver, makeGattUpdateIntentFilter());
        context = this;
        // Read once here to set the first battery icon; later connection changes arrive through
        // onEvent.
        boolean isConnect = ((BabyApplication) getApplication()).isConnect();   //蓝牙是否已连接

        battery = (ImageView) findViewById(R.id.milk_measure_battery);
        showPower(battery, isConnect);    //电池

        temperatureView = (TextView) findViewById(R.id.temperature_quick);   //温度
        temperatureView.setText("00.0");
        measureView = (MeasureView) findViewById(R.id.measure_circle);
        measureView.setOnClickListener(startMeasureClickListener);
        progressBar = (ProgressBar) findViewById(R.id.measure_progress);
        progressBar2 = (ProgressBar) findViewById(R.id.measure_progress2);
        progressBar.setVisibility(View.GONE);
        progressBar2.setVisibility(View.VISIBLE);

        UIUtils.setStatusBarColor(this, R.color.back_dark_green);

        findViewById(R.id.temperature_measure_begin).setOnClickListener(startMeasureClickListener);

        findViewById(R.id.milk_header_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(MilkFastMeasureActivity.this, "奶水极速测温", R.drawable.icon_help_05,
                        "奶水极速测温功能的使用方法：将宝蛋儿测温探头直接对准奶水（不是奶瓶外壁），距离液面3~5厘米即可，点击开始测量，等待1~2秒就能完成测量，测温精度可达±0.2℃。");
            }
        });

        findViewById(R.id.milk_header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private View.OnClickListener startMeasureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the check reports another service running, it shows its own alert and the tap
            // does nothing more.
            if (BaodanerUtil.checkOtherServiceRunningAndAlert(MilkFastMeasureActivity.this))
                return;
            boolean isConnect = ((BabyApplication) getApplication()).isConnect();
            // A tap while connected and already measuring matches neither branch and is silently
            // ignored.
            if (isMeasuring == false && isConnect) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar2.setVisibility(View.GONE);
                measureView.startTimer();
                // Cleared so the value from the last reading is not shown while waiting for the
                // reply.
                temperatureView.setText("00.0");

                // 发送测量启动指令
                byte[] buffer = {0x11};
                CommonUtil.sendSignal(context, buffer);

                isMeasuring = true;   //启动测量,等待返回
            } else if (!isConnect) {
                showMessage("蓝牙设备未连接");
            }
        }
    };

    private final BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() { //接收从蓝牙设备发送过来的数据

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("BLUETOOTH_MILK")) {
                if (isMeasuring) {
                    final byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
                    // Copies bytes starting at offset position and never writes past index 3, so a
                    // reply split across broadcasts is joined in order; packets of 2 and then 3
                    // bytes fill indexes 0-1 and then 2-3, and the fifth byte is dropped.
                    for (int i = 0; i < txValue.length && position + i < 4; i++) {
                        bufferData[position + i] = txValue[i];
                    }

                    // Advanced by the full packet length, not by the bytes copied, so with packets
                    // of 2 and 3 bytes position becomes 5, which still passes the check below.
                    position += txValue.length;
                    if (position >= 4) {   //代表温度查询结果代码

                        //开始数据分析计算温度和电量
                        int[] ints = CommonUtil.bytesToDecimal(bufferData, bufferData.length);
                        // Bytes 2 and 3 form a big-endian value in hundredths of a degree; if
                        // ints[2] is 14 and ints[3] is 16, the value is 14*256+16 = 3600, which
                        // gives 36.00 and the text "36.0".
                        double doubleValue = (((ints[2] << 8) | (ints[3])) * 0.01);   //温度值 : 单位℃
                        // %.1f uses the default locale, so the decimal separator follows the
                        // device settings.
                        String relValue = String.format("%.1f", doubleValue);
                        temperatureView.setText(relValue);

                        measureView.setText("测量完毕");
                        progressBar.setVisibility(View.GONE);
                        progressBar2.setVisibility(View.VISIBLE);
                        measureView.pauseTimer();

                        //显示电量
                        SharedPrefsManager.setIntegerPreference(MilkFastMeasureActivity.this,
                                "PREF_BATTERY", ints[1]);
                        showPower(battery, true);

                        // Reset only after a full reply, which readies the screen for the next
                        // tap.
                        isMeasuring = false;
                        position = 0;

                    }
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_MILK");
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
    protected void onDestroy() {  //activity销毁时
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothDataReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press closes the screen; key repeats and other keys get the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
