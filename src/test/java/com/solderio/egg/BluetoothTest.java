/*
 * Exercises the thermometer link under Robolectric: a Thermometer object advertises, connects,
 * drops and comes back, BluetoothService keeps the link, and results are checked on the app's
 * connect flag, the battery view's icon, toasts, dialogs and started intents. The binding tests
 * open MainActivity, take the service it starts and hand that same controller every later start
 * intent, so one service instance carries the connection across screens. Backend records such as
 * bound MACs are read under its lock.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.BluetoothService;
import com.solderio.egg.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.Thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends AppTestCase {
    /**
     * Set by openMain or connectDevice; each test drives and inspects this device's link through
     * it.
     */
    private Thermometer thermometer;

    private boolean connected() {
        return ((BabyApplication) app).isConnect();
    }

    /**
     * Compares icons by resource: the id the view's background drawable was created from.
     */
    private int icon(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The home screen as the app opens it, with the service it starts running. */
    private ServiceController<BluetoothService> openMain(ActivityController<MainActivity>[] main) {
        thermometer = new Thermometer(MAC, "Egg");
        // The controller goes out through the array because the method already returns the
        // service.
        main[0] = Robolectric.buildActivity(MainActivity.class).setup();
        // Builds the service from the start intent MainActivity just sent and delivers it as start
        // id 1, as the system would.
        return Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Scans, taps the last thermometer found and lets the running service connect it; returns the screen opened then. */
    private Intent bind(ServiceController<BluetoothService> service, Thermometer... found) {
        BluetoothManagerActivity scan = Robolectric.buildActivity(BluetoothManagerActivity.class).setup().get();
        for (Thermometer device : found) {
            device.advertise();
        }
        idle();
        ListView list = scan.findViewById(R.id.bluetooth_device_list);
        // Every thermometer advertises as "Egg", so the last one found sits at index found.length
        // - 1 with its address on the second line.
        assertEquals("Egg\n" + found[found.length - 1].device.getAddress(), list.getAdapter().getItem(found.length - 1));
        list.performItemClick(null, found.length - 1, 0);
        // Tapping a device starts the service again; that intent goes to the same running
        // controller as start id 2 rather than to a second service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        return shadowOf(scan).getNextStartedActivity();
    }

    @Test
    public void bindingThroughTheScanScreenOpensMainConnected() {
        signIn();
        @SuppressWarnings("unchecked") ActivityController<MainActivity>[] main = new ActivityController[1];
        ServiceController<BluetoothService> service = openMain(main);
        View battery = main[0].get().findViewById(R.id.main_activity_battery);
        // Before any device is bound, the battery view shows the broken-link icon.
        assertEquals(R.drawable.icon_bluetooth_break, icon(battery));

        Intent next = bind(service, thermometer);
        assertTrue(connected() && thermometer.isConnected());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("connected", false));
        // reported once, although every open screen relays the connection onto the bus
        assertEquals(MAC, SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_MAC"));
        synchronized (backend) {
            assertEquals(1, backend.macs.size());
            assertEquals(MAC, backend.macs.get(0).get("macAddr"));
            assertEquals(USER, backend.macs.get(0).get("username"));
        }
        assertNotEquals(R.drawable.icon_bluetooth_break, icon(battery));

        // a lost link shows on the icon and is made again when the device is back
        thermometer.disconnect();
        idle();
        assertFalse(connected());
        assertEquals(R.drawable.icon_bluetooth_break, icon(battery));
        thermometer.comeInRange();
        // Advancing the looper clock 5 seconds runs any reconnect scheduled in that time; the idle
        // after it lets the connection's result be handled.
        idleFor(5000);
        idle();
        assertTrue(connected());
        assertNotEquals(R.drawable.icon_bluetooth_break, icon(battery));
    }

    /** Home reused "connected" by the bind screen: the firmware hint it shows, if any. */
    private String reopened(ActivityController<MainActivity> main, Intent next) {
        // Cleared so that toast() gives null unless reopening shows a new hint.
        ShadowToast.reset();
        main.newIntent(next);
        // Advances 500 ms so a hint posted after a delay is shown before the toast is read.
        idleFor(500);
        idle();
        return toast();
    }

    @Test
    public void bindingComparesTheBoundDevicesOwnFirmwareAndShowsItsBattery() {
        signIn();
        backend.setFirmware("3.2.0");
        @SuppressWarnings("unchecked") ActivityController<MainActivity>[] main = new ActivityController[1];
        ServiceController<BluetoothService> service = openMain(main);
        thermometer.firmware = "3.2.0";
        // Device firmware equal to the backend's 3.2.0 gives no hint.
        assertNull(reopened(main[0], bind(service, thermometer)));

        Thermometer older = new Thermometer("C0:11:22:33:44:66", "Egg");
        older.firmware = "3.1.0";
        older.battery = 18;
        // The second device, tapped last, is compared by its own 3.1.0 against 3.2.0, so the
        // update hint appears.
        assertEquals("固件版本有更新，请前往系统设定进行更新", reopened(main[0], bind(service, thermometer, older)));
        // Binding another device drops the link to the first.
        assertTrue(older.isConnected() && !thermometer.isConnected());
        assertEquals(R.drawable.power_inner_2, icon(main[0].get().findViewById(R.id.main_activity_battery)));
        // Battery 18 is below the 20 percent the dialog names, so the low-battery dialog shows.
        assertEquals("宝蛋儿的电量低于20%，请及时给设备充电",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void commandsComeBackAsTheirJobsBroadcasts() {
        // No signIn: the command path needs only the connection.
        thermometer = connectDevice();
        thermometer.head = 37.25;
        thermometer.firmware = "1.2.3";
        final List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Constant.BLUETOOTH_HEAD_FAST);
        filter.addAction(Constant.BLUETOOTH_SYSTEM_INFO);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);

        // Three sends in order; only two replies arrive, first the head reading and then the
        // system info, so the null send yields no broadcast.
        CommonUtil.sendSignal(app, new byte[]{0x04});
        CommonUtil.sendSignal(app, null);
        CommonUtil.sendSignal(app, new byte[]{0x12});
        idle();
        assertEquals(2, replies.size());
        assertEquals(Constant.BLUETOOTH_HEAD_FAST, replies.get(0).getAction());
        // The head reading comes back as exactly these four bytes for head 37.25.
        assertArrayEquals(new byte[]{0x04, 80, 0x0E, (byte) 0x8D}, replies.get(0).getByteArrayExtra("UART.EXTRA_DATA"));
        assertEquals(Constant.BLUETOOTH_SYSTEM_INFO, replies.get(1).getAction());
        assertEquals(6, replies.get(1).getByteArrayExtra("UART.EXTRA_DATA").length);
        // The system-info reply also stores the device firmware in preferences.
        assertEquals("1.2.3", SharedPrefsManager.getStringPreference(app, "PREF_LOCAL_FIRMWARE"));
    }

    @Test
    public void unbindingDisconnectsAndOpensTheScanScreen() {
        signIn();
        thermometer = connectDevice();
        // Main is open so its battery icon can be checked after unbinding.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        BluetoothUnbindActivity unbind = Robolectric.buildActivity(BluetoothUnbindActivity.class).setup().get();
        unbind.findViewById(R.id.unbind_device).performClick();
        // Unbinding takes a second tap on the confirm button.
        unbind.findViewById(R.id.unbind_yes).performClick();
        idle();
        assertFalse(connected() || thermometer.isConnected());
        assertEquals("", SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_MAC"));
        assertEquals(R.drawable.icon_bluetooth_break, icon(main.findViewById(R.id.main_activity_battery)));
        assertEquals(BluetoothManagerActivity.class.getName(), shadowOf(unbind).getNextStartedActivity().getComponent().getClassName());
        // no link is tried again
        idleFor(10000);
        idle();
        assertFalse(connected() || thermometer.isConnected());
    }
}
