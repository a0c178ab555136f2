/*
 * Runs the first step of password recovery: it asks the server to text a locally generated
 * four-digit code to the entered phone number, then checks the code the user types before opening
 * the second step. The send button is throttled by a flag that a Timer clears 30 seconds after
 * each send. The code and the number are stored only once the server answers 200. The submit
 * button needs both a matching code and an unchanged number.
 */
package com.solderio.egg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class ResetPasswordActivity extends BaseActivity {

	private Button submitButton;
	private Button sendCodeButton;
	private EditText resetUsername;
	private EditText resetVerifyCode;
	private String verifyCode = "";
	private String username;
	private Timer timer = null;
	private boolean isAllowSendCode = true;	//30s内能否再次发送验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initBackButton();
		initTitle("找回密码");

		resetUsername = (EditText) findViewById(R.id.reset_username);
		sendCodeButton = (Button) findViewById(R.id.reset_verify_code_send);
		resetVerifyCode = (EditText) findViewById(R.id.reset_verify_code);
		submitButton = (Button) findViewById(R.id.reset_submit);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String codeInput = resetVerifyCode.getText().toString();
				// An empty input is rejected on its own because verifyCode is itself empty until a
				// send succeeds, so nothing typed can match before then.
				if (codeInput.equals("") || !codeInput.equals(verifyCode)) {
					showMessage(" 请输入正确的验证码");
				} else {
					// Compares the trimmed field with the number saved on success, so editing the
					// field after sending makes an otherwise correct code fail here.
					if (resetUsername.getText().toString() != null
							&& resetUsername.getText().toString().trim()
									.equals(username)) {
						// Clearing the throttle and the pending timer lets a new send happen at
						// once if the user comes back to this screen.
						isAllowSendCode = true;
						if (timer != null)
							timer.cancel();
						ResetPasswordSecondActivity.Start(
								ResetPasswordActivity.this, username);
					} else {
						showMessage("无效验证码");
					}
				}
			}
		});

		sendCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String number = resetUsername.getText().toString().trim();
				if (number == null || number.equals(""))
					showMessage("请输入手机号");
				else {
					if (! isAllowSendCode) {
						showMessage("操作太频繁，请稍后再点击发送");
					} else {
						// The flag is cleared before the request and only the timer sets it back,
						// so a failed or rejected send still blocks another for 30 seconds.
						isAllowSendCode = false;
						if (timer != null)
							timer.cancel();
						// The previous Timer is cancelled before a new one is made so its
						// background thread does not linger.
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Runs on the Timer's own thread, not the UI thread.
								isAllowSendCode = true;
							}
						}, 30000);
						showLoading(null);
						// four-digit code between 1000 and 9999
						final int code = new SecureRandom().nextInt(9000)
								+ 1000;
						RetrofitClient.getInstance()
								.create(UserService.class)
								.sendCodeForUpdatePassword(
										number, String.valueOf(code))
								.enqueue(new RequestListener<BaseResponse>() {

									@Override
									protected void onSuccess(
											BaseResponse response) {
										hideLoading();
										if (response.code.equals("200")) {
											showMessage("发送验证成功");
											verifyCode = code + "";
											// the code is only valid for the number it was sent to
											username = number;
										} else if (response.code.equals("403")) {
											showMessage("您输入的不是一个有效的手机号");
										} else if (response.code.equals("404")) {
											showMessage("用户不存在");
										} else
											showMessage("未知错误");
									}

									@Override
									protected void onFailure(String msg) {
										hideLoading();
										showMessage(msg);
									}
								});
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the pending Timer so its task does not outlive the screen.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}
}
