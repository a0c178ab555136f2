/*
 * Home screen that starts BluetoothService, sizes and places five feature buttons by screen width,
 * and hosts a sliding menu. The battery or broken-Bluetooth icon follows the connection state,
 * read from BabyApplication in onResume and updated by BluetoothStateChangeEvent. onResume and
 * ChildChangeEvent both reload the children from the server and copy the default child's ID and
 * name into preferences and the header. A new intent with "connected" set, while the application
 * reports a connection, triggers a delayed firmware-version check against the server. onCreate
 * also saves a record through the AVOS cloud SDK and, if already connected, sends a one-byte
 * signal to the device.
 */
package com.solderio.egg;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.request.UpdateService;
import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.Child;
import com.solderio.egg.service.BluetoothService;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.UIUtils;
import com.solderio.egg.view.SlidingMenu;

public class MainActivity extends BaseActivity {
    private ImageView battery;
    private SlidingMenu slidingMenu;    // 侧滑控件

    /**
     * Only the two GATT connected and disconnected strings change the icon; any other event data
     * leaves it untouched.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        // 蓝牙状态发生了改变
        String eventData = event.getData().toString();

        // 如果蓝牙已连接，则显示电池
        if (eventData.equals("UART.ACTION_GATT_CONNECTED")) {
            showPower(battery, true);
        } else if (eventData.equals("UART.ACTION_GATT_DISCONNECTED")) {
            showPower(battery, false);
            // After hiding the power display, the broken-Bluetooth image replaces the battery
            // background.
            battery.setBackgroundResource(R.drawable.icon_bluetooth_break);
        }
    }

    /**
     * The new child data is fetched from the server, not taken from the event.
     */
    public void onEvent(EventConst.ChildChangeEvent event) {
        refreshChildInfo();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Calling startService for an already running service reuses that instance, so recreating
        // this screen does not start a second one.
        startService(new Intent(this, BluetoothService.class));

        battery = (ImageView)findViewById(R.id.main_activity_battery);
        slidingMenu = (SlidingMenu)findViewById(R.id.main_sliding_menu);
        // 初始化侧滑菜单
        initMenu();
        
        // 设置状态栏颜色
        UIUtils.setStatusBarColor(this, R.color.app_pink);

        // Both callbacks set the same pink colour, so opening or closing the menu never changes
        // the status bar.
        slidingMenu.setOnCloseOpenListener(new SlidingMenu.SlidingCloseOpenListener() {
            @Override
            public void onMenuClose() {
                UIUtils.setStatusBarColor(MainActivity.this, R.color.app_pink);
            }

            @Override
            public void onMenuOpen() {
                UIUtils.setStatusBarColor(MainActivity.this, R.color.app_pink);
            }
        });

        // 获取屏幕大小
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // Width in pixels; on a 1080-pixel-wide display the values below become 540, 648 and 720.
        int screenWidth = size.x;
        Log.i("MainActivity", "screen width = " + screenWidth);

        // 设置下方图片的高度是屏幕宽度的1/4
        ImageView bottom = (ImageView)findViewById(R.id.main_bottom);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        // Integer division: a 1080-pixel-wide screen gives the bottom image a height of 270.
        params.height = screenWidth / 4;
        bottom.setLayoutParams(params);
        
        // 睡眠守护按钮
        ImageView sleepGuardBtn = (ImageView)findViewById(R.id.sleepGuardLayout);
        sleepGuardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SleepGuardActivity.class);
                startActivity(intent);
            }
        });
        // Only the left value is non-zero, so initButtonWithMargin applies it as a start margin of
        // screenWidth / 2.
        initButtonWithMargin(sleepGuardBtn, screenWidth / 2, 0, 0, 0);

        // 连续测温按钮
        ImageView continuousMeasureBtn = (ImageView)findViewById(R.id.successionThermometryLayout);
        continuousMeasureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ChestContinuousMeasureActivity.class);
                startActivity(intent);
            }
        });
        initButtonWithMargin(continuousMeasureBtn, screenWidth / 2, 0, 0, 0);

        // 精准测温按钮
        ImageView accurateMeasureBtn = (ImageView)findViewById(R.id.accurateThermometryLayout);
        accurateMeasureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ForeheadAccurateMeasureActivity.class);
                startActivity(intent);
            }
        });
        // Multiplying before dividing keeps integer precision, so 1080 * 3 / 5 = 648; the 10 dp
        // top and bottom values force the setMargins path instead of a start margin.
        initButtonWithMargin(accurateMeasureBtn,
                screenWidth * 3 / 5, CommonUtil.dip2px(this, 10), 0, CommonUtil.dip2px(this, 10));

        // 极速测温按钮
        ImageView fastMeasureBtn = (ImageView)findViewById(R.id.quicknessThermometryLayout);
        fastMeasureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ForeheadFastMeasureActivity.class);
                startActivity(intent);
            }
        });
        // 1080 * 2 / 3 = 720 start margin for this button.
        initButtonWithMargin(fastMeasureBtn, screenWidth * 2 / 3, 0, 0, 0);

        // 远程监控按钮
        ImageView remoteMonitorBtn = (ImageView)findViewById(R.id.milkMeasureLayout);
        remoteMonitorBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, RemoteActivity.class);
                startActivity(intent);
            }
        });
        initButtonWithMargin(remoteMonitorBtn, screenWidth * 3 / 5, 0, 0, 0);
        
        
        // 下面的代码是用来测试LeanCloud的是否工作。。。
        AVObject testObject = new AVObject("TestObject");
        testObject.put("words", "Baodaner Android start!");
        // The save runs in the background; the callback logs only when e is null and does nothing
        // with an error.
        testObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if(e == null)
                    Log.d("saved", "success!");
            }
        });

        // 如果页面启动时蓝牙是连接的，开启体温测试信号
        if (((BabyApplication)getApplication()).isConnect()) {
            // The byte is sent only when a connection already exists at creation; connections made
            // later do not send it from here.
            byte[] startSignal = new byte[1];
            startSignal[0] = 0x12;
            CommonUtil.sendSignal(this, startSignal);
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so each resume makes a network request for the
        // children.
        super.onResume();
        // 处理孩子名称变更的问题
        refreshChildInfo();

        // 判断是否连接，根据连接判断是否需要显示电池
        if (((BabyApplication)getApplication()).isConnect()) {        
            // When not connected, only the background image is set, without the showPower(battery,
            // false) call the disconnect event makes.
            showPower(battery, true);
        } else {
            battery.setBackgroundResource(R.drawable.icon_bluetooth_break);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents without the extra default to false and skip the firmware check.
        boolean isConnected = intent.getBooleanExtra("connected", false);

        final String appVersion = BabyApplication.getVersionName(this);
        final String hardwareVersion = "2.0.0";
        // The stored firmware version can be null if none has been saved, which later suppresses
        // any update message.
        final String firmwareVersion = SharedPrefsManager.getStringPreference(this, "PREF_LOCAL_FIRMWARE");

        // 如果实在刚刚连接上设备或正在连接设备的时候略微延时，再检测固件更新的信息
        if (isConnected && ((BabyApplication)getApplication()).isConnect()) {
            // The handler is created on the main thread here, so the check runs there 500 ms later
            // using the values captured above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkFirmwareUpdate(appVersion, hardwareVersion, firmwareVersion);
                }
            }, 500);            
        }
    }

    private void checkFirmwareUpdate(String appVersion, String hardwareVersion, final String firmwareVersion) {
        // With no app version, no request is sent at all.
        if (appVersion != null) {
            RetrofitClient.getInstance()
                    .create(UpdateService.class)
                    .checkFirmwareUpdate(appVersion, hardwareVersion)
                    .enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            if (response.code.equals("200")) {
                                // A 200 reply carries the latest firmware version in message; the
                                // user is told only when a stored version exists and differs from
                                // it.
                                if (firmwareVersion != null) {
                                    if (firmwareVersion.equals(response.message)) {
                                        // 当前固件版本是最新版，不做什么事情
                                    } else {
                                        showMessage("固件版本有更新，请前往系统设定进行更新");
                                    }
                                }
                            } else if (response.code.equals("400")) {
                                // 获取不到版本号
                                Log.d("SettingActivity", "版本号不存在");
                            }
                        }

                        @Override
                        protected void onFailure(String msg) {
                            // Any request failure gets the same network message, whatever msg
                            // says.
                            showMessage("获取固件更新失败，请检查网络");
                        }
                    });
        }
    }


    @Override
    protected void onDestroy() {
        // Only calls through; nothing started in onCreate, such as BluetoothService, is stopped
        // here.
        super.onDestroy();
    }

    // ------------ 设定控件的外边距
    private void initButtonWithMargin(ImageView imageView, int left, int top, int right, int bottom) {
        // The cast requires the image's parent to be a LinearLayout; a different parent layout
        // throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        // When only the left value is non-zero it is set as a start margin, which respects
        // right-to-left layouts; any other mix sets all four absolute margins.
        if (left != 0 && top == 0 && right == 0 && bottom == 0) {
            params.setMarginStart(left);
        } else {
            params.setMargins(left, top, right, bottom);
        }
        // Setting the params again makes the view apply the changed margins.
        imageView.setLayoutParams(params);
    }

    // 初始化滑动菜单
    private void initMenu() {
        // header左边的按钮，用来打开滑动菜单
        findViewById(R.id.main_header_left_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles whatever the current state, so the same button both opens and closes the
                // menu.
                slidingMenu.toggleMenu();
            }
        });

        // header右边的按钮，用来进入宝宝信息的页面
        findViewById(R.id.main_header_right_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, BabyInfoActivity.class);
                startActivity(intent);
            }
        });

        // 蓝牙按钮
        OnClickListener bluetoothBtnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 滑动菜单如果是打开的状态，则让其可以点击跳转
                if (slidingMenu.isOpen()) {
                    // A saved Bluetooth MAC address leads to the unbind screen; a null or empty
                    // one leads to the search screen.
                    String address = SharedPrefsManager.getStringPreference(MainActivity.this, "PREF_BLUETOOTH_MAC");
                    // 判断address，如果有保存地址，则进入蓝牙解绑页面。否则进入蓝牙搜索界面
                    if (address == null || "".equals(address)) {
                        Intent intent = new Intent(MainActivity.this, BluetoothManagerActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, BluetoothUnbindActivity.class);
                        startActivity(intent);
                    }
                }
            }
        };
        // The text row and its icon share one listener so either opens the same screen.
        findViewById(R.id.main_bluetooth).setOnClickListener(bluetoothBtnListener);
        findViewById(R.id.icon_bluetooth).setOnClickListener(bluetoothBtnListener);

        // 历史记录按钮
        OnClickListener historyBtnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingMenu.isOpen()) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, HistoryActivity.class);
                    startActivity(intent);
                }
            }
        };
        // Same pattern: label and icon share the listener and both depend on the menu being open.
        findViewById(R.id.main_history).setOnClickListener(historyBtnListener);
        findViewById(R.id.icon_history).setOnClickListener(historyBtnListener);

        // 使用帮助按钮
        OnClickListener helpBtnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingMenu.isOpen()) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, GuideActivity.class);
                    startActivity(intent);
                }
            }
        };
        findViewById(R.id.main_help).setOnClickListener(helpBtnListener);
        findViewById(R.id.icon_help).setOnClickListener(helpBtnListener);

        // 系统设定按钮
        OnClickListener settingBtnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingMenu.isOpen()) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SettingActivity.class);
                    startActivity(intent);
                }
            }
        };
        findViewById(R.id.main_setting).setOnClickListener(settingBtnListener);
        findViewById(R.id.icon_setting).setOnClickListener(settingBtnListener);

        // 账号管理按钮
        OnClickListener accountBtnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingMenu.isOpen()) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AccountManageActivity.class);
                    startActivity(intent);
                }
            }
        };
        findViewById(R.id.main_account).setOnClickListener(accountBtnListener);
        findViewById(R.id.icon_account).setOnClickListener(accountBtnListener);

        // 意见反馈按钮
        OnClickListener feedbackBtnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingMenu.isOpen()) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                }
            }
        };
        findViewById(R.id.main_feedback).setOnClickListener(feedbackBtnListener);
        findViewById(R.id.icon_feedback).setOnClickListener(feedbackBtnListener);
    }

    private void refreshChildInfo() {
        // 更新默认child的用户名显示
        String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
         RetrofitClient.getInstance()
                 .create(BabyService.class)
                 .getChildren(username)
                 .enqueue(new RequestListener<BabyResponse>() {
                     @Override
                     protected void onSuccess(BabyResponse response) {
                         // Every child marked "1" writes preferences and the title, so if several
                         // are marked the last one in the list wins; if none is, the old values
                         // stay.
                         for (Child child : response.children) {
                             if (child.isDefault.equals("1")) {
                                 // 记录默认child的ID
                                 SharedPrefsManager.setStringPreference(MainActivity.this,
                                         "PREF_DEFAULT_CHILD_ID",
                                         child.childId);
                                 // 更新他的名字显示
                                 TextView title = (TextView) findViewById(R.id.main_header_title);
                                 // The header shows the default child's name, which picks up
                                 // renames made on other screens.
                                 title.setText(child.childName);
                             }
                         }
                     }

                     @Override
                     protected void onFailure(String msg) {
                         // Failures are logged and shown; the stored child ID and title are left
                         // as before.
                         Log.i("BabyInfoActivity", "get child info FAILED!!! msg = " + msg);
                         showMessage(msg);
                     }
                 });
    }
}
