/*
 * Tests the home screen: sliding-menu entries, the five measurement buttons, the battery band and
 * low-battery alert, the default child shown in the header, the firmware hint and the user guide.
 * Tests open the screen with openMain and tap through tap, which idles the main looper and reports
 * which activity, if any, was started. Device state arrives as local broadcasts or a new intent,
 * and child changes arrive as a posted event.
 */
package com.solderio.egg;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.view.SlidingMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {
    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the startup requests finish. The services started while opening are then cleared,
        // so the test starts from an empty record.
        idle();
        shadowOf(app).clearStartedServices();
        return main;
    }

    private String tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Runs what the click posted before reading the next started activity. Null means no
        // screen was opened.
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void menuEntryOpensItsScreenOnlyWhileTheMenuIsOpen() {
        signIn();
        MainActivity main = openMain();
        SlidingMenu menu = main.findViewById(R.id.main_sliding_menu);

        // With the menu closed, menu entries start nothing.
        assertNull(tap(main, R.id.main_history));
        assertNull(tap(main, R.id.icon_setting));

        main.findViewById(R.id.main_header_left_button).performClick();
        assertTrue(menu.isOpen());
        assertEquals(HistoryActivity.class.getName(), tap(main, R.id.icon_history));
        assertEquals(GuideActivity.class.getName(), tap(main, R.id.main_help));
        assertEquals(BluetoothManagerActivity.class.getName(), tap(main, R.id.main_bluetooth));
        // Once a device MAC is saved, the bluetooth icon leads to the unbind screen instead.
        SharedPrefsManager.setStringPreference(app, "PREF_BLUETOOTH_MAC", MAC);
        assertEquals(BluetoothUnbindActivity.class.getName(), tap(main, R.id.icon_bluetooth));

        // A second tap closes the menu, and menu entries stop working again.
        main.findViewById(R.id.main_header_left_button).performClick();
        assertFalse(menu.isOpen());
        assertNull(tap(main, R.id.main_feedback));
    }

    @Test
    public void fiveHomeButtonsOpenTheirScreens() {
        signIn();
        MainActivity main = openMain();
        assertEquals(SleepGuardActivity.class.getName(), tap(main, R.id.sleepGuardLayout));
        assertEquals(ChestContinuousMeasureActivity.class.getName(), tap(main, R.id.successionThermometryLayout));
        assertEquals(ForeheadAccurateMeasureActivity.class.getName(), tap(main, R.id.accurateThermometryLayout));
        assertEquals(ForeheadFastMeasureActivity.class.getName(), tap(main, R.id.quicknessThermometryLayout));
        assertEquals(RemoteActivity.class.getName(), tap(main, R.id.milkMeasureLayout));
    }

    @Test
    public void batteryShowsItsBandWithOneLowBatteryAlert() {
        signIn();
        MainActivity main = openMain();
        View battery = main.findViewById(R.id.main_activity_battery);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A saved level of 15 selects the power_inner_2 band and shows the low-power text. It also
        // raises the "below 20%" alert.
        SharedPrefsManager.setIntegerPreference(app, "PREF_BATTERY", 15);

        broadcasts.sendBroadcastSync(new Intent("UART.ACTION_GATT_CONNECTED"));
        assertEquals(R.drawable.power_inner_2, shadowOf(battery.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.low_power_text).getVisibility());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("宝蛋儿的电量低于20%，请及时给设备充电",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        // A second connect shows no new alert: the latest dialog is still the dismissed one.
        broadcasts.sendBroadcastSync(new Intent("UART.ACTION_GATT_CONNECTED"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        broadcasts.sendBroadcastSync(new Intent("UART.ACTION_GATT_DISCONNECTED"));
        // On disconnect, the battery view shows the broken-link icon instead of a band.
        assertEquals(R.drawable.icon_bluetooth_break, shadowOf(battery.getBackground()).getCreatedFromResId());
    }

    @Test
    public void headerShowsTheDefaultChildTheBackendHolds() {
        signIn();
        Map<String, String> other;
        synchronized (backend) {
            // Child 101 is a copy of child 100 with another name, not marked default.
            other = new HashMap<>(backend.children.get("100"));
            other.put("childId", "101");
            other.put("childName", "乐乐");
            other.put("isDefault", "0");
            backend.children.put("101", other);
        }
        MainActivity main = openMain();
        TextView title = main.findViewById(R.id.main_header_title);
        // The header shows child 100, the one marked default.
        assertEquals("豆豆", title.getText().toString());

        // Moves the default flag to child 101. The posted change event makes the screen refetch
        // and save the new default id.
        synchronized (backend) {
            backend.children.get("100").put("isDefault", "0");
            other.put("isDefault", "1");
        }
        EventManager.getInstance().post(new EventConst.ChildChangeEvent());
        idle();
        assertEquals("乐乐", title.getText().toString());
        assertEquals("101", SharedPrefsManager.getStringPreference(app, "PREF_DEFAULT_CHILD_ID"));
        assertEquals(BabyInfoActivity.class.getName(), tap(main, R.id.main_header_right_button));
    }

    /** Reopened "connected", the home screen compares the firmware the device reported (0x12) with the backend's newest. */
    private String firmwareHint(ActivityController<MainActivity> main) {
        // Delivers the "connected" extra to the open screen. The wait and idle let the version
        // comparison run and toast.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("connected", true));
        idleFor(500);
        idle();
        return toast();
    }

    @Test
    public void firmwareHintShowsForAnOlderDeviceFirmwareOnly() {
        signIn();
        backend.setFirmware("1.0.4");
        // The device reports 1.0.3 and the backend's newest is 1.0.4, so an update hint is due.
        connectDevice().firmware = "1.0.3";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("1.0.3", SharedPrefsManager.getStringPreference(app, "PREF_LOCAL_FIRMWARE"));
        // "固件版本有更新…": a newer firmware exists, update it in the system settings.
        assertEquals("固件版本有更新，请前往系统设定进行更新", firmwareHint(main));

        backend.setFirmware("1.0.3");
        // Clears the earlier toast so that a null result means no hint was shown.
        ShadowToast.reset();
        assertNull(firmwareHint(main));
    }

    @Test
    public void guideEntryOpensItsDialog() {
        signIn();
        MainActivity main = openMain();
        main.findViewById(R.id.main_header_left_button).performClick();
        main.findViewById(R.id.icon_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        // The guide is built from the intent the home screen started.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, help).setup().get();
        assertEquals("用户指南", ((TextView) guide.findViewById(R.id.header_title)).getText().toString());

        guide.findViewById(R.id.guide_fast_measure).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title reads "额头极速测温" (forehead fast measure), and the body starts with step
        // 1).
        assertEquals("额头极速测温", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.alert_detail)).getText().toString().startsWith("1) 将“宝蛋儿”的测温窗口"));
        ImageView gif = dialog.findViewById(R.id.alert_image);
        // Glide loads the GIF asynchronously, so idle before checking the drawable.
        idle();
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        dialog.findViewById(R.id.alert_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
