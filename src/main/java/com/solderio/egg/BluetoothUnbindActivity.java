/*
 * Shows the device-unbind screen. Tapping the device entry opens a confirmation panel whose prompt
 * depends on two stored feature flags. Confirming sends end signals for any running feature and
 * clears its flag, blanks the stored device, broadcasts the unbind inside the app, stops both
 * feature services and moves to the device manager screen. The back button closes the screen
 * without changing anything.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.service.SleepGuardService;
import com.solderio.egg.utils.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothUnbindActivity extends BaseActivity {

	private static final String TAG = BluetoothUnbindActivity.class
			.getSimpleName();

	/** 解绑确认选项布局 */
	private LinearLayout unbindLayout;

	/** 解绑界面文字标题 */
	private TextView titleView;

	/** 解绑界面的确定键 */
	private Button unbindYes;
	/** 解绑界面的取消键 */
	private Button unbindNo;

	/** 解绑界面取消键 */
	private ImageButton unbindCancle;

	/** 返回键 */
	private ImageButton unbindBack;

	/**
	 * Tapping this entry is the only way the confirmation panel is opened.
	 */
	private TextView unbindBluetoothView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blutooth_unbind);

		initBackButton();
		initTitle("蓝牙连接");

		unbindLayout = (LinearLayout) findViewById(R.id.unbind_choose);
		titleView = (TextView) findViewById(R.id.bluetooth_unbind_title);
		unbindYes = (Button) findViewById(R.id.unbind_yes);
		unbindNo = (Button) findViewById(R.id.unbind_no);

		unbindCancle = (ImageButton) findViewById(R.id.unbind_cancle);
		unbindBack = (ImageButton) findViewById(R.id.unbind_back);
		unbindBluetoothView = (TextView) findViewById(R.id.unbind_device);
		unbindBluetoothView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both flags are read on every tap, so the prompt reflects the state at that
				// moment.
				boolean continueOpen = SharedPrefsManager
						.getBooleanPreference(
								BluetoothUnbindActivity.this,
								"PREF_CHEST_CONTINUE_OPEN",
								false);

				boolean sleepGuardOpen = SharedPrefsManager
						.getBooleanPreference(BluetoothUnbindActivity.this,
								"PREF_SLEEP_GUARD",
								false);

				// Continuous measurement is checked first, so when both flags are true the prompt
				// names only continuous measurement.
				if (continueOpen) {
					titleView
							.setText("检测到正在进行连续测温，解绑设备将强制关闭该功能。您确定解绑设备吗？");
				} else if (sleepGuardOpen) {
					titleView.setText("检测到正在进行睡眠守护，解绑设备将强制关闭该功能。您确定解绑设备吗？");
				} else {

					titleView.setText("确定要解绑当前的设备吗？");
				}
				// Stays visible until the no or cancel button sets it to GONE.
				unbindLayout.setVisibility(View.VISIBLE);
			}
		});

		unbindYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 解绑之前先判断是否在睡眠守护或连续测温中

				if (SharedPrefsManager.getBooleanPreference(
						BluetoothUnbindActivity.this,
						"PREF_SLEEP_GUARD", false)) {
					// 睡眠守护中
					// 睡眠守护结束信号
					byte[] endSignal = new byte[] { 14 };
					// 发送睡眠守护结束信号
					CommonUtil.sendSignal(BluetoothUnbindActivity.this,
							endSignal);

					// 标志位设置为false
					SharedPrefsManager.setBooleanPreference(
							BluetoothUnbindActivity.this,
							"PREF_SLEEP_GUARD", false);

				}

				// Both flags may be true, and each is handled on its own, so a single confirm can
				// send both end signals.
				if (SharedPrefsManager.getBooleanPreference(
						BluetoothUnbindActivity.this,
						"PREF_CHEST_CONTINUE_OPEN",
						false)) {
					// 在连续测温中，则需要先关闭mcu连续测温功能，然后再解绑

					// 关闭连续测温信号
					final byte[] endSignal = new byte[] { 23 };

					// The continuous end signal goes out 300 ms later on the timer's own thread,
					// while this handler carries on without waiting.
					Timer timer = new Timer();
					// The flag below is cleared at once, before this task has sent its signal.
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							// 发送关闭连续测温信号
							CommonUtil.sendSignal(BluetoothUnbindActivity.this,
									endSignal);
							// its one task done, the timer's thread ends
							timer.cancel();
						}
					};

					// 0.3秒后发送
					timer.schedule(task, 300L);

					// 连续测温标志位设置为false
					SharedPrefsManager.setBooleanPreference(
							BluetoothUnbindActivity.this,
							"PREF_CHEST_CONTINUE_OPEN",
							false);
				}

				// An empty string replaces the saved MAC, so the device is no longer recorded as
				// bound.
				SharedPrefsManager.setStringPreference(
						BluetoothUnbindActivity.this,
						"PREF_BLUETOOTH_MAC", "");

				// 之前保存的上一次绑定的设备数据也删除
				SharedPrefsManager.setStringPreference(
						BluetoothUnbindActivity.this,
						"PREF_BLUETOOTH_DATA", "");

				// 发送解绑广播
				Intent unbindIntent = new Intent(
						"BLUETOOTH_UNBIND");
				// A local broadcast reaches only receivers registered in this app's process.
				LocalBroadcastManager.getInstance(BluetoothUnbindActivity.this)
						.sendBroadcast(unbindIntent);

				// Both services are stopped whatever the flags were, and stopping one that isn't
				// running has no effect.
				Intent continueServiceIntent = new Intent(
						BluetoothUnbindActivity.this, ContinueService.class);

				Intent sleepGuardServiceIntent = new Intent(
						BluetoothUnbindActivity.this, SleepGuardService.class);

				BluetoothUnbindActivity.this.stopService(continueServiceIntent);
				BluetoothUnbindActivity.this
						.stopService(sleepGuardServiceIntent);

				// The manager screen is started before this one finishes, so the user lands there
				// rather than on the previous screen.
				Intent i = new Intent(BluetoothUnbindActivity.this,
						BluetoothManagerActivity.class);
				startActivity(i);

				BluetoothUnbindActivity.this.finish();

			}
		});

		unbindNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Hides the panel and changes no stored state.
				unbindLayout.setVisibility(View.GONE);
			}
		});

		unbindCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Does the same as the no button.
				unbindLayout.setVisibility(View.GONE);
			}
		});

		unbindBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without showing the panel or touching preferences.
				BluetoothUnbindActivity.this.finish();
			}
		});
	}

}
