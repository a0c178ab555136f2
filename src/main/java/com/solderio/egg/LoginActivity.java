/*
 * Login screen that checks the entered username and password, sends them through the
 * Retrofit-built UserService, and acts on the string code in the reply. On "200" it stores the
 * username, and the response's message as the default child ID, in shared preferences. It then
 * opens the main screen, plus the Bluetooth search screen on first run, and finishes itself. On
 * "203" it stores the username and sends the user to AddChildActivity to add a child first. The
 * register and reset-password buttons only launch their own screens.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.UIUtils;

public class LoginActivity extends BaseActivity {

    /**
     * View references are looked up once in onCreate and read later by the click listeners.
     */
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button registerButton;
    private Button resetPasswordButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initBackButton();
        initTitle("登录");

        usernameEditText = (EditText) findViewById(R.id.login_username_edittext);
        passwordEditText = (EditText) findViewById(R.id.login_password_edittext);
        loginButton = (Button) findViewById(R.id.login_submit);
        registerButton = (Button) findViewById(R.id.login_register);
        resetPasswordButton = (Button) findViewById(R.id.login_reset);

        //设置状态栏透明
        UIUtils.setStatusBarTranslucent(this);

        // 点击提交
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取用户名和密码
                String username = usernameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();

                if (username == null || username.equals("")) {
                    showMessage("用户名不能为空");
                } else if (password == null || password.equals("")) {
                    showMessage("密码不能为空");
                } else {
                    // The loading indicator shown here is hidden at the start of both callbacks,
                    // so it is dismissed whatever the server answers.
                    showLoading(null);
                    RetrofitClient.getInstance()
                            .create(UserService.class)
                            .login(username, password)
                            .enqueue(new RequestListener<BaseResponse>() {
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                    hideLoading();
                                    // Codes are compared as strings; any code other than 200, 403,
                                    // 404 and 203 leaves the screen as it is with no message.
                                    if (response.code.equals("200")) {
                                        showMessage("登录成功");

                                        // 记住用户名
                                        SharedPrefsManager.setStringPreference(LoginActivity.this, 
                                                                                "PREF_USERNAME", 
                                                                                username);
                                        // 记住当前孩子的ID
                                        SharedPrefsManager.setStringPreference(LoginActivity.this,
                                                                                "PREF_DEFAULT_CHILD_ID",
                                                                                response.message);

                                        // 如果是第一次进入软件
                                        boolean isFirstRun = SharedPrefsManager.getBooleanPreference(LoginActivity.this, 
                                                                                                    "PREF_FIRST_START", 
                                                                                                    true);
                                        // The preference defaults to true, so an install that has
                                        // never stored it counts as a first run.
                                        if (isFirstRun) {
                                            // 进入主页面
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                            // 进入蓝牙搜索界面
                                            Intent intent = new Intent(LoginActivity.this, BluetoothManagerActivity.class);
                                            // Started after MainActivity, so the Bluetooth search
                                            // screen sits above it and going back lands on the
                                            // main screen.
                                            startActivity(intent);
                                            // 关闭登录页面
                                            LoginActivity.this.finish();
                                        } else {
                                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            LoginActivity.this.finish();
                                        }

                                        // Cleared only after routing, so this login still takes
                                        // the first-run branch and every later login takes the
                                        // else branch.
                                        SharedPrefsManager.setBooleanPreference(LoginActivity.this,
                                                "PREF_FIRST_START",
                                                false);
                                    } else if (response.code.equals("403")) {
                                        showMessage("密码错误");
                                    } else if (response.code.equals("404")) {
                                        showMessage("用户名不存在");
                                    } else if (response.code.equals("203")) {
                                        // The username is saved even though login did not
                                        // complete, so the add-child flow can find the account.
                                        SharedPrefsManager.setStringPreference(
                                                LoginActivity.this,
                                                "PREF_USERNAME",
                                                username);
                                        showMessage("请先添加孩子");
                                        // The login screen is not finished here, so returning from
                                        // AddChildActivity shows it again; isDefault is passed as
                                        // the string "1", fromLogin as a boolean.
                                        Intent intent = new Intent(LoginActivity.this, AddChildActivity.class);
                                        intent.putExtra("isDefault", "1");
                                        intent.putExtra("fromLogin", true);
                                        intent.putExtra("username", usernameEditText.getText().toString().trim());
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    // The failure text is shown to the user and also logged.
                                    hideLoading();
                                    showMessage(msg);
                                    Log.d("LoginActivity", "login failed ! msg = " + msg);
                                }
                            });
                }
            }
        });

        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        resetPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }
}
