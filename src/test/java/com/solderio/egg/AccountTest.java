/*
 * Walks the account flows through real screens under Robolectric: login, registration, password
 * reset and change, and logout. Each step types into fields, taps and idles the main looper so the
 * backend's reply is handled, then checks the latest toast, the stored preferences and the
 * started-activity queue. Backend tables are read and edited inside synchronized (backend) to
 * reach cases the screens cannot, such as an account with no child or a user deleted mid-flow.
 */
package com.solderio.egg;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.SleepGuardService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets the request it sends come back, so its toast or started screen
     * is there before the caller asserts.
     */
    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Builds a fresh LoginActivity for each attempt, so its fields start empty and earlier input
     * cannot carry over.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username_edittext, username);
        type(login, R.id.login_password_edittext, password);
        tap(login, R.id.login_submit);
        return login;
    }

    /**
     * Reads the code the backend issued for this exact number, under the same lock every other
     * backend access here takes.
     */
    private String code(String phone) {
        synchronized (backend) {
            return backend.codeFor(phone);
        }
    }

    @Test
    public void loginStoresTheUserAndOpensMainWithTheScanScreenOnFirstRun() {
        // signIn puts the account and child 100 on the backend; the preferences are then cleared
        // so this login runs as the phone's first.
        signIn();
        SharedPrefsManager.clear(app);
        LoginActivity login = login(USER, "secret");
        assertEquals("登录成功", toast());
        assertEquals(USER, SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
        // The phone held no child id after the clear, so this is the default child signIn created,
        // sent back with the login.
        assertEquals("100", SharedPrefsManager.getStringPreference(app, "PREF_DEFAULT_CHILD_ID"));
        // the scan screen on top of the home screen
        assertEquals(BluetoothManagerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Started screens pop newest first, so Main was started before the scan screen.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // A second login on this phone starts MainActivity alone; the empty queue after it shows
        // no scan screen follows.
        login = login(USER, "secret");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Spaces around the name never reach the stored username, which stays exactly USER.
        login(" " + USER + " ", "secret");
        assertEquals(USER, SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
    }

    @Test
    public void loginRefusals() {
        // Refusal order: a blank username, a blank password, an unknown account on the reset
        // backend, then a wrong password once signIn created it; a whitespace-only value counts as
        // blank.
        login(" ", "secret");
        assertEquals("用户名不能为空", toast());
        login(USER, " ");
        assertEquals("密码不能为空", toast());
        login(USER, "secret");
        assertEquals("用户名不存在", toast());
        signIn();
        login(USER, "wrong");
        assertEquals("密码错误", toast());
        // Emptying the children makes an otherwise valid login stop at adding a child.
        synchronized (backend) {
            backend.children.clear();
        }
        LoginActivity login = login(USER, "secret");
        assertEquals("请先添加孩子", toast());
        Intent add = shadowOf(login).getNextStartedActivity();
        assertEquals(AddChildActivity.class.getName(), add.getComponent().getClassName());
        // The child-adding screen is told, as the string "1", to make the new child the default,
        // and that it came from login.
        assertEquals("1", add.getStringExtra("isDefault"));
        assertTrue(add.getBooleanExtra("fromLogin", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerWithTheCodeSentThenLogIn() {
        String phone = "13900000001";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        // The agreement screen opens from the register screen, with its body taken from the
        // agreement_text string resource.
        tap(register, R.id.register_agreement_detail);
        AgreementActivity agreement = next(register, AgreementActivity.class);
        assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.header_title)).getText().toString());
        assertEquals(agreement.getString(R.string.agreement_text), ((TextView) agreement.findViewById(R.id.agreement_text)).getText().toString());

        type(register, R.id.register_username, phone);
        tap(register, R.id.register_verify_code_send);
        assertEquals("发送验证成功", toast());
        // The code the backend issued for this number, typed as a user would.
        type(register, R.id.register_verify_code, code(phone));
        type(register, R.id.register_password_edittext, "pw1");
        register.findViewById(R.id.register_agreement).performClick();
        tap(register, R.id.register_submit);
        assertEquals("注册成功", toast());
        next(register, LoginActivity.class);
        login(phone, "pw1");
        // A new account has no child yet, so its first login ends at the add-child prompt.
        assertEquals("请先添加孩子", toast());
    }

    @Test
    public void registerChecks() {
        // signIn makes USER a registered number, so a code request for it is refused.
        signIn();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        tap(register, R.id.register_verify_code_send);
        assertEquals("请输入手机号", toast());
        type(register, R.id.register_username, USER);
        tap(register, R.id.register_verify_code_send);
        assertEquals("该手机号已注册", toast());

        String phone = "13900000002";
        type(register, R.id.register_username, phone);
        // This send issues a code for the number, so the refusals that follow come from the submit
        // checks: agreement first, then password, then code.
        tap(register, R.id.register_verify_code_send);
        tap(register, R.id.register_submit);
        // The expected texts keep their leading space, since toast() returns the exact string.
        assertEquals(" 请同意用户协议", toast());
        register.findViewById(R.id.register_agreement).performClick();
        tap(register, R.id.register_submit);
        assertEquals("请输入密码", toast());
        type(register, R.id.register_password_edittext, "pw1");
        type(register, R.id.register_verify_code, "0000");
        tap(register, R.id.register_submit);
        assertEquals(" 请输入正确的验证码", toast());
        // the code holds only for the number it was sent to
        type(register, R.id.register_verify_code, code(phone));
        // Keeping the code and changing only the number makes the backend reject the pair.
        type(register, R.id.register_username, "13900000003");
        tap(register, R.id.register_submit);
        assertEquals("无效验证码", toast());
        // None of the refused submits created an account for the number that was sent a code.
        synchronized (backend) {
            assertFalse(backend.users.containsKey(phone));
        }
    }

    @Test
    public void resetAForgottenPassword() {
        signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_reset);
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        type(reset, R.id.reset_username, USER);
        tap(reset, R.id.reset_verify_code_send);
        assertEquals("发送验证成功", toast());
        String code = code(USER);
        // A second send right after the first is refused as too frequent, and the code already
        // issued stays in force.
        tap(reset, R.id.reset_verify_code_send);
        assertEquals("操作太频繁，请稍后再点击发送", toast());
        assertEquals(code, code(USER));
        type(reset, R.id.reset_verify_code, code);
        // a send refused for another number leaves the code bound to the first
        type(reset, R.id.reset_username, "13900000009");
        tap(reset, R.id.reset_verify_code_send);
        tap(reset, R.id.reset_submit);
        assertEquals("无效验证码", toast());
        // With USER back in the field the same code is accepted and the second step opens.
        type(reset, R.id.reset_username, USER);
        tap(reset, R.id.reset_submit);

        ResetPasswordSecondActivity second = next(reset, ResetPasswordSecondActivity.class);
        type(second, R.id.reset_second_password, "new1");
        type(second, R.id.reset_second_password_repeat_code, "new2");
        tap(second, R.id.reset_second_submit);
        assertEquals("两次输入密码不一致", toast());
        type(second, R.id.reset_second_password_repeat_code, "new1");
        tap(second, R.id.reset_second_submit);
        assertEquals("修改密码成功，请重新登录", toast());
        Intent again = shadowOf(second).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        // The whole flag set is compared: login starts as a new task that clears the back stack,
        // and any extra flag would fail this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());

        // The old password now fails and the new one logs in, so the change reached the backend.
        login(USER, "secret");
        assertEquals("密码错误", toast());
        login(USER, "new1");
        assertEquals("登录成功", toast());
    }

    /**
     * Reaches account management the way a user does, from the settings screen.
     */
    private AccountManageActivity account() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(setting, R.id.setting_account);
        return next(setting, AccountManageActivity.class);
    }

    @Test
    public void logOutAsksWhileSleepGuardRunsThenClearsTheAccount() {
        signIn();
        // With the sleep guard on, logout asks for confirmation first.
        SharedPrefsManager.setBooleanPreference(app, "PREF_SLEEP_GUARD", true);
        AccountManageActivity account = account();
        assertEquals(USER, ((TextView) account.findViewById(R.id.account_manage_username)).getText().toString());
        tap(account, R.id.account_manage_logout);
        // The tap only shows the dialog; the user stays logged in until it is confirmed.
        assertEquals(USER, SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
        // The confirmation is a DialogFragment found by its tag; its positive button confirms.
        DialogFragment dialog = (DialogFragment) account.getFragmentManager().findFragmentByTag("DIALOG_LOGOUT");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service record; other services may be stopped too, so the check is
        // contains rather than an exact list.
        for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(service.getComponent().getClassName());
        }
        assertTrue(stopped.contains(SleepGuardService.class.getName()));
        Intent login = shadowOf(account).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void changeThePasswordFromTheAccountScreen() {
        signIn();
        AccountManageActivity account = account();
        tap(account, R.id.account_manage_modify_password);
        ModifyPasswordFirstActivity first = next(account, ModifyPasswordFirstActivity.class);
        // The mobile field arrives filled with the logged-in username.
        assertEquals(USER, ((EditText) first.findViewById(R.id.modify_password_mobile_edittext)).getText().toString());
        tap(first, R.id.modify_password_verify_code_send);
        assertEquals("发送验证成功", toast());
        tap(first, R.id.modify_password_next);
        assertEquals(" 请输入正确的验证码", toast());
        type(first, R.id.modify_password_code_edittext, code(USER));
        // The issued code belongs to USER, so pairing it with another number is invalid.
        type(first, R.id.modify_password_mobile_edittext, "13900000009");
        tap(first, R.id.modify_password_next);
        assertEquals("无效验证码", toast());
        type(first, R.id.modify_password_mobile_edittext, USER);
        tap(first, R.id.modify_password_next);

        ModifyPasswordSecondActivity second = next(first, ModifyPasswordSecondActivity.class);
        type(second, R.id.modify_password_new_edittext, "new1");
        type(second, R.id.modify_password_repeat_edittext, "new1");
        // Deleting the user on the backend makes the submit fail.
        synchronized (backend) {
            backend.users.remove(USER);
        }
        tap(second, R.id.modify_password_submit);
        assertEquals("出现错误 修改密码失败", toast());
        assertEquals(USER, SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
        synchronized (backend) {
            // Restoring the user with its old password lets the same submit succeed.
            backend.users.put(USER, "secret");
        }
        tap(second, R.id.modify_password_submit);
        assertEquals("修改密码成功 请重新登录", toast());
        // A successful change logs the user out and opens login.
        assertNull(SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
        next(second, LoginActivity.class);
        synchronized (backend) {
            assertEquals("new1", backend.users.get(USER));
        }
    }

    @Test
    public void thirdPasswordScreenSendsBackToLogin() {
        signIn();
        ModifyPasswordThirdActivity third = Robolectric.buildActivity(ModifyPasswordThirdActivity.class).setup().get();
        // The relogin button logs out and opens the login screen.
        tap(third, R.id.modify_password_relogin);
        assertNull(SharedPrefsManager.getStringPreference(app, "PREF_USERNAME"));
        next(third, LoginActivity.class);
    }
}
