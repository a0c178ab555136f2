/*
 * Confirms logout, a password change or adding a child. It picks the title and message from the
 * fragment tag and from three stored flags for running monitoring modes. The tag is kept as the
 * caller and passed back to the host activity, which must implement
 * ServiceSRDialogBtnClickListner, so one activity can handle all three confirmations. Each button
 * calls its callback with that tag and then cancels the dialog.
 */
package com.solderio.egg.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.solderio.egg.manager.SharedPrefsManager;

public class ServiceStillRunningDialog extends DialogFragment {

    private String dialogCaller;
    private ServiceSRDialogBtnClickListner btnClickListner;

    public interface ServiceSRDialogBtnClickListner {
        public void onPositiveBtnClick(String caller);

        public void onNegativeBtnClick(String caller);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        btnClickListner = (ServiceSRDialogBtnClickListner) getActivity();

        // The dialog must be shown with a tag, because the equals calls below are made on
        // getTag().
        dialogCaller = getTag();

        boolean chestContinueRunning = SharedPrefsManager.getBooleanPreference(getActivity(), "PREF_CHEST_CONTINUE_OPEN", false);
        boolean sleepGuardRunning = SharedPrefsManager.getBooleanPreference(getActivity(), "PREF_SLEEP_GUARD", false);
        boolean remoteRunning = SharedPrefsManager.getBooleanPreference(getActivity(), "PREF_REMOTE_MONITOR_OPEN", false);

        String title = "提示";
        // Stays empty when nothing is running or the tag matches none of the cases, so no warning
        // text is shown.
        String dialogMsg = "";

        // For logout, any running mode gives one combined warning. The other two branches pick one
        // message by priority: continuous chest measurement, then sleep guard, then remote
        // monitoring. For example, with sleep guard and remote both on, only the sleep guard
        // message is shown.
        if (getTag().equals("DIALOG_LOGOUT")) {
            title = "确定要注销当前用户？";
            if (chestContinueRunning || sleepGuardRunning || remoteRunning) {
                dialogMsg = "检测到依然有监控正在进行，注销将关闭所有的监控，您确定注销？";
            }

        } else if (getTag().equals("DIALOG_MODIFY_PASSWORD")) {
            title = "确定要修改密码？";
            if (chestContinueRunning) {
                dialogMsg = "检测到正在连续测量，修改密码将关闭连续测量，您确定继续操作？";
            } else if (sleepGuardRunning) {
                dialogMsg = "检测到正在守护睡眠，修改密码将关闭守护，您确定继续操作？";
            } else if (remoteRunning) {
                dialogMsg = "检测到正在远程监测，修改密码将关闭监控，您确定继续操作？";
            }

        } else if (getTag().equals("DIALOG_ADD_CHILD")) {
            // Adding a child keeps the generic default title set above; only the message varies.
            if (chestContinueRunning) {
                dialogMsg = "检测到正在连续测量，添加孩子将关闭连续测量，您确定继续操作？";
            } else if (sleepGuardRunning) {
                dialogMsg = "检测到正在守护睡眠，添加孩子将关闭守护，您确定继续操作？";
            } else if (remoteRunning) {
                dialogMsg = "检测到正在远程监测，添加孩子将关闭监控，您确定继续操作？";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                btnClickListner.onNegativeBtnClick(dialogCaller);
                dialog.cancel();
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                btnClickListner.onPositiveBtnClick(dialogCaller);
                dialog.cancel();
            }
        });

        builder.setMessage(dialogMsg);

        return builder.create();
    }

}
