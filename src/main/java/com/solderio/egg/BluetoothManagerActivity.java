/*
 * Lets the user pick a thermometer from a BLE scan limited to the UART service, then binds it. A
 * tap stops the scan, keeps the chosen address in connectingAddress and starts BluetoothService
 * with it. onEvent, which receives connection states as BluetoothStateChangeEvent, then saves that
 * address under PREF_BLUETOOTH_MAC, uploads it with the saved username and hands over to
 * MainActivity. connectingAddress is the state shared between the tap and onEvent: null means no
 * bind is in progress.
 */
package com.solderio.egg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DeviceService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.service.BluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Binds a thermometer: scans for devices offering the UART service, and connects the one tapped
 * through BluetoothService. Once the link is up the address is stored and reported, and the home
 * screen opens with "connected".
 */
public class BluetoothManagerActivity extends BaseActivity {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Scan results in the order found; position i here matches row i of deviceAdapter, which the
     * item click relies on when it reads devices.get(position).
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Address of the device tapped; null until a tap, and set back to null once the first
     * connected event is handled.
     */
    private String connectingAddress;

    /**
     * Acts only while a tap is pending and only on the connected state, compared through the event
     * data's toString; other states, or events with no pending address, pass through untouched.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        if (connectingAddress != null && event.getData().toString().equals("UART.ACTION_GATT_CONNECTED")) {
            SharedPrefsManager.setStringPreference(this, "PREF_BLUETOOTH_MAC", connectingAddress);
            // The upload is fire-and-forget: success and failure are only logged, and the screen
            // moves on without waiting for either.
            RetrofitClient.getInstance()
                    .create(DeviceService.class)
                    .postDeviceMac(connectingAddress, SharedPrefsManager.getStringPreference(this, "PREF_USERNAME"))
                    .enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            Log.i("BluetoothManager", "mac uploaded");
                        }

                        @Override
                        protected void onFailure(String message) {
                            Log.i("BluetoothManager", "mac upload failed: " + message);
                        }
                    });
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("connected", true);
            startActivity(intent);
            finish();
            connectingAddress = null;   // each open screen relays the connection: act on the first only
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_manager);
        initBackButton();
        initTitle("绑定设备");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.bluetooth_device_list);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped before connecting, so no new rows arrive and the list still
                // matches the rows the user saw when the address is read.
                bluetoothAdapter.stopLeScan(scanCallback);
                connectingAddress = devices.get(position).getAddress();
                showMessage("正在连接设备");
                startService(new Intent(BluetoothManagerActivity.this, BluetoothService.class)
                        .putExtra("address", connectingAddress));
            }
        });

        findViewById(R.id.bluetooth_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        scan();
    }

    /**
     * Restarts scanning from empty: the running scan is stopped first, then the device list and
     * the adapter rows are both cleared so their indices stay aligned. startLeScan returns false
     * when the scan cannot start, which is reported as Bluetooth being off.
     */
    private void scan() {
        bluetoothAdapter.stopLeScan(scanCallback);
        devices.clear();
        deviceAdapter.clear();
        if (!bluetoothAdapter.startLeScan(new UUID[]{BluetoothService.UART_SERVICE}, scanCallback)) {
            showMessage("请先打开手机蓝牙");
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results arrive off the main thread, so the list and adapter are changed only on
            // the UI thread; contains skips a device already seen, so each device gets one row
            // even though it advertises repeatedly.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!devices.contains(device)) {
                        devices.add(device);
                        deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Stopping here keeps the callback from adding rows to a destroyed screen.
        bluetoothAdapter.stopLeScan(scanCallback);
        super.onDestroy();
    }
}
