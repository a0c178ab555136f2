/*
 * A horizontal progress dialog for a firmware update that the user cannot dismiss, with its title
 * set in the constructor.
 */
package com.solderio.egg.dialog;

import android.app.ProgressDialog;
import android.content.Context;

@SuppressWarnings("deprecation")
public class FirmwareUpdateDialog extends ProgressDialog {

    public FirmwareUpdateDialog(Context context) {
        super(context);
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setTitle("正在进行固件升级");
        // Progress runs on a 0–200 scale, so a progress of 100 fills the bar halfway.
        this.setMax(200);
    }

    // Messages are suppressed; only the progress bar is shown
    @Override
    public void setMessage(CharSequence message) {

    }

}
