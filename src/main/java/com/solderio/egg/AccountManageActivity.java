/*
 * Account screen that shows the saved username and offers password change and logout, both of
 * which first stop the background services. When the chest-continue or sleep-guard flag is set, a
 * tap opens a ServiceStillRunningDialog tagged with the caller name. The dialog's positive
 * callback uses that tag to run the same action; otherwise the action runs at once. Logout unbinds
 * the Bluetooth device, stops the services, wipes all saved preferences and restarts at
 * LoginActivity.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solderio.egg.dialog.ServiceStillRunningDialog;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.service.RemoteMonitiorService;
import com.solderio.egg.service.SleepGuardService;

/**
 * Implements the dialog listener so the confirmation dialog can report which button was pressed,
 * together with the tag it was shown under.
 */
public class AccountManageActivity extends BaseActivity implements ServiceStillRunningDialog.ServiceSRDialogBtnClickListner {

    private TextView usernameTextView;
    private Button modifyPasswordButton;
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manage);

        initBackButton();
        initTitle("账户管理");

        usernameTextView = (TextView) findViewById(R.id.account_manage_username);
        modifyPasswordButton = (Button) findViewById(R.id.account_manage_modify_password);
        logoutButton = (Button) findViewById(R.id.account_manage_logout);
        usernameTextView.setText(SharedPrefsManager.getStringPreference(AccountManageActivity.this, "PREF_USERNAME"));

        modifyPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag passed to show() is the string onPositiveBtnClick receives, so it must
                // match the value checked there.
                if (isGuardServiceRunning()) {
                    ServiceStillRunningDialog dialog = new ServiceStillRunningDialog();
                    dialog.show(getFragmentManager(), "DIALOG_MODIFY_PASSWORD");
                } else {
                    modifyPassword();
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuardServiceRunning()) {
                    ServiceStillRunningDialog dialog = new ServiceStillRunningDialog();
                    dialog.show(getFragmentManager(), "DIALOG_LOGOUT");
                } else {
                    logout();
                }
            }
        });
    }

    @Override
    public void onPositiveBtnClick(String dialogCaller) {
        // Only the two tags used in onCreate do anything; any other caller string is ignored.
        if (dialogCaller.equals("DIALOG_LOGOUT")) {
            logout();
        } else if (dialogCaller.equals("DIALOG_MODIFY_PASSWORD")) {
            modifyPassword();
        }
    }

    /**
     * Cancelling leaves the services running and the requested action undone.
     */
    @Override
    public void onNegativeBtnClick(String dialogCaller) {
    }

    private void logout() {
        // 清空本地的保存的蓝牙mac地址
        SharedPrefsManager.setStringPreference(AccountManageActivity.this,
                "PREF_BLUETOOTH_MAC", "");
        // 发送蓝牙解绑广播
        Intent intent = new Intent("BLUETOOTH_UNBIND");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // 停止守护服务
        stopRunningService();
        // 清空Sp引用数据
        SharedPrefsManager.clear(this);
        // 跳转到登录界面
        Intent myintent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so Back from the
        // login screen cannot return to this account screen.
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myintent);
    }

    private void modifyPassword() {
        stopRunningService();
        // The username comes from the text view, which onCreate filled from PREF_USERNAME.
        ModifyPasswordFirstActivity.Start(this, usernameTextView.getText().toString());
    }

    /**
     * Clears the three service flags and the cached Bluetooth data before stopping the services,
     * so isGuardServiceRunning reports false afterwards.
     */
    private void stopRunningService() {
        SharedPrefsManager.setBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", false);
        SharedPrefsManager.setBooleanPreference(this, "PREF_SLEEP_GUARD", false);
        SharedPrefsManager.setBooleanPreference(this, "PREF_REMOTE_MONITOR_OPEN", false);
        SharedPrefsManager.setStringPreference(this, "PREF_BLUETOOTH_DATA", "");

        Intent intent1 = new Intent(this, ContinueService.class);
        Intent intent2 = new Intent(this, SleepGuardService.class);
        Intent intent3 = new Intent(this, RemoteMonitiorService.class);
        stopService(intent1);
        stopService(intent2);
        stopService(intent3);
    }

    /**
     * Only the chest-continue and sleep-guard flags are checked, so the remote-monitor flag alone
     * never brings up the confirmation dialog; both default to false when unset.
     */
    private boolean isGuardServiceRunning() {
        boolean isChestRunning = SharedPrefsManager.getBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", false);
        boolean isSleepRunning = SharedPrefsManager.getBooleanPreference(this, "PREF_SLEEP_GUARD", false);
        return isChestRunning || isSleepRunning;
    }
}
