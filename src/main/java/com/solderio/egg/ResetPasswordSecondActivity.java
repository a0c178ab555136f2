/*
 * Second step of password recovery: takes the phone number passed from the first step, asks for
 * the new password twice and sends it with that number to the server. On an accepted answer it
 * closes itself and starts the login screen as a fresh task, so the recovery screens are no longer
 * on the back stack.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;

public class ResetPasswordSecondActivity extends BaseActivity {

	private static final String RESET_PASSWORD_MOBILE = "RESET_PASSWORD_MOBILE";
	
	private Button submitButton;
	private EditText passwordEditText;
	private EditText passwordEditTextRepeat;

	/**
	 * Static entry point used by the first step; the number travels as an intent extra under
	 * RESET_PASSWORD_MOBILE and is read back in onCreate.
	 */
	public static void Start(Context context,String mobile){
		Intent intent = new Intent();
		intent.setClass(context, ResetPasswordSecondActivity.class);
		intent.putExtra(RESET_PASSWORD_MOBILE, mobile);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_second);
		initBackButton();
		initTitle("找回密码");

		// Null if the screen was opened without Start, and passed to the request as it is.
		String mobile = getIntent().getStringExtra(RESET_PASSWORD_MOBILE);
		
		passwordEditText = (EditText) findViewById(R.id.reset_second_password);
		passwordEditTextRepeat = (EditText) findViewById(R.id.reset_second_password_repeat_code);
		submitButton = (Button) findViewById(R.id.reset_second_submit);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both entries are trimmed, so leading or trailing spaces are neither compared nor
				// sent.
				String newPsw = passwordEditText.getText().toString().trim();
				String newPswConfirm = passwordEditTextRepeat.getText().toString().trim();
				if (judgeInputLegality(newPsw, newPswConfirm)) {
					RetrofitClient.getInstance().create(UserService.class).modifyPassword(mobile, newPsw)
							.enqueue(new RequestListener<BaseResponse>() {

								@Override
								protected void onSuccess(BaseResponse response) {
									hideLoading();
									// Both 200 and 201 count as success.
									if (response.code.equals("201") || response.code.equals("200")) {
										showMessage("修改密码成功，请重新登录");
										finish();
										Intent intent = new Intent(ResetPasswordSecondActivity.this,
												LoginActivity.class);
										// CLEAR_TASK together with NEW_TASK removes every activity
										// in the task before login opens, so back cannot return to
										// the recovery steps.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
									} else {
										showMessage("修改失败");
									}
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
	}

	/**
	 * Returns true only when both strings are non-empty and equal, showing one message for the
	 * first rule broken; an empty entry reports emptiness rather than a mismatch.
	 */
	private boolean judgeInputLegality(String psw, String pswConfirm) {
		boolean isLegal = false;
		if (psw.equals("") || pswConfirm.equals("")) {
			showMessage("输入不能为空");
		} else if (!psw.equals(pswConfirm)) {
			showMessage("两次输入密码不一致");
		} else
			isLegal = true;
		return isLegal;
	}
}
