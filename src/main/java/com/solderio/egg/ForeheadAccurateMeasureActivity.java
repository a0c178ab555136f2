/*
 * Shows live forehead temperature and battery readings from a Bluetooth device during an
 * accurate-measure session, and swaps between a measuring fragment and a result fragment. Byte
 * chunks arrive by local broadcast and are put together into 4-byte frames. Each complete frame
 * updates the stored battery level, the battery icon and the temperature text. After 21 frames,
 * the next complete frame sends a one-byte 0x06 signal to the device and stops decoding. Pressing
 * back sends the same signal while connected. The receiver is registered in onCreate and
 * unregistered both on back and in onDestroy.
 */
package com.solderio.egg;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.UIUtils;

public class ForeheadAccurateMeasureActivity extends BaseActivity {

    private final int MEASURE_FRAGMENT = 1;
    private final int RESULT_FRAGMENT = 2;
    private int currentFragment = MEASURE_FRAGMENT;

    private AccurateMeasureFragment measureFragment;
    private AccurateResultFragment resultFragment;

    /**
     * position counts the bytes gathered toward the current 4-byte frame, and count counts frames
     * decoded so far. Both start at zero and are never reset except position after each frame.
     */
    private int position = 0;
    private byte[] bufferData = new byte[4];
    private boolean isMeasuring = false;
    private int count = 0;

    private ImageView batteryView;
    private TextView temperatureView;

    private BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("BLUETOOTH_HEAD_ACCURATE") && isMeasuring){
                Log.i("ForeheadAccActivity", "bluetooth data received! time " + System.currentTimeMillis());
                final byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
                // The copy is capped at index 3, so an oversized chunk cannot overrun the 4-byte
                // buffer. The excess is then caught by the position>4 check.
                for(int i=0;i<txValue.length && position+i<4;i++){
                    bufferData[position+i] = txValue[i];
                }
                // position advances by the full chunk length. For example, chunks of 2 then 2
                // bytes complete a frame, but 2 then 3 reach 5 and the partial frame is discarded.
                position += txValue.length;
                if(position == 4){
                    // Frames 1 to 21 are decoded. When the 22nd complete frame arrives, count is
                    // already 21, so the signal is sent, isMeasuring turns false, and that frame
                    // is not shown.
                    if(count == 21){
                        byte[] value = new byte[]{0x06};
                        CommonUtil.sendSignal(context, value);
                        isMeasuring = false;
                    }
                    if(count<21){
                        int[] res = CommonUtil.bytesToDecimal(bufferData, bufferData.length);
                        count++;
                        //show power and temperature
                        int battery = res[1];
                        SharedPrefsManager.setIntegerPreference(ForeheadAccurateMeasureActivity.this, "PREF_BATTERY", battery);
                        showPower(batteryView, true);
                        // Bytes 2 and 3 form a big-endian value in hundredths of a degree. For
                        // example, res[2]=14 and res[3]=116 give 14*256+116=3700, then 37.00,
                        // shown as "37.0".
                        double temperature = ((res[2]<<8)|res[3])*0.01;
                        String temperatureStr = String.format("%.1f", temperature);
                        temperatureView.setText(temperatureStr);
                    }
                    position = 0;
                }
                else if(position>4){
                    //data error, restart
                    position = 0;
                }
            }
        }
    };

    /**
     * Toggles the battery icon between connected and disconnected states, keyed on the event's
     * string value.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event){
        String stateChange = event.getData().toString();
        if(stateChange.equals("UART.ACTION_GATT_CONNECTED")){
            showPower(batteryView, true);
        }
        else if(stateChange.equals("UART.ACTION_GATT_DISCONNECTED")){
            showPower(batteryView, false);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accurate_measure);
        batteryView = (ImageView)findViewById(R.id.accurate_measure_battery);
        temperatureView = (TextView)findViewById(R.id.accurate_measure_temperature);
        // Frames are read from the screen's start until the stream is stopped after 21 of them.
        isMeasuring = true;
        // Registration must happen after isMeasuring is set, or frames arriving early would be
        // ignored.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothDataReceiver, makeGattUpdateIntentFilter());
        measureFragment = new AccurateMeasureFragment();
        resultFragment = new AccurateResultFragment();
        getFragmentManager().beginTransaction().add(R.id.accurate_fragment, measureFragment).commit();
        UIUtils.setStatusBarColor(this, R.color.app_pink);

        View header_left = findViewById(R.id.accurate_header_left_button);
        header_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForeheadAccurateMeasureActivity.this.finish();
            }
        });
        View header_right = findViewById(R.id.accurate_header_right_button);
        header_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(ForeheadAccurateMeasureActivity.this, "发热评测", R.drawable.fever, "该功能可以通过测量宝宝身体多个位置的温度来评价发热程度。\n- 将宝蛋儿对准每个待测位置，测量准备好时按下开始测量，保持几秒直至完成该位置测量，换到下一个位置，继续测量；\n- 按顺序测量额头、腋下、颈侧、掌心四个位置，待所有位置测完，APP将显示各个位置的温度和发热指数，根据发热指数可以判断宝宝的发热程度；\n- 若在测量中出现温度异常，将会导致本次测量失败，需重现开始一次测量。\n");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BabyApplication app = (BabyApplication)this.getApplication();
        // The battery icon is refreshed on each resume from the application's connection flag,
        // since the state may have changed while the screen was hidden.
        showPower(batteryView, app.isConnect());
        AVAnalytics.onResume(this);
    }

    /**
     * Toggles between the two fragments. Called with no arguments, the varargs array is empty but
     * not null, so an empty result array is still put into the bundle. Results are attached only
     * when moving to the result fragment.
     */
    public void changeFragment(double... measureResult){
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        if(currentFragment == MEASURE_FRAGMENT){
            if(measureResult != null){
                Bundle bundle = new Bundle();
                bundle.putDoubleArray("measure_result", measureResult);
                resultFragment.setArguments(bundle);
            }
            tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran.replace(R.id.accurate_fragment, resultFragment).commit();
            currentFragment = RESULT_FRAGMENT;
        }
        else if(currentFragment == RESULT_FRAGMENT){
            tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tran.replace(R.id.accurate_fragment, measureFragment).commit();
            currentFragment = MEASURE_FRAGMENT;
        }
    }

    /**
     * Only the "BLUETOOTH_HEAD_ACCURATE" action passes this filter. The receiver checks the same
     * action again.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_HEAD_ACCURATE");
        return intentFilter;
    }

    @Override
    protected void onPause() {
        AVAnalytics.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothDataReceiver);
        Log.i("ForeheadAccActivity", "onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated key events are ignored, so holding back triggers this once. The signal is sent
        // only while connected, and returning true consumes the key so the default back handling
        // does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            BabyApplication app = (BabyApplication)this.getApplication();
            if(app.isConnect()){
                byte[] value = new byte[]{0x06};
                CommonUtil.sendSignal(this, value);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothDataReceiver);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
