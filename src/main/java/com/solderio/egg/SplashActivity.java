/*
 * Shows the splash screen, sets up crash and upgrade reporting, then after two seconds opens the
 * login or main screen based on the stored first-start flag and username. In the same call it
 * resends Bluetooth readings kept in a local file after earlier failed uploads: the file is read
 * and emptied, each valid line is posted to two endpoints, and a failure on the first endpoint
 * writes the line back so a later start tries it again.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.FileUtil;
import com.solderio.egg.utils.UIUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.util.List;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        UIUtils.setStatusBarTranslucent(this);
        String appId = "YOUR_BUGLY_APP_ID";
        Bugly.init(getApplicationContext(), appId, false);
        Beta.checkUpgrade();
        // The battery preference is reset to 100 on every start of this screen.
        SharedPrefsManager.setIntegerPreference(
                this, "PREF_BATTERY", 100);
        // The Handler uses the main thread's looper; after 2000 ms it opens the next screen and
        // finishes the splash so it leaves the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isFirstStart = SharedPrefsManager.getBooleanPreference(
                        SplashActivity.this,
                        "PREF_FIRST_START", true);
                String username = SharedPrefsManager.getStringPreference(
                        SplashActivity.this, "PREF_USERNAME");

                // Login is chosen when the first-start flag is true (its default when unset) or
                // the username is null or empty; only a false flag with a non-empty name leads to
                // the main screen.
                if ((isFirstStart) || (username == null) || ("".equals(username))) {
                    Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
                    SplashActivity.this.startActivity(loginIntent);
                    finish();
                } else {
                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    SplashActivity.this.startActivity(mainIntent);
                    finish();
                }
            }
        }, 2000);

        File file = FileUtil.openOrCreateFile(
                FileUtil.DATA_DIR + "/" + FileUtil.MAIN_DIR + "/" + FileUtil.FAILED_BLUETOOTH_DATA_FILE);
        List<String> datas = FileUtil.readlines(file);
        // Lines are read into memory and the file is emptied before any upload, so only lines that
        // fail again are written back.
        FileUtil.clearFile(file);
        for (final String data : datas)
        {
            // split drops trailing empty fields, so a line ending in a comma has fewer than six
            // fields and is rejected below.
            String params[] = data.split(",");
            // Each line must hold exactly six comma-separated fields, the first a millisecond
            // timestamp. Any other line is dropped and the loop goes on with the next.
            if (params.length != 6 || !params[0].matches("\\d{1,18}"))
            {
                Log.e(TAG, "fail data format error!");
                continue;
            }
            // Each line starts two asynchronous uploads: this one passes the six fields in file
            // order, and the second passes fields 2, 3, the timestamp in whole seconds and field
            // 1, e.g. 1500123 ms becomes 1500; the 18-digit check keeps Long.parseLong from
            // failing.
            RetrofitClient.getInstance().create(DataService.class).
                    postContinueBluetoothDataWithTime(params[0], params[1], params[2],
                            params[3], params[4], params[5]).
                    enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            Log.d(TAG, "upload temperature success");
                        }

                        @Override
                        protected void onFailure(String msg) {
                            // The failed line is written to the same file again, so it is sent on
                            // a later start.
                            File file = FileUtil.openOrCreateFile(
                                    FileUtil.DATA_DIR + "/" + FileUtil.MAIN_DIR + "/" + FileUtil.FAILED_BLUETOOTH_DATA_FILE);
                            FileUtil.writeLine(file, data);
                            Log.e(TAG, "uploadBluetoothData failed ! msg = " + msg);
                        }
                    });

            // 同时通过老接口上传
            RetrofitClient.getInstance().create(DataService.class)
                    .postContinueBluetoothData(params[2], params[3],
                            String.valueOf((Long.parseLong(params[0]) / 1000)),
                            params[1])
                    .enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse response) {
                            Log.d(TAG, "upload temperature success ! old interface");
                        }

                        @Override
                        protected void onFailure(String msg) {

                        }
                    });
        }
    }
}
