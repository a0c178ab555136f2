/*
 * Shows an alarm screen for the integer reason carried in the launching intent. It starts the
 * alarm through AlertManager and stops it 30 seconds later, or when the screen is destroyed. A
 * later intent delivered to the same instance replaces the reason and restarts both the alarm and
 * its timer. The audio and vibrate switches mirror two boolean preferences. The back key, the
 * header back button and the confirm button all share one exit listener, which may first bind a
 * service to cancel its repeating alert. onDestroy then stops the alarm, unbinds a connected
 * service that matches the current reason, and clears the notification.
 */
package com.solderio.egg;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solderio.egg.consant.Constant;
import com.solderio.egg.consant.ReasonTextParser;
import com.solderio.egg.manager.AlertManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.service.SleepGuardService;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.Timer;
import java.util.TimerTask;

public class AlertActivity extends BaseActivity {

    private TextView alertReasonText;
    private View bottomView;

    private Button sureButton;
    private ShSwitchView switchAudio;
    private ShSwitchView switchVibrator;
    /**
     * Comes from the "reason" intent extra; 0 is both the default and the value that hides the
     * bottom view.
     */
    private int reason = 0;

    /**
     * Holds the single pending stop task; startAlert replaces it and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * Set only in onServiceConnected, so non-null means a binding exists that onDestroy must undo.
     */
    private ContinueService continueService = null;
    private SleepGuardService sleepGuardService = null;

    /**
     * Shared by the back and confirm buttons. Reason 3 with PREF_CHEST_CONTINUE_OPEN on binds
     * ContinueService, and reasons 5 and 7 with PREF_SLEEP_GUARD on bind SleepGuardService. The
     * bound service's repeating alert is cancelled later, in onServiceConnected, which then finishes
     * the screen; otherwise the screen finishes at once.
     */
    private View.OnClickListener backAndStopMusicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reason == Constant.ALARM_BLUETOOTH_BREAK_CONTINUE) {
                boolean continueOpen = SharedPrefsManager.getBooleanPreference(AlertActivity.this,
                        "PREF_CHEST_CONTINUE_OPEN", false);
                // With the preference off there is nothing to cancel, so the screen closes without
                // binding.
                if (!continueOpen) {
                    AlertActivity.this.finish();
                    return;
                }
                Intent intent = new Intent(AlertActivity.this, ContinueService.class);
                // When bindService returns true, finishing waits for onServiceConnected. When it
                // returns false, control falls through to the finish at the end, so the screen
                // still closes.
                if (AlertActivity.this.bindService(intent, continueServiceConnection, Service.BIND_AUTO_CREATE)) {
                    return;
                }
            } else if (reason == Constant.ALARM_BLUETOOTH_BREAK_SLEEP || reason == Constant.ALARM_KICK) {
                boolean sleepGuardOpen = SharedPrefsManager.getBooleanPreference(AlertActivity.this,
                        "PREF_SLEEP_GUARD", false);
                if (!sleepGuardOpen) {
                    AlertActivity.this.finish();
                    return;
                }
                Intent intent = new Intent(AlertActivity.this, SleepGuardService.class);
                if (AlertActivity.this.bindService(intent, sleepGuardServiceConnection, Service.BIND_AUTO_CREATE)) {
                    return;
                }
            }
            AlertActivity.this.finish();
        }
    };

    ServiceConnection continueServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder returned by ContinueService to be a ContinueBinder.
            continueService = ((ContinueService.ContinueBinder)service).getService();
            continueService.cancelCircularAlert();
            // Finishing only after the field is set lets onDestroy see continueService as non-null
            // and unbind.
            finish();
        }
    };

    ServiceConnection sleepGuardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sleepGuardService = ((SleepGuardService.SleepGuardBinder)service).getService();
            sleepGuardService.cancelCircularAlert();
            // As with the continue path, sleepGuardService is non-null by the time onDestroy runs,
            // so the binding is released there.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        // The header back button gets the shared listener, so it takes the service-cancel path
        // rather than a plain finish.
        initBackButton(backAndStopMusicListener);
        initTitle("报警设定");

        bottomView = findViewById(R.id.alert_bottom);
        alertReasonText = (TextView)findViewById(R.id.alert_reason);
        // A launch without the extra yields 0, which setBottomView turns into a hidden bottom
        // view.
        reason = getIntent().getIntExtra("reason", 0);

        setBottomView();
        alertReasonText.setText(ReasonTextParser.parseReasonText(reason));

        switchAudio = (ShSwitchView)findViewById(R.id.alert_audio);
        switchVibrator = (ShSwitchView)findViewById(R.id.alert_vibrate);
        // Both preferences default to true, so on a first run both switches start on; writing the
        // read value back stores that default explicitly.
        boolean isAudioAlert = SharedPrefsManager.getBooleanPreference(this, "PREF_ALERT_AUDIO", true);
        if (isAudioAlert) {
            switchAudio.setOn(true);
            SharedPrefsManager.setBooleanPreference(this, "PREF_ALERT_AUDIO", true);
        } else {
            switchAudio.setOn(false);
            SharedPrefsManager.setBooleanPreference(this, "PREF_ALERT_AUDIO", false);
        }
        boolean isVibrateAlert = SharedPrefsManager.getBooleanPreference(this, "PREF_ALERT_VIBRATE", true);
        if (isVibrateAlert) {
            switchVibrator.setOn(true);
            SharedPrefsManager.setBooleanPreference(this, "PREF_ALERT_VIBRATE", true);
        } else {
            switchVibrator.setOn(false);
            SharedPrefsManager.setBooleanPreference(this, "PREF_ALERT_VIBRATE", false);
        }

        sureButton = (Button)findViewById(R.id.button_sure);
        sureButton.setOnClickListener(backAndStopMusicListener);

        // Each switch change is stored at once, so the preference always matches the last state
        // the user chose.
        switchAudio.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    switchAudio.setOn(true);
                    SharedPrefsManager.setBooleanPreference(AlertActivity.this, "PREF_ALERT_AUDIO", true);
                } else {
                    switchAudio.setOn(false);
                    SharedPrefsManager.setBooleanPreference(AlertActivity.this, "PREF_ALERT_AUDIO", false);
                }
            }
        });

        switchVibrator.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (isOn) {
                    switchVibrator.setOn(true);
                    SharedPrefsManager.setBooleanPreference(AlertActivity.this, "PREF_ALERT_VIBRATE", true);
                } else {
                    switchVibrator.setOn(false);
                    SharedPrefsManager.setBooleanPreference(AlertActivity.this, "PREF_ALERT_VIBRATE", false);
                }
            }
        });
        startAlert();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.i("AlertActivity", "onNewIntent()");

        // A missing "source" extra reads as 0 and so never matches FROM_NOTIFICATION.
        reason = newIntent.getIntExtra("reason", 0);
        int source = newIntent.getIntExtra("source", 0);
        Log.i("AlertActivity", "reason = " + ReasonTextParser.parseReasonText(reason));
        Log.i("AlertActivity", "source = " + source);

        setBottomView();
        alertReasonText.setText(ReasonTextParser.parseReasonText(reason));

        // startAlert cancels the old timer, so a new alarm gets a full new window. For example, a
        // second alarm arriving 20 s after the first stops at 50 s, not at 30 s.
        startAlert();
        if (source == Constant.FROM_NOTIFICATION) {
            AlertManager.getAlertManager().cancelNotification();
        }
        super.onNewIntent(newIntent);
    }

    @Override
    protected void onDestroy() {
        Log.i("AlertActivity", "onDestroy");
        // onCreate ends with startAlert, so timer is set by this point. Cancelling drops a stop
        // task that has not yet run, and stopAlert is called directly below instead.
        timer.cancel();
        timer = null;

        stopAlert();

        // Each unbind is paired with the reason that binds that connection, and it runs only if
        // the connection actually completed.
        if ((reason == Constant.ALARM_BLUETOOTH_BREAK_SLEEP || reason == Constant.ALARM_KICK)
                && sleepGuardService != null) {
            unbindService(sleepGuardServiceConnection);
        }
        if (reason == Constant.ALARM_BLUETOOTH_BREAK_CONTINUE
                && continueService != null) {
            unbindService(continueServiceConnection);
        }
        AlertManager.getAlertManager().cancelNotification();

        super.onDestroy();
    }

    /**
     * Only the first key-down of a back press acts, as the back button does; key repeats are
     * ignored, and other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backAndStopMusicListener.onClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setBottomView() {
        if (reason == 0) {
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    private void startAlert() {
        AlertManager.getAlertManager().alert(reason, this);

        // Cancelling first keeps at most one stop task pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // java.util.Timer runs the task on its own background thread, so stopAlert is called off
        // the UI thread after 30 * 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopAlert();
            }
        }, 30 * 1000); // 30秒之后停止报警
    }

    private void stopAlert() {
        AlertManager.getAlertManager().stopAlert();
    }
}
