/*
 * Lets the user set the low and high alert thresholds for remote monitoring and turn the audio and
 * vibration alerts on or off, all kept as shared preferences. onStart fills the switches and both
 * fields from the stored values each time the screen becomes visible, so edits not yet saved are
 * replaced by the stored ones. Each field is checked when its keyboard action fires. The confirm
 * button runs both checks again before it writes all four preferences and closes the screen.
 */
package com.solderio.egg;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solderio.egg.manager.SharedPrefsManager;
import com.sevenheaven.iosswitch.ShSwitchView;

public class RemoteAlertSettingActivity extends BaseActivity {

	private final static String TAG = "RemoteAlertSetting";
	private EditText highLevelView;
	private EditText lowLevelView;
	private Button sureBtn;
	private ShSwitchView switchAudio;
	private ShSwitchView switchVibrator;
	
	/**
	 * Bounds for both the high and the low field, inclusive, so 0 and 100 are both accepted.
	 */
	private final int MAX_HIGH_TEMP_LIMIT = 100;
	private final int MIN_HIGH_TEMP_LIMIT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_alert);
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		boolean isAudioOn = SharedPrefsManager.getBooleanPreference(this,
				"PREF_ALERT_AUDIO", true);
		boolean isVibrateOn = SharedPrefsManager.getBooleanPreference(this,
				"PREF_ALERT_VIBRATE", true);

		switchAudio.setOn(isAudioOn);
		switchVibrator.setOn(isVibrateOn);

		// Defaults used before anything is saved are low 0 and high 99.9, which already pass the
		// range and margin checks in the field listeners.
		float lowLimit = SharedPrefsManager.getFloatPreference(this,
				"PREF_REMOTE_LOW_LEVEL", 0);
		float highLimit = SharedPrefsManager.getFloatPreference(this,
				"PREF_REMOTE_HIGH_LEVEL", 99.9f);

		lowLevelView.setText(String.valueOf(lowLimit));
		highLevelView.setText(String.valueOf(highLimit));
	}

	private void initView() {
		initBackButton();
		initTitle("远程监控报警设置");

		switchAudio = (ShSwitchView) findViewById(R.id.alert_audio);
		switchVibrator = (ShSwitchView) findViewById(R.id.alert_vibrate);

		highLevelView = (EditText) findViewById(R.id.remote_high_level);
		highLevelView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, "onEditorAction() executed ! text = " + v.getText().toString());
				if(! v.getText().toString().equals("")){
					double inputHigh = parse(v);
					// Range is checked first, and only an in-range value is compared with the
					// other field; an empty other field skips that comparison.
					if(!(inputHigh >= MIN_HIGH_TEMP_LIMIT && inputHigh <= MAX_HIGH_TEMP_LIMIT)){
						showMessage("请输入0到" + MAX_HIGH_TEMP_LIMIT + "之间的数值，可为小数");
						v.setText("");
					}
					else if(! RemoteAlertSettingActivity.this.lowLevelView.getText().toString().equals("")){
						double inputLow = parse(RemoteAlertSettingActivity.this.lowLevelView);
						// High must exceed low by at least 0.001, so equal values are rejected:
						// high 30 against low 30 gives 0, which clears the high field.
						if(inputHigh - inputLow < 0.001){
							showMessage("最高温度不能低于最低温度");
							v.setText("");
						}
					}
				}
				// Returning false lets the field's default handling of the action run as well.
				return false;
			}
		});

		lowLevelView = (EditText) findViewById(R.id.remote_low_level);
		lowLevelView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, "onEditorAction() executed ! text = " + v.getText().toString());
				if(! v.getText().toString().equals("")){
					double inputLow = parse(v);
					if(!(inputLow >= MIN_HIGH_TEMP_LIMIT && inputLow <= MAX_HIGH_TEMP_LIMIT)){
						showMessage("请输入0到" + MAX_HIGH_TEMP_LIMIT + "之间的数值，可为小数");
						v.setText("");
					}
					else if(! RemoteAlertSettingActivity.this.highLevelView.getText().toString().equals("")){
						double inputHigh = parse(RemoteAlertSettingActivity.this.highLevelView);
						// Same margin as the high field: low 29.9995 against high 30 leaves 0.0005
						// and clears the low field.
						if(inputHigh - inputLow < 0.001){
							showMessage("最低温度不能高于最高温度");
							v.setText("");
						}
					}
				}
				return false;
			}
		});

		sureBtn = (Button) findViewById(R.id.setting_sure);
		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String lowLimit = lowLevelView.getText().toString();
				String highLimit = highLevelView.getText().toString();
				if (lowLimit.equals("") || highLimit.equals("")) {
					showMessage("温度阈值不能为空");
				} else {
					// Text typed without the keyboard's action key is checked here the same way; a
					// rejected field is cleared with its message shown.
					lowLevelView.onEditorAction(EditorInfo.IME_ACTION_DONE);
					highLevelView.onEditorAction(EditorInfo.IME_ACTION_DONE);
					// A cleared field means a check failed, so nothing is saved and the screen
					// stays open.
					if (lowLevelView.getText().length() == 0 || highLevelView.getText().length() == 0) {
						return;
					}
					// The strings read before the checks are the ones saved; a passing check
					// leaves its field untouched, and text that would not parse became NaN and was
					// cleared, so parseFloat gets valid numbers here.
					SharedPrefsManager.setFloatPreference(
							RemoteAlertSettingActivity.this,
							"PREF_REMOTE_HIGH_LEVEL",
							Float.parseFloat(highLimit));
					SharedPrefsManager.setFloatPreference(
							RemoteAlertSettingActivity.this,
							"PREF_REMOTE_LOW_LEVEL",
							Float.parseFloat(lowLimit));
					SharedPrefsManager.setBooleanPreference(
							RemoteAlertSettingActivity.this,
							"PREF_ALERT_AUDIO",
							switchAudio.isOn());
					SharedPrefsManager.setBooleanPreference(
							RemoteAlertSettingActivity.this,
							"PREF_ALERT_VIBRATE",
							switchVibrator.isOn());
					finish();
				}
			}
		});
	}

	/** The field's number, or NaN (outside every range) for text such as a lone decimal point. */
	private static double parse(TextView v) {
		try {
			return Double.parseDouble(v.getText().toString());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
