/*
 * Shows the app version and the connected device's firmware version, and runs a firmware update
 * over Bluetooth. When the device is connected, onCreate sends a one-byte request, and the reply
 * arrives as local broadcasts whose chunks are put together into a six-byte record. That record
 * sets the battery preference and the hardware and firmware version strings, then asks the server
 * whether a different firmware exists. If one does, a red dot appears; tapping the firmware text
 * and confirming shows a progress dialog, reuses or downloads the zip from OSS, and starts the DFU
 * service for the bound MAC address. DFU listener callbacks and Bluetooth state events then
 * advance, restart or end the update.
 */
package com.solderio.egg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.dfu.DfuService;
import com.solderio.egg.dialog.FirmwareUpdateConfirmDialog;
import com.solderio.egg.dialog.FirmwareUpdateDialog;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.MyOssClient;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UpdateService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.BaodanerUtil;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class VersionActivity extends BaseActivity implements FirmwareUpdateConfirmDialog.FirmwareConfirmClickListener{

    private static final String TAG = "VersionActivity";
    private String appVersion;
    private TextView mTvVerApp;
    private TextView mTvVerFirmware;
    private ImageView mRedPointImage;
    private String firmwareFilePath;
    private String newFirmwareVersion;

    /**
     * pos counts how many bytes of the current six-byte record are already in buf_data. It
     * survives across broadcasts, so one record may arrive split over several intents.
     */
    int pos = 0;
    byte[] buf_data = new byte[6];

    /**
     * Placeholder text shown until the record arrives; onCreate swaps it for a failure message
     * when no device is connected.
     */
    private String hardwareVersion = "获取中";
    private String firmwareVersion = "获取中";

    /**
     * isInDfuMode makes the enabling-DFU progress bump happen once and lets a GATT connect restart
     * the update; isStarting stops a second connect from restarting it again. onDfuCompleted
     * clears both.
     */
    private boolean isInDfuMode = false;
    private boolean isStarting = false;

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BLUETOOTH_SYSTEM_INFO")) {
                Log.i(TAG, "SYSTEM_INFO PACK RECEIVE");
                byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
                // Copies only as many bytes as fit in the free slots. For example, with pos 4 and
                // a 4-byte chunk, two bytes are copied, pos becomes 8, and the branch below resets
                // it to 0, so that record is dropped.
                for (int i=0; i< txValue.length; i++){
                    if (pos + i < 6) {
                        buf_data[pos + i] = txValue[i];
                    } else {
                        break;
                    }
                }
                pos = pos + txValue.length;
                if (pos == 6){
                    // Worked example: ints {x, 80, 2, 1, 3, 5} store battery 80, hardware "2.0.0"
                    // and firmware "1.3.5"; index 0 is not used here.
                    int[] buf = CommonUtil.bytesToDecimal(buf_data,buf_data.length);
                    SharedPrefsManager.setIntegerPreference(VersionActivity.this,"PREF_BATTERY",buf[1]);
                    hardwareVersion = buf[2] +".0.0";
                    firmwareVersion = buf[3]+"."+buf[4]+"."+buf[5];
                    mTvVerFirmware.setText(firmwareVersion);
                    // Resetting pos lets the next record start at slot 0. The update check runs
                    // after every complete record, once hardwareVersion holds a real value.
                    pos = 0;
                    checkFirmwareUpdate();
                } else if (pos > 6){
                    pos = 0;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        Log.i(TAG, "onCreate()");
        initBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver is removed before finishing; onDestroy removes it again inside a
                // try block that catches and logs any exception.
                LocalBroadcastManager.getInstance(VersionActivity.this).unregisterReceiver(UARTStatusChangeReceiver);
                finish();
            }
        });
        initTitle("版本信息");
        // Registering before the request below is sent means the device's reply cannot arrive
        // while no receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

        mTvVerApp = (TextView) findViewById(R.id.version_app);
        mTvVerFirmware = (TextView) findViewById(R.id.version_firmware);
        mRedPointImage = (ImageView) findViewById(R.id.red_point);

        mTvVerFirmware.setOnClickListener(firmwareUpdateClickListener);
        appVersion = getVersionName(VersionActivity.this);
        mTvVerApp.setText(appVersion);

        // The 0x12 request is sent only when the application reports a connection. Otherwise no
        // record ever comes, so checkFirmwareUpdate is never reached and the firmware text keeps
        // the failure message.
        if(((BabyApplication)getApplication()).isConnect()) {
            byte[] startSignal = {0x12};
            CommonUtil.sendSignal(VersionActivity.this, startSignal);
        }else{
            hardwareVersion = "设备未连接，获取失败";
            firmwareVersion = "设备未连接，获取失败";
            mTvVerFirmware.setText(firmwareVersion);
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_SYSTEM_INFO");
        return intentFilter;
    }

    /**
     * 返回当前程序版本名
     */
    private String getVersionName(Context context) {
        // Stays null when the package lookup throws; a null appVersion then makes
        // checkFirmwareUpdate skip the server call.
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void checkFirmwareUpdate() {
        // Code "200" with a message different from the current firmware string makes that message
        // the new version and shows the red dot. A matching version leaves newFirmwareVersion
        // untouched, "400" shows a message, and any other code is ignored.
        if (appVersion != null && hardwareVersion != null) {
            RetrofitClient retrofitClient = RetrofitClient.getInstance();
            UpdateService updateService = retrofitClient.create(UpdateService.class);
            updateService.checkFirmwareUpdate(appVersion, hardwareVersion).enqueue(new RequestListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse response) {
                    if (response.code.equals("200") && !firmwareVersion.equals(response.message)) {
                        newFirmwareVersion = response.message;
                        mRedPointImage.setVisibility(View.VISIBLE);
                    }else if(response.code.equals("400")){
                        showMessage("版本号不存在");
                    }
                }

                @Override
                protected void onFailure(String msg) {
                    showMessage("获取固件更新失败，请检查网络");
                }
            });
        }
    }

    View.OnClickListener firmwareUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps do nothing until a newer version is known. The dialog opens only when the
            // helper reports no other service running.
            if(newFirmwareVersion != null){
                if(!BaodanerUtil.checkOtherServiceRunningAndAlert(VersionActivity.this)) {
                    FirmwareUpdateConfirmDialog confirmDialog = new FirmwareUpdateConfirmDialog();
                    confirmDialog.show(getFragmentManager(), TAG);
                }
            }
        }
    };

    @Override
    public void onPositiveBtnClick() {//确认升级
        // Each confirmation creates a new dialog. The download, the DFU callbacks and the error
        // paths all advance or cancel this field, so it must be set before downloadUpdateFile
        // runs.
        updateProgressDialog = new FirmwareUpdateDialog(this);
        updateProgressDialog.show();
        downloadUpdateFile();
    }

    @Override
    public void onNegativeBtnClick() {

    }

    private FirmwareUpdateDialog updateProgressDialog;

    /**
     * 下载升级包
     */
    private void downloadUpdateFile() {
        String defaultDir = CommonUtil.getDefaultStorageDirectory();
        if (defaultDir == null) {
            showMessage("手机外存储设备异常");
            updateProgressDialog.cancel();
            return;
        }
        // The file name comes from the server's version string. The containment check below
        // rejects a value such as "../x" whose canonical path would leave the firmware directory.
        File firmwareDir = new File(defaultDir + "/Baodaner/firmware");
        String filePath = defaultDir + "/Baodaner/firmware/" + newFirmwareVersion + ".zip";
        File newFirmwareFile = new File(filePath);
        if (!isInsideDirectory(firmwareDir, newFirmwareFile)) {
            showMessage("下载固件升级包失败");
            updateProgressDialog.cancel();
            return;
        }
        firmwareFilePath = filePath;
        // A zip already on disk is reused without downloading. It gets the same 20-step progress
        // bump that the download path adds after writing.
        if (newFirmwareFile.exists()) {
            updateProgressDialog.incrementProgressBy(20);
            showMessage("开始DFU");
            startToUpdate();
        } else {
            downloadFromOss();
        }
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Adding the separator stops a sibling such as ".../firmware2/a.zip" from passing the
            // prefix test. Canonical paths resolve ".." and links, and an IOException counts as
            // outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadFromOss() {
        // The remote key matches the local file name, placed under "firmware/".
        GetObjectRequest get = new GetObjectRequest(MyOssClient.BUCKET_NAME, "firmware/" + newFirmwareVersion + ".zip");

        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                OSSLog.logDebug("getobj_progress: " + currentSize + "  total_size: " + totalSize, false);
            }
        });

        OSS oss = MyOssClient.getOSS();
        // Without a client, the update ends at once with a message and the dialog is closed.
        if(oss == null){
            showMessage("网络异常，下载失败");
            updateProgressDialog.cancel();
        }else {
            oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // The stream is written inside the completion callback. Showing the message
                    // and starting DFU are posted to the main looper, and a write failure reports
                    // through runOnUiThread.
                    if (writeFileToDisk(result.getObjectContent(), result.getContentLength(), firmwareFilePath)) {
                        updateProgressDialog.incrementProgressBy(20);
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage("开始DFU");
                                        startToUpdate();
                                    }
                                });
                    } else {
                        Log.e(TAG, "response error! code = " + result);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("下载固件升级包失败");
                                updateProgressDialog.cancel();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // 请求异常
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }
                    // Both exception kinds are only logged, and the only visible result is the
                    // closed progress dialog.
                    updateProgressDialog.cancel();
                }
            });
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; fileSize is used only in the
     * log line. Any exception deletes the partial file and returns false. The finally block closes
     * both streams whatever happened and ignores errors from closing.
     */
    private boolean writeFileToDisk(InputStream in, long fileSize, String path) {
        File newFile = null;
        OutputStream out = null;
        try {
            newFile = FileUtil.openOrCreateFile(path);

            out = new FileOutputStream(newFile);
            byte[] fileReader = new byte[4096];

            long fileSizeDownloaded = 0;

            while (true) {
                int read = in.read(fileReader);

                if (read == -1) {
                    break;
                }

                out.write(fileReader, 0, read);

                fileSizeDownloaded += read;

                Log.i(TAG, "file downloading : " + fileSizeDownloaded + " of " + fileSize);
            }

            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (newFile != null) {
                newFile.delete();
            }
            showMessage("存储固件升级包时发生错误");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                in.close();
            } catch (IOException ignore) {
            }
        }
        return false;
    }

    private void startToUpdate() {
        // prepareDFU shows its own reason for failing, so this branch only closes the dialog.
        if(prepareDFU()) {
            startDFU();
        }else{//出错
            updateProgressDialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress listener is registered only while the activity is resumed, so DFU events
        // sent while it is paused do not reach this activity.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    BluetoothDevice mSelectedDevice;

    private boolean prepareDFU(){
        // Checks run in order: bound MAC, live connection, firmware file, then other services.
        // mSelectedDevice is set from the MAC before the connection check, and startDFU and
        // onDfuAborted later read it.
        String macAddress = SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_MAC");
        if (macAddress == null || macAddress.equals("")) {
            showMessage("未绑定设备，不能进行更新");
            return false;
        }
        final BluetoothManager mBluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        mSelectedDevice = mBluetoothAdapter.getRemoteDevice(macAddress);

        boolean connectionState = ((BabyApplication)getApplication()).isConnect();
        if (!connectionState) {
            showMessage("蓝牙设备未连接，不能进行更新");
            return false;
        }

        if (firmwareFilePath == null || !new File(firmwareFilePath).exists()) {//固件包文件不存在
            showMessage("找不到固件更新包");
            return false;
        }

        // Returns true only when the helper finds no other service running, after it has shown its
        // alert.
        return !BaodanerUtil.checkOtherServiceRunningAndAlert(this);
    }

    DfuServiceController controller;

    private void startDFU() {
        Log.i(TAG, "start dfu , address = " + mSelectedDevice.getAddress());
        // Targets the bound address with keepBond false and the zip at firmwareFilePath. The
        // returned controller is kept so a GATT disconnect in onEvent can abort the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                .setDeviceName(mSelectedDevice.getName())
                .setKeepBond(false);
        starter.setZip(firmwareFilePath);
        controller = starter.start(this, DfuService.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (dfuTargScan != null) {      // still running when no DfuTarg appeared
            ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().stopLeScan(dfuTargScan);
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyDown;
        // Only the first back-key event unregisters the receiver, finishes and consumes the key;
        // repeats and other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            LocalBroadcastManager.getInstance(VersionActivity.this).unregisterReceiver(UARTStatusChangeReceiver);
            finish();
            keyDown = true;
        } else {
            keyDown = super.onKeyDown(keyCode, event);
        }
        return keyDown;
    }

    /**
     * initialDeviceAddress keeps the address from before an abort so completion can restore it.
     * dfuTargScan keeps the LE scan callback so onDestroy can stop that scan.
     */
    private String initialDeviceAddress;
    private BluetoothAdapter.LeScanCallback dfuTargScan;

    /**
     * The progress dialog receives 20 when the file is ready, 10 on starting, 10 on started, 10
     * once on enabling DFU mode, 10 on a restarting reconnect, 1 per progress event and 5 per
     * disconnect. Completion sets it straight to 200.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.i(TAG, "onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            Log.i(TAG, "onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarting");
            updateProgressDialog.incrementProgressBy(10);
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Log.i(TAG, "onDfuProcessStarted");
            updateProgressDialog.incrementProgressBy(10);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.i(TAG, "onEnablingDfuMode");
            Log.i(TAG, "onEnablingDfuMode deviceAddress = " + deviceAddress);
            // The flag keeps this bump to one even if enabling is reported again, and it also arms
            // the restart path in onEvent.
            if (!isInDfuMode) {
                isInDfuMode = true;
                updateProgressDialog.incrementProgressBy(10);
            }
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
                                      final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.i(TAG, "onProgressChanged");
            updateProgressDialog.incrementProgressBy(1);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.i(TAG, "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.i(TAG, "onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            Log.i(TAG, "onDeviceDisconnected");
            updateProgressDialog.incrementProgressBy(5);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.i(TAG, "onDfuCompleted");
            isInDfuMode = false;
            isStarting = false;
            // Setting 200 fills the bar whatever the increments added, before the dialog is
            // closed.
            updateProgressDialog.setProgress(200);
            updateProgressDialog.cancel();
            mRedPointImage.setVisibility(View.INVISIBLE);
            // The new version becomes the current one and the pending version is cleared, so later
            // taps do nothing until another check finds a newer version.
            firmwareVersion = newFirmwareVersion;
            newFirmwareVersion = null;
            mTvVerFirmware.setText(firmwareVersion);
            showMessage("固件升级成功");
            // Only an abort moved the binding to the DFU address; give the device's own one back.
            if (initialDeviceAddress != null) {
                SharedPrefsManager.setStringPreference(VersionActivity.this, "PREF_BLUETOOTH_MAC", initialDeviceAddress);
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.i(TAG, "onDfuAborted");
            // After an abort, the bound MAC is replaced with the device address whose last byte is
            // raised by one (for example, ending "A1" becomes "A2"). An LE scan is then started
            // that stops itself once it sees a device named "DfuTarg".
            initialDeviceAddress = mSelectedDevice.getAddress();
            SharedPrefsManager.setStringPreference(VersionActivity.this, "PREF_BLUETOOTH_MAC", incrementAddress(initialDeviceAddress));

            final BluetoothManager _bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = _bluetoothManager.getAdapter();
            bluetoothAdapter.startLeScan(dfuTargScan = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device.getName() != null) {
                        if (device.getName().equals("DfuTarg")) {
                            Log.d(TAG, "DfuTarg found");
                            bluetoothAdapter.stopLeScan(this);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.i(TAG, "onError");
            showMessage("升级失败");
            updateProgressDialog.cancel();
        }
    };

    /**
     * 将地址最后一个字节加 1（十六进制，溢出时回绕）
     */
    private String incrementAddress(String initialDeviceAddress) {
        // Reads the last two hex characters, adds one, and keeps two digits. For example, "FF"
        // gives 256, which is "100" and is cut to "00"; "09" gives "A", which is padded to "0A". A
        // final pair that is not hex makes parseInt throw.
        String lastS = initialDeviceAddress.substring(initialDeviceAddress.length()-2);
        int i = Integer.parseInt(lastS, 16);
        i++;
        String iS = Integer.toHexString(i).toUpperCase();
        if (iS.length() > 2) {
            iS = iS.substring(1);
        }
        if (iS.length() == 1) {
            iS = "0" + iS;
        }
        return initialDeviceAddress.substring(0, initialDeviceAddress.length()-2) + iS;
    }

    /**
     * On a GATT disconnect while in DFU mode, the running update is aborted through the
     * controller. On a GATT connect while in DFU mode, a restart that has not yet begun sets
     * isStarting, adds 10 progress and calls startToUpdate, which checks every precondition again
     * and launches a new DFU.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        String action = event.getData().toString();
        switch (action) {
            case "UART.ACTION_GATT_DISCONNECTED":
                Log.d(TAG, "receive bluetooth disconnect broadcast");
                if (isInDfuMode) {//正在检测dfu，蓝牙断开则中断dfu
                    if (controller != null) {
                        controller.abort();
                    }
                }
                break;
            case "UART.ACTION_GATT_CONNECTED":
                // The null check covers a connect event that arrives before any update dialog has
                // been created.
                if (isInDfuMode && !isStarting && updateProgressDialog != null) {
                    isStarting = true;
                    updateProgressDialog.incrementProgressBy(10);
                    startToUpdate();
                }
                break;
        }
    }
}
