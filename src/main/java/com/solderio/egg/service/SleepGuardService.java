/*
 * Runs a sleep-guard session for a Bluetooth device and raises alarms while it runs. On creation
 * it sends start commands if a connection exists, and it holds a partial wake lock until
 * destroyed. A local broadcast receiver handles three cases. A disconnect starts a 5-second check
 * that begins a repeating alarm if the link is still down. A reconnect seen during that wait binds
 * BluetoothService so that onDeviceConnected can resend the start commands. Each 3-byte guard
 * packet stores the battery level and may trigger an alarm. Alarms open AlertActivity, and
 * repeating ones continue until cancelCircularAlert or onDestroy stops them.
 */
package com.solderio.egg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solderio.egg.AlertActivity;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.utils.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SleepGuardService extends Service implements BluetoothService.DeviceConnectedCallback{

    /**
     * Number of bytes written into bufferData for the packet being parsed; it is reset to 0 at the
     * end of every BLUETOOTH_SLEEP_GUARD broadcast.
     */
    int position = 0;
    /**
     * Holds one guard packet: byte 0 is unused here, byte 1 is the battery level, and byte 2 is
     * the alarm reason.
     */
    byte[] bufferData = new byte[3];
    /**
     * Set on the first disconnect and cleared by the next connect broadcast, so repeated
     * disconnects start only one check timer and connects are handled only after a disconnect.
     */
    private boolean isReConnecting = false;//是否正在等待蓝牙重连

    private Context context;

    private Timer bluetoothAlertTimer;//引发报警的定时器
    /**
     * One-shot 5-second timer started on disconnect; onDestroy cancels it if one was ever created.
     */
    private Timer reconnectCheckTimer;
    private boolean isCyclicallyAlerting = false;//是否正在进行循环报警，即所有的循环报警标志位

    /**
     * Obtained only when binding after a reconnect, and onDeviceConnected relies on it being set.
     */
    private BluetoothService bluetoothService;
    /**
     * Acquired in onCreate and released in onDestroy, so the CPU keeps running the timers and the
     * receiver while the screen is off.
     */
    private PowerManager.WakeLock wl;

    @Override
    public void onCreate() {
        Log.i("SleepGuardService", "Service ON!!");
        context = this;
        super.onCreate();

        // Listens for the three actions from makeGattUpdateIntentFilter; onDestroy unregisters the
        // same receiver instance.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(bluetoothSleepGuardReceiver,
                        makeGattUpdateIntentFilter());

        boolean connect = ((BabyApplication)getApplication()).isConnect();
        //如果目前有蓝牙连接，则发送开启守护的指令
        if(connect) {
            boolean isFanshenSet = SharedPrefsManager.getBooleanPreference(this,
                    "PREF_SLEEP_GUARD_FANSHEN", false);
            boolean isDengbeiSet = SharedPrefsManager.getBooleanPreference(this,
                    "PREF_SLEEP_GUARD_DENGBEI", false);
            if (isDengbeiSet) {
                CommonUtil.sendSignal(context, new byte[]{9});
            }
            if (isFanshenSet) {
                // Byte 10 is sent 300 ms later on a separate Timer thread, so it follows byte 9
                // when both options are set.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        CommonUtil.sendSignal(context, new byte[]{10});
                    }
                }, 300);
            }
            // The guard flag is raised only when a connection exists; BaodanerUtil reads it to
            // refuse temperature measurements during a guard.
            SharedPrefsManager.setBooleanPreference(this, "PREF_SLEEP_GUARD", true);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "continueService");
        wl.acquire();
    }

    @Override
    public void onDestroy() {
        Log.i("SleepGuardService", "Service OFF!!");
        //取消注册广播接收者
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothSleepGuardReceiver);
        // Clearing the flag lets the other measurement modules run again.
        SharedPrefsManager.setBooleanPreference(this, "PREF_SLEEP_GUARD", false);

        // The timer is cancelled only while the flag says an alarm is repeating;
        // cancelCircularAlert has already cancelled and cleared it otherwise.
        if(isCyclicallyAlerting) {
            isCyclicallyAlerting = false;
            bluetoothAlertTimer.cancel();
        }
        bluetoothAlertTimer = null;
        if (reconnectCheckTimer != null) {
            reconnectCheckTimer.cancel();
        }

        wl.release();

        super.onDestroy();
    }

    private final BroadcastReceiver bluetoothSleepGuardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // Connect broadcasts matter only while waiting after a disconnect. The 5-second timer
            // is left running and raises no alarm, because it finds the connection restored.
            if(action.equals("UART.ACTION_GATT_CONNECTED") && isReConnecting) {
                isReConnecting = false;
                boolean guarding = SharedPrefsManager.getBooleanPreference(SleepGuardService.this,
                        "PREF_SLEEP_GUARD",
                        false);
                boolean connected = ((BabyApplication) getApplication()).isConnect();
                // Binding happens only if the guard is still on and the application reports a live
                // connection.
                if(guarding && connected) {

                    // After binding, this service registers itself as BluetoothService's connected
                    // callback, which leads to onDeviceConnected resending the start commands.
                    bindService(new Intent(SleepGuardService.this, BluetoothService.class), new ServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName name, IBinder service) {
                                    bluetoothService = ((BluetoothService.BluetoothBinder)service).getService();
                                    bluetoothService.setDeviceConnectedCallback(SleepGuardService.this);
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName name) {

                                }
                            }, BIND_AUTO_CREATE);
                }
            } else if(action.equals("UART.ACTION_GATT_DISCONNECTED")) {
                //如果目前不是正在重连，5 秒后仍未连上则开始循环报警
                if(!isReConnecting) {
                    // Setting the flag first stops later disconnect broadcasts from stacking extra
                    // timers during the wait.
                    isReConnecting = true;
                    reconnectCheckTimer = new Timer();
                    reconnectCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            boolean isConnect = ((BabyApplication)getApplication()).isConnect();
                            if(!isConnect) {
                                // Runs on the Timer thread and starts the 2-minute repeating break
                                // alarm.
                                alertCyclically(Constant.ALARM_BLUETOOTH_BREAK_SLEEP);
                            }
                        }
                    }, 5000);
                }
            } else if(action.equals("BLUETOOTH_SLEEP_GUARD")) {
                //收齐 3 字节后解析：第二个字节为电量，第三个字节为报警原因
                byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
                // Bytes past index 2 are ignored. Because position restarts at 0 for each
                // broadcast, only a payload of exactly 3 bytes reaches the parsing branch; a
                // 4-byte payload leaves position at 4 and is dropped.
                for(int i=0; i<txValue.length; i++) {
                    if (position+i<3) {
                        bufferData[position+i] = txValue[i];
                    }
                }
                position += txValue.length;

                if (position == 3) {
                    // result[1] is stored as the battery level and result[2] chooses the alarm.
                    int result[] = CommonUtil.bytesToDecimal(bufferData, bufferData.length);
                    SharedPrefsManager.setIntegerPreference(SleepGuardService.this,
                            "PREF_BATTERY", result[1]);
                    // Reason 1 gives a repeating kick alarm and reason 2 gives one position alarm.
                    // Reason 3 gives one high-temperature alarm unless continuous chest
                    // measurement is on. Any other value only updates the battery.
                    switch (result[2]) {
                        case 1:
                            alertCyclically(Constant.ALARM_KICK);
                            break;
                        case 2:
                            alert(Constant.ALARM_POSITION);
                            break;
                        case 3:
                            boolean opening = SharedPrefsManager.getBooleanPreference(SleepGuardService.this,
                                    "PREF_CHEST_CONTINUE_OPEN", false);
                            if(!opening) {
                                alert(Constant.ALARM_GUARD_HIGH_TEMPERATURE);
                            }
                            break;
                    }
                }
                position = 0;
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("BLUETOOTH_SLEEP_GUARD");
        intentFilter.addAction("UART.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, and it gives callers this instance, for example
        // to call cancelCircularAlert.
        return new SleepGuardBinder();
    }

    /**
     * 打开报警界面，reason 为报警原因
     */
    private void alert(int reason) {

        Intent alertDialog = new Intent(context, AlertActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // and not from an activity.
        alertDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertDialog.putExtra("reason", reason);
        context.startActivity(alertDialog);

    }

    /**
     * 立即报警，之后每 2 分钟重复一次
     */
    private void alertCyclically(final int reason) {

        isCyclicallyAlerting = true;
        // Any earlier repeating alarm is cancelled, so only one runs and the newest reason
        // replaces the old one.
        if(bluetoothAlertTimer != null) {
            bluetoothAlertTimer.cancel();
        }
        bluetoothAlertTimer = new Timer();
        // The first alert fires at once, with a delay of 0, and then every 120000 ms on the Timer
        // thread.
        bluetoothAlertTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                alert(reason);
            }
        }, 0, 1000 * 60 * 2);
    }

    public void cancelCircularAlert() {
        isCyclicallyAlerting = false;
        if(bluetoothAlertTimer != null) {
            bluetoothAlertTimer.cancel();
            bluetoothAlertTimer = null;
        }
    }


    @Override
    public void onDeviceConnected() {
        Log.i("SleepGuardService", "重连成功，继续睡眠守护");
        boolean isFanshenSet = SharedPrefsManager.getBooleanPreference(this,
                "PREF_SLEEP_GUARD_FANSHEN", false);
        boolean isDengbeiSet = SharedPrefsManager.getBooleanPreference(this,
                "PREF_SLEEP_GUARD_DENGBEI", false);
        if (isDengbeiSet) {
            CommonUtil.sendSignal(context, new byte[]{9});
        }
        if (isFanshenSet) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    CommonUtil.sendSignal(context, new byte[]{10});
                }
            }, 300);
        }
        SharedPrefsManager.setBooleanPreference(this, "PREF_SLEEP_GUARD", true);
        bluetoothService.removeDeviceConnectedCallback();

    }

    /**
     * Lets bound clients reach this service instance directly.
     */
    public class SleepGuardBinder extends Binder {
        public SleepGuardService getService() {
            return SleepGuardService.this;
        }
    }
}
