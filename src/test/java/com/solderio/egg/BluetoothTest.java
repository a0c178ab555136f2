package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.BluetoothService;
import com.solderio.egg.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.Thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends AppTestCase {
    private Thermometer thermometer;

    private boolean connected() {
        return ((BabyApplication) app).isConnect();
    }

    private int icon(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The home screen as the app opens it, with the service it starts running. */
    private ServiceController<BluetoothService> openMain(ActivityController<MainActivity>[] main) {
        thermometer = new Thermometer(MAC, "Egg");
        main[0] = Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Scans, taps the thermometer found and lets the running service connect it; returns the screen opened then. */
    private Intent bind(ServiceController<BluetoothService> service) {
        BluetoothManagerActivity scan = Robolectric.buildActivity(BluetoothManagerActivity.class).setup().get();
        thermometer.advertise();
        idle();
        ListView list = scan.findViewById(R.id.bluetooth_device_list);
        assertEquals("Egg\n" + MAC, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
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
        assertEquals(R.drawable.icon_bluetooth_break, icon(battery));

        Intent next = bind(service);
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
        idleFor(5000);
        idle();
        assertTrue(connected());
        assertNotEquals(R.drawable.icon_bluetooth_break, icon(battery));
    }

    @Test
    public void commandsComeBackAsTheirJobsBroadcasts() {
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

        CommonUtil.sendSignal(app, new byte[]{0x04});
        CommonUtil.sendSignal(app, null);
        CommonUtil.sendSignal(app, new byte[]{0x12});
        idle();
        assertEquals(2, replies.size());
        assertEquals(Constant.BLUETOOTH_HEAD_FAST, replies.get(0).getAction());
        assertArrayEquals(new byte[]{0x04, 80, 0x0E, (byte) 0x8D}, replies.get(0).getByteArrayExtra("UART.EXTRA_DATA"));
        assertEquals(Constant.BLUETOOTH_SYSTEM_INFO, replies.get(1).getAction());
        assertEquals(6, replies.get(1).getByteArrayExtra("UART.EXTRA_DATA").length);
        assertEquals("1.2.3", SharedPrefsManager.getStringPreference(app, "PREF_LOCAL_FIRMWARE"));
    }

    @Test
    public void unbindingDisconnectsAndOpensTheScanScreen() {
        signIn();
        thermometer = connectDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        BluetoothUnbindActivity unbind = Robolectric.buildActivity(BluetoothUnbindActivity.class).setup().get();
        unbind.findViewById(R.id.unbind_device).performClick();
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
