/*
 * Tests the settings and version screens: whether a newer firmware is flagged, and the upgrade
 * that downloads the archive and hands it to DfuService. connect sets the newest version the
 * backend reports before the device connects, so the version check sees it. offerAndConfirm puts
 * the archive in OSS, mounts external storage and opens VersionActivity from the settings row. It
 * also checks the versions shown there. upgrade taps the firmware line and confirms the dialog;
 * the tests then check the download, the DFU intent, the completion broadcast and the refusals
 * when no device is bound or connected.
 */
package com.solderio.egg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solderio.egg.dfu.DfuService;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.MyOssClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.Oss;
import stubs.Thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestCase {
    /**
     * Archive content put in OSS; the downloaded file is compared against exactly these bytes.
     */
    private static final byte[] ZIP = {0x50, 0x4B, 0x03, 0x04, 1, 2, 3};
    private Thermometer thermometer;

    /** A bound thermometer with firmware 1.0.4, connected through BluetoothService; the backend names newest. */
    private void connect(String newest) {
        signIn();
        backend.setFirmware(newest);
        thermometer = connectDevice();
    }

    /**
     * The click on row must start an activity of type screen; idle() then runs the new screen's
     * queued work before the caller asserts on it.
     */
    private <T extends Activity> T open(Class<T> screen, Activity from, int row) {
        from.findViewById(row).performClick();
        T activity = next(from, screen);
        idle();
        return activity;
    }

    @Test
    public void redPointShowsForAnOlderFirmware() {
        // The backend offers 1.0.5 against the device's 1.0.4, so the point must be visible.
        connect("1.0.5");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.red_point).getVisibility());
    }

    /** The version screen opened from settings, offering newest; the firmware line tapped and confirmed. */
    private VersionActivity offerAndConfirm(String newest) {
        connect(newest);
        // The key follows firmware/<version>.zip, e.g. firmware/1.0.5.zip for newest 1.0.5, which
        // is the name the download is later expected under.
        Oss.start().put(MyOssClient.BUCKET_NAME, "firmware/" + newest + ".zip", ZIP);
        MyOssClient.init();
        idle();
        // The download target lies under Environment.getExternalStorageDirectory(), so storage is
        // reported mounted before the screens open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        VersionActivity version = open(VersionActivity.class, setting, R.id.setting_version);
        assertEquals("1.0.0", ((TextView) version.findViewById(R.id.version_app)).getText().toString());
        assertEquals("1.0.4", ((TextView) version.findViewById(R.id.version_firmware)).getText().toString());
        assertEquals(View.VISIBLE, version.findViewById(R.id.red_point).getVisibility());
        return version;
    }

    private void upgrade(VersionActivity version) {
        version.findViewById(R.id.version_firmware).performClick();
        // Executes pending fragment transactions so a dialog shown through one exists before
        // ShadowDialog.getLatestDialog() reads it.
        version.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void confirmedUpgradeStartsDfuWithTheZipFromOss() throws Exception {
        VersionActivity version = offerAndConfirm("1.0.5");
        File zip = new File(Environment.getExternalStorageDirectory(), "Baodaner/firmware/1.0.5.zip");
        // The file is absent beforehand, so the byte check below proves that the upgrade itself
        // wrote it.
        assertFalse(zip.exists());
        upgrade(version);
        // Waits for a recorded service start; the file is expected to be complete by then, as the
        // byte comparison checks.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("正在进行固件升级", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertArrayEquals(ZIP, Files.readAllBytes(zip.toPath()));
        // The DFU intent must name DfuService, the bound MAC and the path of the downloaded zip.
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // the service's report of a finished upgrade
        LocalBroadcastManager.getInstance(version).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC));
        // Lets the receiver handle the broadcast before the toast, version line and dialog are
        // checked.
        idle();
        assertEquals("固件升级成功", toast());
        assertEquals("1.0.5", ((TextView) version.findViewById(R.id.version_firmware)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MAC, SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_MAC"));     // still bound
    }

    @Test
    public void prepareDfuStopsWithoutABoundOrConnectedDevice() {
        VersionActivity version = offerAndConfirm("1.0.6");
        // An empty bound MAC counts as no bound device, so the upgrade is refused with the
        // not-bound toast.
        SharedPrefsManager.setStringPreference(app, "PREF_BLUETOOTH_MAC", "");
        upgrade(version);
        assertEquals("未绑定设备，不能进行更新", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The MAC is restored so that the connection check is reached this time and gives its own
        // toast.
        SharedPrefsManager.setStringPreference(app, "PREF_BLUETOOTH_MAC", MAC);
        thermometer.disconnect();
        idle();
        upgrade(version);
        assertEquals("蓝牙设备未连接，不能进行更新", toast());
        // Neither refusal may have started DfuService.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
