/*
 * Screen for sleep guarding: the user picks either or both of two monitoring options and starts or
 * stops a background guard service with a slide bar. Three boolean preferences carry the state
 * between the click handlers, the slide listener, the touch filter and onStart:
 * PREF_SLEEP_GUARD_DENGBEI, PREF_SLEEP_GUARD_FANSHEN and PREF_SLEEP_GUARD. An option toggle sends
 * a one-byte device command through CommonUtil.sendSignal only while guarding is stored as on.
 * Sliding to the end calls onUnlock, which starts the service; sliding back calls onLock, which
 * stops it and clears all three flags. A touch filter on the seek bar decides on every event
 * whether the thumb may move.
 */
package com.solderio.egg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.SleepGuardService;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.UIUtils;
import com.solderio.egg.view.SlideToUnlock;

public class SleepGuardActivity extends BaseActivity {
    /**
     * Its seekbar progress and side labels are set directly: progress 10 with the right-hand hint
     * is the stopped position, and progress 90 with the left-hand hint is the running one.
     */
    private SlideToUnlock unlockBar;

    /**
     * Recomputed at the start of every seek-bar touch before it is read, so no value carries over
     * from one event to the next.
     */
    private boolean canSlide = false;

    private ImageView fanshenView;
    private ImageView dengbeiView;
    private ImageView batteryView;

    /**
     * Compares the event data, as text, with two action strings and passes the battery view to
     * showPower with true or false; any other action leaves the icon unchanged.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        String action = event.getData().toString();
        if (action.equals("UART.ACTION_GATT_CONNECTED"))
            showPower(batteryView, true);
        else if (action.equals("UART.ACTION_GATT_DISCONNECTED"))
            showPower(batteryView, false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_guard);

        dengbeiView = (ImageView) this.findViewById(R.id.dengbei_image);
        dengbeiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both flags are read fresh on every click, so the toggle follows the stored
                // preference, not the image currently shown.
                boolean isSet = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", false);
                boolean isGuarding = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD", false);
                // The option is on, so turn it off; the device command goes out only while
                // guarding, but the image and preference change in either case.
                if (isSet)
                {
                    // 发送取消蹬被监控的命令
                    if (isGuarding)
                    {
                        byte dengbeiOff[] = {12};
                        CommonUtil.sendSignal(SleepGuardActivity.this, dengbeiOff);
                    }
                    dengbeiView.setImageResource(R.drawable.dengbei);
                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", false);
                    boolean isFanshenSet = SharedPrefsManager.getBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", false);
                    // With neither option left on there is nothing to guard, so the service is
                    // stopped and the bar goes back to its start position and hint.
                    if (!isFanshenSet)
                    {
                        Intent intent = new Intent(SleepGuardActivity.this, SleepGuardService.class);
                        stopService(intent);
                        unlockBar.seekbar.setProgress(10);
                        unlockBar.setLeftViewText("");
                        unlockBar.setRightViewText("右滑开始测量");
                    }
                }
                else
                {
                    // Turning the option on sends the command only if guarding is already running;
                    // otherwise only the preference is stored, and the touch filter then lets the
                    // bar be slid.
                    if (isGuarding)
                    {
                        byte dengbeiOn[] = {9};
                        CommonUtil.sendSignal(SleepGuardActivity.this, dengbeiOn);
                    }
                    dengbeiView.setImageResource(R.drawable.dengbei_click);
                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", true);
                }
            }
        });

        fanshenView = (ImageView) this.findViewById(R.id.fanshen_image);
        fanshenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the other toggle with its own key and command bytes; each handler checks
                // the other option's key, so the service stops only once both are off.
                boolean isSet = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", false);
                boolean isGuarding = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD", false);
                if (isSet)
                {
                    // 关闭翻身功能
                    if (isGuarding)
                    {
                        byte fanshenOff[] = {13};
                        CommonUtil.sendSignal(SleepGuardActivity.this, fanshenOff);
                    }
                    fanshenView.setImageResource(R.drawable.fanshen);
                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", false);
                    boolean isDengbeiSet = SharedPrefsManager.getBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", false);
                    if (!isDengbeiSet)
                    {
                        Intent intent = new Intent(SleepGuardActivity.this, SleepGuardService.class);
                        stopService(intent);
                        unlockBar.seekbar.setProgress(10);
                        unlockBar.setLeftViewText("");
                        unlockBar.setRightViewText("右滑开始测量");
                    }
                }
                else
                {
                    // 开启翻身功能
                    if (isGuarding)
                    {
                        byte fanshenOn[] = {10};
                        CommonUtil.sendSignal(SleepGuardActivity.this, fanshenOn);
                    }
                    fanshenView.setImageResource(R.drawable.fanshen_click);
                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", true);
                }
            }
        });
        // The disconnected icon is set first, then showPower is given this view and the
        // application's current connection flag.
        batteryView = (ImageView) this.findViewById(R.id.sleep_battery);
        batteryView.setBackgroundResource(R.drawable.icon_bluetooth_break);
        unlockBar = (SlideToUnlock) findViewById(R.id.sleepguard_lock);

        UIUtils.setStatusBarColor(this, R.color.app_pink);
        boolean connect = ((BabyApplication)getApplication()).isConnect();
        showPower(batteryView, connect);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(SleepGuardActivity.this, "睡眠守护", R.drawable.sleep,
                        "该功能可以连续监测宝宝的睡眠状态，当睡姿不佳或者踢被时触发报警。\n" +
                                "- 将宝蛋儿主体与磁扣配合，夹住衣物，吸附在胸前或者腹部，磁扣在衣物外侧，为宝宝盖上被子；\n" +
                                "- 在APP睡眠守护页面，选择需要守护的功能，滑动滑块开启守护，当出现下列情况时将触发报警：" +
                                "1. 宝宝睡姿不佳" +
                                "2. 被子被踢开且被窝温度与环境温度相差较大。\n");
            }
        };
        this.findViewById(R.id.sleep_right_button).setOnClickListener(onClickListener);

        // If the stored flag says guarding is on, the service is started again and the bar is
        // placed at its running end, so reopening the screen shows the saved state.
        boolean openSleepGuard = SharedPrefsManager.getBooleanPreference(
                this, "PREF_SLEEP_GUARD", false);
        if (openSleepGuard)
        {
            Intent intent = new Intent(this, SleepGuardService.class);
            this.startService(intent);
            unlockBar.seekbar.setProgress(90);
            unlockBar.setLeftViewText("左滑结束测量");
            unlockBar.setRightViewText("");
        }
        else
        {
            unlockBar.seekbar.setProgress(10);
            unlockBar.setLeftViewText("");
            unlockBar.setRightViewText("右滑开始测量");
        }
        unlockBar.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {
                unlockBar.setLeftViewText("滑动结束测量");
                unlockBar.setRightViewText("");

                // Defaults to true, so the notice appears on every start until the box is ticked;
                // the checkbox handler stores the negation of its checked state.
                boolean isShowAlert = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this,
                        "PREF_NO_MORE_SHOW_SLEEP", true);
                Log.d("SleepGuardActivity", "isShowAlert = " + isShowAlert);

                if (isShowAlert)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(SleepGuardActivity.this)
                            .setTitle("重要提示")
                            .setMessage("为确保连续测温的稳定进行，请将宝蛋儿APP加入手机后台白名单，并确保手机处于连续充电状态。")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setView(R.layout.no_more_show)
                            .create();

                    alertDialog.show();
                    // The checkbox is looked up in the dialog's window after show(); if it is not
                    // found, only a log line is written and the dialog still works, without the
                    // preference update.
                    CheckBox checkBox = (CheckBox) alertDialog.getWindow().findViewById(R.id.no_more_show);
                    if (checkBox != null)
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                                Log.d("SleepGuardActivity", "onCheckedChanged isCheck = " + isCheck);
                                SharedPrefsManager.setBooleanPreference(
                                        SleepGuardActivity.this,
                                        "PREF_NO_MORE_SHOW_SLEEP", !isCheck);
                            }
                        });
                    else
                        Log.d("SleepGuardActivity", "findviewbyid null");
                }

                // Runs whether or not the notice was shown.
                Intent intent = new Intent(SleepGuardActivity.this, SleepGuardService.class);
                startService(intent);
            }

            @Override
            public void onLock() {
                unlockBar.setLeftViewText("");
                unlockBar.setRightViewText("滑动开始测量");
                // Everything below runs only if the service is found running; sliding back while
                // it is stopped changes only the labels.
                if (isSleepGuardServiceRunning())
                {
                    Intent intent = new Intent(SleepGuardActivity.this, SleepGuardService.class);
                    SleepGuardActivity.this.stopService(intent);
                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD", false);

                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", false);
                    SharedPrefsManager.setBooleanPreference(
                            SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", false);
                    fanshenView.setImageResource(R.drawable.fanshen);
                    dengbeiView.setImageResource(R.drawable.dengbei);

                    // A single command byte is sent after the flags are cleared, in place of the
                    // two per-option off commands.
                    byte turnOffAll[] = {14};
                    CommonUtil.sendSignal(SleepGuardActivity.this, turnOffAll);
                }
            }
        });
        unlockBar.seekbar.setThumb(getResources().getDrawable(R.drawable.slide_button));
        unlockBar.seekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every input is read on each touch event, so a change in connection or options
                // takes effect on the next touch.
                boolean connect = ((BabyApplication)getApplicationContext()).isConnect();
                boolean continueOpen = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD", false);
                boolean isFanshenSet = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", false);
                boolean isDengbeiSet = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", false);
                // Example: connected with only the FANSHEN flag on gives canSlide true; connected
                // with neither gives false; disconnected, it follows PREF_SLEEP_GUARD alone, so a
                // running guard can still be slid back while the link is down.
                if (connect)
                {
                    if (isFanshenSet || isDengbeiSet)
                    {
                        canSlide = true;
                    }
                    else
                        canSlide = false;
                }
                else
                {
                    if (continueOpen)
                        canSlide = true;
                    else
                        canSlide = false;
                }

                // Blocking the press keeps the thumb still, and the toasts appear on release.
                if (!canSlide && event.getAction() == MotionEvent.ACTION_DOWN)
                    return true;
                else if (!canSlide && !connect && event.getAction() == MotionEvent.ACTION_UP)
                {
                    Toast.makeText(SleepGuardActivity.this, "蓝牙设备未连接", Toast.LENGTH_SHORT).show();
                    return true;
                }
                else if (!isFanshenSet && !isDengbeiSet && event.getAction() == MotionEvent.ACTION_UP)
                {
                    Toast.makeText(SleepGuardActivity.this, "未选中监控功能", Toast.LENGTH_SHORT).show();
                    return true;
                }
                else if (!canSlide && event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
                // Returning false leaves the event to the seek bar, so the thumb moves and the
                // unlock listener can fire.
                return false;
            }
        });
    }
    /**
     * Walks every running service, with Integer.MAX_VALUE as the limit, and matches the service's
     * fully qualified class name, written as a literal that has to change if the class is moved or
     * renamed.
     */
    private boolean isSleepGuardServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if ("com.solderio.egg.service.SleepGuardService".equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Only the selected images are applied here; an option that is off keeps whatever image
        // the view already shows.
        boolean isFanshenSet = SharedPrefsManager.getBooleanPreference(
                SleepGuardActivity.this, "PREF_SLEEP_GUARD_FANSHEN", false);
        boolean isDengbeiSet = SharedPrefsManager.getBooleanPreference(
                SleepGuardActivity.this, "PREF_SLEEP_GUARD_DENGBEI", false);
        if (isFanshenSet)
            fanshenView.setImageResource(R.drawable.fanshen_click);
        if (isDengbeiSet)
            dengbeiView.setImageResource(R.drawable.dengbei_click);
    }
    @Override
    protected void onPause() {
        AVAnalytics.onPause(this);
        super.onPause();
    }
}
