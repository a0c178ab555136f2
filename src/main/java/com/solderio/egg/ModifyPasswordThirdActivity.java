/*
 * Shows a final password-change screen whose only action clears stored preferences and relaunches
 * LoginActivity as the only activity of a new task.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solderio.egg.manager.SharedPrefsManager;

public class ModifyPasswordThirdActivity extends BaseActivity {
    /**
     * Takes no extras; unlike the first two steps, onCreate does not call initBackButton.
     */
    public static void StartActivity(Context from) {
        Intent i = new Intent();
        i.setClass(from, ModifyPasswordThirdActivity.class);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password_third);
        initTitle("修改密码");
        findViewById(R.id.modify_password_relogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsManager.clear(ModifyPasswordThirdActivity.this);
                Intent intent = new Intent(ModifyPasswordThirdActivity.this, LoginActivity.class);
                // Clearing the task stops Back from returning to screens that were opened while
                // logged in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
