/*
 * Shows a contact screen whose QR code image comes from OSS storage. It presigns a URL for the
 * fixed key code/code.jpg and hands it to ImageManager. If there is no OSS client, it shows a
 * network error message and stops.
 */
package com.solderio.egg;

import android.os.Bundle;
import android.widget.ImageView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.network.MyOssClient;

public class ContactActivity extends BaseActivity {
    private static final String CODE_NAME = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        initBackButton();
        initTitle("联系我们");
        ImageView qrCodeView = (ImageView)findViewById(R.id.qr_code);

        try {
            OSS oss = MyOssClient.getOSS();
            if (oss == null) {
                showMessage("网络异常，微信二维码获取失败");
                return;
            }
            // The expiry is given in seconds, so 30 * 60L is 1800 seconds, which is 30 minutes.
            String url = oss.presignConstrainedObjectURL(MyOssClient.BUCKET_NAME, "code/code.jpg", 30 * 60L);
            ImageManager.getInstance().showAvatarImage(url, qrCodeView, R.drawable.bg_transparent);
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }
}
