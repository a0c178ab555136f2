package com.solderio.egg.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solderio.egg.VersionActivity;

/**
 * Target of the DFU notification: opens the version screen and closes itself.
 */
public class DfuNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, VersionActivity.class);
        startActivity(intent);
        finish();
    }
}
