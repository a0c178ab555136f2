/*
 * First step of a password change: the user asks for a verification code for a phone number, then
 * enters it to go on to ModifyPasswordSecondActivity. The send handler picks a random four-digit
 * code and asks the server to deliver it to the number. On a 200 reply it remembers both the code
 * and the number, and the next handler checks the typed code and the current number against those
 * two fields. A Timer blocks repeat sends for 30 seconds, and that timer is also cancelled on
 * success and in onDestroy.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class ModifyPasswordFirstActivity extends BaseActivity {
    /**
     * Intent extra key for the phone number that Start passes in and that is shown pre-filled.
     */
    private static final String MODIFY_PASSWORD_MOBILE = "MODIFY_PASSWORD_MOBILE";
    private EditText usernameEditText;
    private EditText codeEditText;
    private Button sendCodeButton;
    private Button nextButton;
    private Timer timer = null;
    /**
     * Cleared for 30 seconds after each send attempt whatever the server replies, because the
     * cooldown starts before the request goes out.
     */
    private boolean isAllowSendCode = true;
    /**
     * Stays empty until a send succeeds; the next handler rejects empty input, so an empty
     * verifyCode never matches.
     */
    private String verifyCode = "";
    private String mobile = "";

    public static void Start(Context context, String username) {
        Intent i = new Intent();
        i.setClass(context, ModifyPasswordFirstActivity.class);
        i.putExtra(MODIFY_PASSWORD_MOBILE, username);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password_first);
        initBackButton();
        initTitle("修改密码");
        String username = getIntent().getStringExtra(MODIFY_PASSWORD_MOBILE);

        usernameEditText = (EditText) findViewById(R.id.modify_password_mobile_edittext);
        usernameEditText.setText(username);
        codeEditText = (EditText) findViewById(R.id.modify_password_code_edittext);

        sendCodeButton = (Button) findViewById(R.id.modify_password_verify_code_send);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usernameEditText.getText().toString().trim().equals(""))
                    showMessage("请输入手机号");
                else if(!isAllowSendCode){
                    showMessage("操作太频繁，请稍后再点击发送");
                }
                else {
                    isAllowSendCode = false;
                    // isAllowSendCode is true here only after the old timer fired or was cancelled
                    // on success, so this cancel just discards a finished timer.
                    if (timer != null)
                        timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isAllowSendCode = true;
                        }
                    }, 30000);

                    showLoading(null);
                    // 四位验证码 1000~9999
                    final int code = new SecureRandom().nextInt(9000) + 1000;
                    final String number = usernameEditText.getText().toString().trim();
                    RetrofitClient.getInstance().create(UserService.class)
                            .sendCodeForUpdatePassword(number,
                                    String.valueOf(code)).enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            hideLoading();
                            if (response.code.equals("200")) {
                                showMessage("发送验证成功");
                                // The code and number change only on a 200 reply, so an earlier
                                // accepted code stays valid if a later send fails.
                                verifyCode = code + "";
                                mobile = number;
                            } else if (response.code.equals("403")) {
                                showMessage("你输入的不是一个有效的手机号");
                            } else if (response.code.equals("404")) {
                                showMessage("该用户不存在");
                            } else showMessage("未知错误");
                        }

                        @Override
                        protected void onFailure(String msg) {
                            hideLoading();
                            showMessage(msg);
                        }
                    });
                }
            }
        });

        nextButton = (Button) findViewById(R.id.modify_password_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputCode = codeEditText.getText().toString();

                // Empty input is rejected before the comparison, which covers the case where no
                // code has been sent yet.
                if (!inputCode.equals("") && inputCode.equals(verifyCode)) {
                    if (usernameEditText.getText().toString().equals("")) {
                        Toast.makeText(ModifyPasswordFirstActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
                    } else if (!usernameEditText.getText().toString().trim().equals(mobile)) {
                        // the code is only valid for the number it was sent to
                        showMessage("无效验证码");
                    } else {
                        // Lifts the cooldown so coming back to this screen allows an immediate new
                        // send.
                        isAllowSendCode = true;
                        if(timer!=null)
                        timer.cancel();
                        ModifyPasswordSecondActivity.StartActivity(ModifyPasswordFirstActivity.this,
                                mobile);
                    }
                } else {
                    showMessage(" 请输入正确的验证码");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the pending reset and ends the timer's background thread along with the
        // screen.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
