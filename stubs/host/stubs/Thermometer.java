// Stand-in for the thermometer device: a BLE UART peripheral that answers the app's command bytes from its own state.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Create it in a test before the app connects: new Thermometer("C0:11:22:33:44:55", "Thermometer").
 * Set its public fields, advertise() to a running scan, disconnect() / comeInRange() to drop and
 * give back the link, sleepEvent(n) for the sleep guard. Replies and the connection are posted
 * to the main looper: idle it to deliver them.
 */
public class Thermometer {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public int battery = 80, hardware = 2;
    public String firmware = "1.0.4";
    /** °C: forehead (0x04 and 0x13), milk (0x11), clavicle (0x14), oxter (0x15), palm (0x16), chest t1..t3 (continuous). */
    public double head = 36.5, milk = 37.0, clavicle = 36.6, oxter = 36.8, palm = 35.9, t1 = 36.7, t2 = 36.8, t3 = 36.9;
    public int heartRate = 75, spo2 = 98, microcirculation = 50, diastolic = 80, systolic = 120;
    /** Lengths of the notifications the next reply is cut into, zero-padded past its end; bytes left out are lost. Null: whole. */
    public int[] cut;
    /** Every write the app made, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long poweredOn = SystemClock.uptimeMillis();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private boolean inRange = true, kick, turn;
    private int continuousCommand, thumbFrames;

    public Thermometer(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Shows this device to every scan the app runs. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Drops the link and stays out of reach until comeInRange(). */
    public void disconnect() {
        inRange = false;
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Back in reach: a connection the app has pending is made. */
    public void comeInRange() {
        inRange = true;
        if (gatt != null && !shadowOf(gatt).isConnected()) {
            connectLater(gatt);
        }
    }

    /** A sleep-guard event: 1 kick, 2 position, 3 fever; sent only while the matching guard is on. */
    public void sleepEvent(int event) {
        if (event == 1 ? kick : event == 2 ? turn : kick || turn) {
            send(event == 2 ? 0x0A : 0x09, battery, event);
        }
    }

    private void accept(BluetoothGatt g) {
        BluetoothGattService uart = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadowOf(g).addDiscoverableService(uart);
        shadowOf(g).allowCharacteristicNotification(tx);
        app = shadowOf(g).getGattCallback();
        // sees the app's writes and passes every event on to the app
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    stop();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                received.add(characteristic.getValue().clone());
                for (byte b : characteristic.getValue()) {
                    command(b & 0xFF);
                }
            }
        });
        gatt = g;
        if (inRange) {
            connectLater(g);
        }
    }

    private void connectLater(BluetoothGatt g) {
        main.post(() -> {
            if (g == gatt && inRange && !shadowOf(g).isClosed()) {
                shadowOf(g).notifyConnection(device.getAddress());
            }
        });
    }

    private void command(int command) {
        switch (command) {
            case 0x04: send(command, battery, hi(head), lo(head)); break;
            case 0x11: send(command, battery, hi(milk), lo(milk)); break;
            case 0x13: send(command, battery, hi(head), lo(head), 0, 0, 0, 0); break;
            case 0x14: send(command, battery, hi(clavicle), lo(clavicle), 0, 0, 0, 0); break;
            case 0x15: send(command, battery, hi(oxter), lo(oxter), 0, 0, 0, 0); break;
            case 0x16: send(command, battery, hi(palm), lo(palm), 0, 0, 0, 0); break;
            case 0x12:
                String[] version = firmware.split("\\.");
                send(command, battery, hardware, Integer.parseInt(version[0]), Integer.parseInt(version[1]), Integer.parseInt(version[2]));
                break;
            case 0x01: main.removeCallbacks(thumb); thumbFrames = 0; main.postDelayed(thumb, 250); break;
            case 0x02: main.removeCallbacks(thumb); break;
            case 0x08: case 0x18:
                continuousCommand = command;
                main.removeCallbacks(continuous);
                main.postDelayed(continuous, command == 0x18 ? 10000 : 300000);
                break;
            case 0x17: main.removeCallbacks(continuous); break;
            case 0x09: kick = true; break;
            case 0x0C: kick = false; break;
            case 0x0A: turn = true; break;
            case 0x0D: turn = false; break;
            case 0x0E: kick = false; turn = false; break;
            default: break;     // 0x06 stops a stream this device does not run
        }
    }

    /** A continuous reading: t1, t2, t3 in hundredths, then the device clock in seconds. */
    private final Runnable continuous = new Runnable() {
        @Override
        public void run() {
            int seconds = (int) ((SystemClock.uptimeMillis() - poweredOn) / 1000);
            send(continuousCommand, battery, hi(t1), lo(t1), hi(t2), lo(t2), hi(t3), lo(t3),
                    seconds >>> 24, seconds >>> 16, seconds >>> 8, seconds);
            main.postDelayed(this, continuousCommand == 0x18 ? 10000 : 300000);
        }
    };

    /** A thumb frame every 250 ms: the readings, then 64 pulse-wave samples taken at 256 Hz. */
    private final Runnable thumb = new Runnable() {
        @Override
        public void run() {
            int[] frame = new int[76];
            int[] readings = {0x01, heartRate, spo2, microcirculation, 0, 0, 0, diastolic, systolic, battery, 0, 0};
            System.arraycopy(readings, 0, frame, 0, readings.length);
            for (int i = 0; i < 64; i++) {
                double t = (thumbFrames * 64 + i) / 256.0;
                frame[12 + i] = (int) (128 + 100 * Math.sin(2 * Math.PI * heartRate / 60.0 * t));
            }
            thumbFrames++;
            send(frame);
            main.postDelayed(this, 250);
        }
    };

    private static int hi(double celsius) {
        return (int) Math.round(celsius * 100) >> 8;
    }

    private static int lo(double celsius) {
        return (int) Math.round(celsius * 100);
    }

    /** One notification, posted to the main looper; sent only while notifications are on. */
    private void send(int... values) {
        if (cut != null) {
            int[] lengths = cut;
            cut = null;
            for (int at = 0, i = 0; i < lengths.length; at += lengths[i++]) {
                send(Arrays.copyOfRange(values, at, at + lengths[i]));
            }
            return;
        }
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        BluetoothGatt g = gatt;
        main.post(() -> {
            if (g == gatt && shadowOf(g).isConnected()
                    && Arrays.equals(tx.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                tx.setValue(bytes);
                app.onCharacteristicChanged(g, tx, bytes);
            }
        });
    }

    private void stop() {
        main.removeCallbacks(continuous);
        main.removeCallbacks(thumb);
        kick = false;
        turn = false;
    }
}
