/*
 * Shows the settings menu and, while visible, asks a connected device for its system info so it
 * can check whether other firmware is offered. onStart registers a local broadcast receiver and
 * sends the request signal. The receiver turns a six-byte reply into hardware and firmware version
 * strings and then calls checkFirmwareUpdate, which asks the server and shows a red point when the
 * answer differs from the device's firmware. The receiver is unregistered in onStop and before the
 * version and account screens open.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UpdateService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.CommonUtil;

public class SettingActivity extends BaseActivity {
	
	private final static String TAG = "SettingActivity";
	/**
	 * Set in onStart from the installed app; together with hardwareVersion it gates the server
	 * check.
	 */
	private String appVersion;
	private String hardwareVersion;
	private String firmwareVersion;

	private BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// pos stays 0, so each broadcast is read on its own and only a payload of exactly six
			// bytes sets the versions; a longer one is cut to six bytes and still fails the length
			// test.
			int pos = 0;
			byte[] buf_data = new byte[6];

			if (action.equals("BLUETOOTH_SYSTEM_INFO")) {

				Log.i(TAG, "SYSTEM_INFO PACK RECEIVE");
				byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
				for (int i = 0; i < txValue.length && i + pos < 6; i++) {
					buf_data[i + pos] = txValue[i];
				}
				if(pos + txValue.length == 6){
					// Bytes 2 to 5 carry the versions: values 2, 1, 0, 3 at those places give
					// hardware 2.0.0 and firmware 1.0.3.
					int[] values = CommonUtil.bytesToDecimal(buf_data, buf_data.length);
					hardwareVersion = values[2] + ".0.0";
					firmwareVersion = values[3] + "." + values[4] + "." + values[5];
				}
				// Called even when the payload was not six bytes; it then returns early unless an
				// earlier packet already set hardwareVersion.
				checkFirmwareUpdate();
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initBackButton();
		initTitle("系统设定");

		findViewById(R.id.setting_alert).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent iAlert = new Intent();
						iAlert.setClass(SettingActivity.this,
								AlertActivity.class);
						startActivity(iAlert);
					}
				});
		findViewById(R.id.setting_about).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent iAbout = new Intent();
						iAbout.setClass(SettingActivity.this,
								ContactActivity.class);
						startActivity(iAbout);
					}
				});
		findViewById(R.id.setting_version).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stops listening before the next screen opens; onStart registers the
						// receiver again when this screen returns.
						LocalBroadcastManager
								.getInstance(SettingActivity.this)
								.unregisterReceiver(UARTStatusChangeReceiver);
						Intent iVersion = new Intent();
						iVersion.setClass(SettingActivity.this,
								VersionActivity.class);
						startActivity(iVersion);
					}
				});
		findViewById(R.id.setting_account).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LocalBroadcastManager
								.getInstance(SettingActivity.this)
								.unregisterReceiver(UARTStatusChangeReceiver);
						Intent iSet = new Intent();
						iSet.setClass(SettingActivity.this,
								AccountManageActivity.class);
						startActivity(iSet);
					}
				});
	}
	
	/**
	 * Sends the app and hardware versions to the update service; firmwareVersion is set together
	 * with hardwareVersion, so it is non-null once the guard passes.
	 */
	private void checkFirmwareUpdate(){
		if(appVersion == null || hardwareVersion == null)
			return;
		
		RetrofitClient retrofit = RetrofitClient.getInstance();
		retrofit.create(UpdateService.class).checkFirmwareUpdate(appVersion, hardwareVersion)
				.enqueue(new RequestListener<BaseResponse>(){

					@Override
					protected void onSuccess(BaseResponse response) {
						// A 200 whose message text differs from the device's firmware string shows
						// the red point; this is a plain string comparison, so any difference
						// counts.
						if(response.code.equals("200") && !firmwareVersion.equals(response.message))
							findViewById(R.id.red_point).setVisibility(View.VISIBLE);
						else if(response.code.equals("400")){
							Log.d(TAG, "版本号不存在");
						}
					}

					@Override
					protected void onFailure(String msg) {
						showMessage("获取固件更新失败，请检查网络");
					}
			
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered before the signal is sent so the reply cannot arrive while no receiver is
		// listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				UARTStatusChangeReceiver,
				new IntentFilter("BLUETOOTH_SYSTEM_INFO"));
		appVersion = BabyApplication.getVersionName(this);
		// Without a connection no signal is sent, so no version is read and no update check
		// happens.
		if(((BabyApplication)getApplication()).isConnect()){
			// ask the device to report its system info
			byte[] startSignal = { 0x12 };
			CommonUtil.sendSignal(this, startSignal);
		}
	}

	@Override
	protected void onStop() {
		// Pairs with the registration in onStart so no packet is handled while the screen is
		// hidden.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				UARTStatusChangeReceiver);
		super.onStop();
	}
}
