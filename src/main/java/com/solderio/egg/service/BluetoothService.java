package com.solderio.egg.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.utils.CommonUtil;

import java.util.UUID;

/**
 * Keeps the BLE UART link to the bound thermometer (PREF_BLUETOOTH_MAC). The bytes of
 * BLUETOOTH_SEND broadcasts are written to the device, and each notification goes out as the
 * local broadcast of the job that asked for it, with the bytes in "UART.EXTRA_DATA". While a
 * device is bound a lost link is tried again; BLUETOOTH_UNBIND drops it.
 */
public class BluetoothService extends Service {
    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothBinder binder = new BluetoothBinder();
    private final Handler handler = new Handler();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;     // set while the link takes writes
    private int lastCommand;
    private DeviceConnectedCallback deviceConnectedCallback;

    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface DeviceConnectedCallback {
        void onDeviceConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(Constant.BLUETOOTH_SEND);
        intentFilter.addAction(Constant.BLUETOOTH_UNBIND);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        reconnect.run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // BluetoothManagerActivity passes the address of the device chosen to bind
        String address = intent == null ? null : intent.getStringExtra("address");
        if (address != null) {
            connect(address, false);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        disconnect();
        handler.removeCallbacks(reconnect);
        super.onDestroy();
    }

    /**
     * The callback fires once the link is made (the device's system info stored), at once if it already is.
     */
    public void setDeviceConnectedCallback(DeviceConnectedCallback callback) {
        deviceConnectedCallback = callback;
        if (app().isConnect()) {
            callback.onDeviceConnected();
        }
    }

    public void removeDeviceConnectedCallback() {
        deviceConnectedCallback = null;
    }

    private BabyApplication app() {
        return (BabyApplication) getApplication();
    }

    /**
     * A link already made or pending to this address is kept.
     */
    private void connect(String address, boolean autoConnect) {
        if (gatt != null && gatt.getDevice().getAddress().equals(address)) {
            return;
        }
        disconnect();
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, autoConnect, gattCallback);
    }

    private void disconnect() {
        BluetoothGatt oldGatt = gatt;
        gatt = null;
        if (oldGatt != null) {
            oldGatt.disconnect();
            oldGatt.close();
        }
        linkLost();
    }

    private void linkLost() {
        rx = null;
        if (app().isConnect()) {
            app().setConnect(false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UART.ACTION_GATT_DISCONNECTED"));
        }
    }

    /**
     * While a device is bound and the link is down, keeps a connection to it pending. The address
     * is read each time: a firmware update moves the device to the next address and back.
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            String address = SharedPrefsManager.getStringPreference(BluetoothService.this, "PREF_BLUETOOTH_MAC");
            if (!app().isConnect() && address != null && !address.equals("")) {
                connect(address, true);
                handler.postDelayed(this, 5000);
            }
        }
    };

    private static String action(int command) {
        switch (command) {
            case 0x04: return Constant.BLUETOOTH_HEAD_FAST;
            case 0x11: return Constant.BLUETOOTH_MILK;
            case 0x13: case 0x14: case 0x15: case 0x16: return Constant.BLUETOOTH_ACC_STEP;
            case 0x01: return Constant.BLUETOOTH_THUMB_HEART;
            case 0x12: return Constant.BLUETOOTH_SYSTEM_INFO;
            case 0x08: case 0x18: case 0x03: return Constant.BLUETOOTH_BREAST_CONTINUE;
            case 0x09: case 0x0A: return Constant.BLUETOOTH_SLEEP_GUARD;
            default: return null;
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.BLUETOOTH_UNBIND.equals(intent.getAction())) {
                disconnect();
                return;
            }
            byte[] data = intent.getByteArrayExtra(Constant.BLUETOOTH_EXTRA);
            if (data == null || data.length == 0 || rx == null) {
                return;
            }
            // commands without a reply (stops) leave the route as it is
            if (action(data[0] & 0xFF) != null) {
                lastCommand = data[0] & 0xFF;
            }
            rx.setValue(data);
            gatt.writeCharacteristic(rx);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.requestMtu(79);   // replies of up to 76 bytes come in one notification
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                gatt = null;
                linkLost();
                handler.post(reconnect);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic tx = g.getService(UART_SERVICE).getCharacteristic(UART_TX);
            g.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // notifications are on: ask the device for its system info, the link counts as made once it is stored
            rx = g.getService(UART_SERVICE).getCharacteristic(UART_RX);
            CommonUtil.sendSignal(BluetoothService.this, new byte[]{0x12});
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // the device names the job in the first byte; else the last command asked for it
            String action = action(value[0] & 0xFF);
            if (action == null) {
                action = action(lastCommand);
            }
            if (action == null) {
                return;
            }
            if (action.equals(Constant.BLUETOOTH_SYSTEM_INFO) && value.length >= 6) {
                SharedPrefsManager.setStringPreference(BluetoothService.this, "PREF_LOCAL_FIRMWARE",
                        (value[3] & 0xFF) + "." + (value[4] & 0xFF) + "." + (value[5] & 0xFF));
                SharedPrefsManager.setIntegerPreference(BluetoothService.this, "PREF_BATTERY", value[1] & 0xFF);
                if (!app().isConnect()) {
                    app().setConnect(true);
                    LocalBroadcastManager.getInstance(BluetoothService.this).sendBroadcast(new Intent("UART.ACTION_GATT_CONNECTED"));
                    if (deviceConnectedCallback != null) {
                        deviceConnectedCallback.onDeviceConnected();
                    }
                }
            }
            LocalBroadcastManager.getInstance(BluetoothService.this)
                    .sendBroadcast(new Intent(action).putExtra("UART.EXTRA_DATA", value));
        }
    };
}
