/*
 * Second step of the password change. It takes the new password twice, checks that both entries
 * are non-empty and equal, and sends it with the username passed from the first step. A reply code
 * of 200 or 201 counts as success and triggers logout. Logout clears the stored device binding and
 * preferences, broadcasts an unbind, and restarts at LoginActivity on a fresh task. Any other
 * code, or a transport failure, shows one generic error toast.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

public class ModifyPasswordSecondActivity extends BaseActivity {
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private Button submitButton;
    /**
     * Intent extra key carrying the phone number verified in the first step.
     */
    private static String USERNAME = "USERNAME";
    private String username;

    public static void StartActivity(Context from, String username) {
        Intent i = new Intent();
        i.putExtra(USERNAME, username);
        i.setClass(from, ModifyPasswordSecondActivity.class);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password_second);
        initBackButton();
        initTitle("修改密码");
        username = getIntent().getStringExtra(USERNAME);

        newPasswordEditText = (EditText) findViewById(R.id.modify_password_new_edittext);
        confirmPasswordEditText = (EditText) findViewById(R.id.modify_password_repeat_edittext);
        submitButton = (Button) findViewById(R.id.modify_password_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so leading or trailing spaces are neither compared nor
                // sent.
                String newPsw = newPasswordEditText.getText().toString().trim();
                String newPswConfirm = confirmPasswordEditText.getText().toString().trim();

                if (judgeInputLegality(newPsw, newPswConfirm)) {
                    RetrofitClient.getInstance().create(UserService.class)
                            .modifyPassword(username, newPsw)
                            .enqueue(new RequestListener<BaseResponse>() {
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                    // Any code other than 200 or 201 is routed to onFailure, whose
                                    // toast does not use the passed message, so server text is not
                                    // shown.
                                    if (!response.code.equals("200") && !response.code.equals("201")) {
                                        onFailure(response.message);
                                        return;
                                    }
                                    Toast.makeText(ModifyPasswordSecondActivity.this, "修改密码成功 请重新登录", Toast.LENGTH_SHORT).show();
                                    logout();
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    Toast.makeText(ModifyPasswordSecondActivity.this, "出现错误 修改密码失败", Toast.LENGTH_SHORT).show();
                                }
                            });

                }
            }
        });
    }


    private void logout() {
        //清除绑定信息
        SharedPrefsManager.setStringPreference(ModifyPasswordSecondActivity.this,
                "PREF_BLUETOOTH_MAC", "");
        Intent intent1 = new Intent("BLUETOOTH_UNBIND");
        LocalBroadcastManager.getInstance(ModifyPasswordSecondActivity.this).sendBroadcast(intent1);

        //清除登录信息
        SharedPrefsManager.clear(ModifyPasswordSecondActivity.this);

        Intent intent = new Intent(ModifyPasswordSecondActivity.this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, including both
        // password steps, so Back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Shows a message for the first rule that fails and returns false; "" fails the empty rule
     * whatever the other field holds, while "abc" and "abd" fail the match rule.
     */
    private boolean judgeInputLegality(String newPsw, String newPswConfirm) {
        boolean isLegal = false;

        if (newPsw.equals("") || newPswConfirm.equals("")) {
            showMessage("输入不能为空");
        } else {
            if (!newPsw.equals(newPswConfirm)) {
                showMessage("两次输入密码不一致");
            } else {
                isLegal = true;
            }
        }
        return isLegal;
    }
}
