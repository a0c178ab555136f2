/*
 * Shows the user agreement screen: the static Start launches it from any context, and onCreate
 * inflates the agreement layout with a back button and title.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {
    public static void Start(Context context) {
        Intent intent = new Intent();
        // setClass names this activity explicitly, so the intent resolves only to this screen.
        intent.setClass(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        initBackButton();
        initTitle("用户协议");
    }
}
