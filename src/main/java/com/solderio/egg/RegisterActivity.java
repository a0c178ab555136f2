/*
 * Registers a phone number and password after a code check. The send button draws a random
 * four-digit code and passes it, with the entered number, to the send-code endpoint. Only a "200"
 * reply stores that code and number in fields. Submit then requires, in order, the agreement box
 * ticked, a non-blank password, input equal to the stored code, and the username field equal to
 * the number the code went to. Only then does it call the register endpoint, whose success opens
 * the login screen.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

import java.security.SecureRandom;

public class RegisterActivity extends BaseActivity {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText codeEditText;
    private CheckBox agreementCheckBox;
    private Button codeSendButton;
    private Button submitButton;
    private Button agreementButton;
    private TextView returnToLogin;
    private String verifyCode = "";
    /**
     * Number that the currently stored code was sent to; replaced together with verifyCode on each
     * successful send.
     */
    private String username = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initBackButton();
        initTitle("注册");
        usernameEditText = (EditText) findViewById(R.id.register_username);
        passwordEditText = (EditText) findViewById(R.id.register_password_edittext);
        codeEditText = (EditText) findViewById(R.id.register_verify_code);
        codeSendButton = (Button) findViewById(R.id.register_verify_code_send);
        agreementCheckBox = (CheckBox) findViewById(R.id.register_agreement);
        submitButton = (Button) findViewById(R.id.register_submit);
        agreementButton = (Button) findViewById(R.id.register_agreement_detail);
        returnToLogin = (TextView) findViewById(R.id.return_to_login);

        returnToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen only; no login activity is started here.
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each check shows one message and returns, so only the first failing condition is
                // reported.
                if (!agreementCheckBox.isChecked()) {
                    showMessage(" 请同意用户协议");
                    return;
                }
                // Trimmed, so a password made only of spaces counts as empty.
                String password = passwordEditText.getText().toString().trim();
                if (password == null || password.equals("")) {
                    showMessage("请输入密码");
                    return;
                }
                // Not trimmed, so spaces around the typed code make it differ from the stored
                // digits.
                String verifyCodeInputed = codeEditText.getText().toString();
                if (verifyCodeInputed.equals("") || !verifyCodeInputed.equals(verifyCode)) {
                    showMessage(" 请输入正确的验证码");
                    return;
                }
                // the code is only valid for the number it was sent to
                if (usernameEditText.getText().toString()==null || !usernameEditText.getText().toString().trim().equals(username)) {
                    showMessage("无效验证码");
                    return;
                }
                // The loading indicator stays up until one of the two callbacks hides it.
                showLoading(null);
                // Sends the stored number rather than the field text; the check above has made
                // them equal after trimming.
                RetrofitClient.getInstance().create(UserService.class).register(username, password).enqueue(new RequestListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        hideLoading();
                        showMessage("注册成功");
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        // Login is started on top of this screen, which is not finished.
                        startActivity(intent);
                    }

                    @Override
                    protected void onFailure(String msg) {
                        hideLoading();
                        showMessage(msg);
                    }
                });
            }
        });

        codeSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed the same way as the comparison made at submit, so the stored number
                // matches what submit reads.
                final String number = usernameEditText.getText().toString().trim();
                if (number.equals("")) {
                    showMessage("请输入手机号");
                    return;
                }
                showLoading(null);
                // four-digit code, 1000..9999
                final int code = 1000 + new SecureRandom().nextInt(9000);
                RetrofitClient.getInstance().create(UserService.class).sendCodeForRegister(number, String.valueOf(code)).enqueue(new RequestListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        hideLoading();
                        // Replies other than "200", "400" and "403" only hide the loading
                        // indicator. A failed resend leaves any earlier code and number in place.
                        if (response.code.equals("200")) {
                            showMessage("发送验证成功");
                            // A later successful send overwrites both fields, so only the newest
                            // code is accepted.
                            verifyCode = "" + code;
                            username = number;
                            return;
                        }
                        if (response.code.equals("400")) {
                            showMessage("该手机号已注册");
                            return;
                        }
                        if (response.code.equals("403")) {
                            showMessage("您输入的不是一个有效的手机号");
                            return;
                        }

                    }

                    @Override
                    protected void onFailure(String msg) {
                        hideLoading();
                        showMessage(msg);
                    }
                });
            }
        });


        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgreementActivity.Start(RegisterActivity.this);
            }
        });

    }
}
