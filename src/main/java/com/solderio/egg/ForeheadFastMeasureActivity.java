/*
 * Runs a quick forehead temperature measurement on a connected Bluetooth device and shows the
 * result. A tap on the measure circle or the start button sends a one-byte request and sets
 * isMeasuring. The local-broadcast receiver then gathers the reply into a four-byte frame, decodes
 * the battery level and temperature, updates the views and clears the flag. Connect and disconnect
 * events arrive through onEvent and refresh the battery icon, and a disconnect also drops any
 * pending request. The receiver is unregistered on back navigation and in onDestroy.
 */
package com.solderio.egg;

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

public class ForeheadFastMeasureActivity extends BaseActivity {
	private static final String TAG = ForeheadFastMeasureActivity.class.getName();
	private ImageView batteryView;
	private TextView temperatureView;
	private MeasureView measureView;
	/**
	 * Set when a request is sent and cleared by a complete frame or a disconnect. While it is
	 * true, taps are ignored, and only then does the receiver accept bytes.
	 */
	private boolean isMeasuring = false;
	private Context context;
	private ProgressBar progressBar, progressBar2;

	public void onEvent(EventConst.BluetoothStateChangeEvent event) {
		String action = event.getData().toString();
		if (action.equals("UART.ACTION_GATT_CONNECTED")) {
			showPower(batteryView, true);
		} else if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {
			// A disconnect swaps the active spinner back to the idle bar and resets the circle, in
			// the same way as a finished measurement.
			showPower(batteryView, false);
			progressBar.setVisibility(View.GONE);
			progressBar2.setVisibility(View.VISIBLE);
			measureView.resetView();
			// Clearing the pending request and its partial frame lets a tap after reconnecting
			// start a new measurement.
			isMeasuring = false;
			position = 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temperature_measure);
		context = this;
		// Read once here only to draw the first battery icon. The click listener reads it again on
		// every tap.
		final boolean connect = ((BabyApplication) getApplication()).isConnect();

		batteryView = (ImageView) findViewById(R.id.quickness_measure_battery);
		showPower(batteryView, connect);

		temperatureView = (TextView) findViewById(R.id.temperature_quick);
		// Placeholder shown until a frame is decoded. Each new request sets it again.
		temperatureView.setText("00.0");

		measureView = (MeasureView) findViewById(R.id.measure_circle);
		measureView.setOnClickListener(startMeasureClickListener);

		progressBar = (ProgressBar) findViewById(R.id.measure_progress);
		progressBar2 = (ProgressBar) findViewById(R.id.measure_progress2);
		progressBar.setVisibility(View.GONE);
		progressBar2.setVisibility(View.VISIBLE);

		UIUtils.setStatusBarColor(this, R.color.app_pink);

		LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothDataReceiver, 
				makeGattUpdateIntentFilter());

		findViewById(R.id.temperature_measure_begin).setOnClickListener(startMeasureClickListener);

		findViewById(R.id.quickness_header_right_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlert(ForeheadFastMeasureActivity.this, "额头极速测温", R.drawable.head, 
						"该功能可以快速、准确的获取宝宝当前的体温；\n" +
								"- 将宝蛋儿的测温窗口正对宝宝额头，与额头距离不要超出5厘米，并且保证宝宝额头无汗液、无头发或其他物品覆盖遮挡；\n" +
								"- 点击开始测量，稳定手握2秒，APP即可显示宝宝当前的体温。\n" +
								"不建议贴附额头使用，因为外壳吸热，这将在短时间内影响额头的表面温度。\n" +
								"不建议在使用过程中剧烈晃动，这样将引入额外误差。\n");
			}
		});

		this.findViewById(R.id.quickness_header_left_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(ForeheadFastMeasureActivity.this).unregisterReceiver(bluetoothDataReceiver);
				ForeheadFastMeasureActivity.this.finish();
			}
		});
	}

	/**
	 * Matches the single action the receiver checks for. The filter is registered in onCreate.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BLUETOOTH_HEAD_FAST");
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	private View.OnClickListener startMeasureClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When this check returns true, the tap does nothing further here.
			if (!BaodanerUtil.checkOtherServiceRunningAndAlert(ForeheadFastMeasureActivity.this)) {
				boolean connect = ((BabyApplication) getApplication()).isConnect();
				// A tap while a request is pending and the device is connected falls through both
				// branches and is ignored.
				if (!isMeasuring && connect) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar2.setVisibility(View.GONE);
					measureView.startTimer();
					temperatureView.setText("00.0");
					byte[] signal = new byte[] { 0x04 };
					CommonUtil.sendSignal(context, signal);
					isMeasuring = true;
				} else if (!connect) {
					showMessage("蓝牙设备未连接");
				}
			}
		}
	};

	/**
	 * Holds one reply frame. position counts the bytes received for the current frame and can pass
	 * 4 when a broadcast carries extra bytes.
	 */
	byte[] bufferData = new byte[4];
	private int position = 0;
	/**
	 * Both start at 0, so the first reading is never treated as a repeat and is always stored.
	 */
	private long lastMeasureTime;
	private double lastTemperature;

	private final BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("BLUETOOTH_HEAD_FAST") && isMeasuring) {
				byte[] value = intent.getByteArrayExtra("UART.EXTRA_DATA");
				// A frame may arrive split over several broadcasts, and bytes past the fourth are
				// not stored. For example, 3 bytes then 1 (or 2) bytes complete a frame.
				for (int i = 0; i < value.length; i++) {
					if (position + i < 4) {
						bufferData[position + i] = value[i];
					}
				}
				position += value.length;
				if (position >= 4) {
					// byte 1 is the battery level, bytes 2-3 the temperature in hundredths of a degree
					int[] allData = CommonUtil.bytesToDecimal(bufferData, bufferData.length);
					// Big-endian combination of bytes 2 and 3. If allData[2] is 14 and allData[3]
					// is 106, t is 14*256+106 = 3690, giving 36.90.
					int t = allData[2] << 8 | allData[3];
					double temperature = t * 0.01;
					// keep the previous reading when a new one within 5 s differs only slightly
					if (System.currentTimeMillis() - lastMeasureTime < 5000 && (Math.abs(temperature - lastTemperature)) < 0.15) {
						temperature = lastTemperature;
					} else {
						lastTemperature = temperature;
					}
					lastMeasureTime = System.currentTimeMillis();
					// Rounds to one decimal using the default locale, so 36.90 is shown as "36.9".
					final String temperatureValue = String.format("%.1f", temperature);
					temperatureView.setText(temperatureValue);
					measureView.setText("测量完毕");
					progressBar.setVisibility(View.GONE);
					progressBar2.setVisibility(View.VISIBLE);
					measureView.pauseTimer();
					// Byte 1 is saved under PREF_BATTERY before the battery icon is redrawn.
					SharedPrefsManager.setIntegerPreference(ForeheadFastMeasureActivity.this, "PREF_BATTERY", allData[1]);
					Log.i("ForeheadFastActivity", "battery = " + allData[1]);
					showPower(batteryView, true);
					// Clearing both lets the next tap send a new request, and the next frame is
					// filled from byte 0.
					isMeasuring = false;
					position = 0;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also covers finishes that do not go through the back key or the header button.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothDataReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled, not repeats. It unregisters the receiver, finishes the
		// screen and consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothDataReceiver);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Analytics are paused before super, mirroring the resume call in onResume.
		AVAnalytics.onPause(this);
		super.onPause();
	}
}
