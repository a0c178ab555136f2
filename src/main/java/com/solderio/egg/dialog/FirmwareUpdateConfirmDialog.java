/*
 * Asks the user to confirm a firmware update and reports the choice to the host activity, which
 * must implement FirmwareConfirmClickListener. Each button calls the matching callback and then
 * cancels the dialog.
 */
package com.solderio.egg.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class FirmwareUpdateConfirmDialog extends DialogFragment {

    private FirmwareConfirmClickListener dialogClickListener;

    public interface FirmwareConfirmClickListener {
        public void onPositiveBtnClick();

        public void onNegativeBtnClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast throws ClassCastException if the host activity does not implement the listener.
        // It runs on every dialog creation, so the listener is always the current activity.
        dialogClickListener = (FirmwareConfirmClickListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = "注意";
        String msg = "即将开始固件升级，请确保宝蛋儿连接正常。";

        builder.setTitle(title).setMessage(msg)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogClickListener.onNegativeBtnClick();
                        dialog.cancel();
                    }
                })
                .setPositiveButton("开始", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs before cancel, so the activity handles the start
                        // request while the dialog is still showing.
                        dialogClickListener.onPositiveBtnClick();
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

}
