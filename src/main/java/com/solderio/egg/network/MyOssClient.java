/*
 * Keeps a single static OSS client built from temporary STS credentials that the server issues.
 * init() fetches the key id, secret and token asynchronously through UserService.getOssToken() and
 * stores them in the shared static fields. getOSS() either builds the client from those fields or,
 * when a fetch is due, starts one. getBaseUrl() derives the bucket's host from the endpoint.
 */
package com.solderio.egg.network;

import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.model.OssTokenResponse;

public class MyOssClient {
    private static final String TAG = "MyOssClient";

    /**
     * Can be overridden through the egg.oss.endpoint system property.
     */
    private static final String ENDPOINT = System.getProperty("egg.oss.endpoint", "https://oss-cn-beijing.aliyuncs.com/");
    public static final String PORTRAIT = "portrait/";  // 头像
    public static final String FEEDBACK = "feedback/";  // 反馈
    public static final String FIRMWARE = "firmware/";  // 固件
    public static final String CODE = "code/";  // 校验码

    public static final String BUCKET_NAME = "examplebucket" ;

    private static OSS oss = null;

    private static String accessKeyId;

    private static String accessKeySecret;

    private static String securityToken;

    private MyOssClient() {}

    /**
     * Returns null until the first token reply, because init() only enqueues the request. Traced:
     * the first call finds nothing stored, starts a fetch and returns null; after the reply, the
     * next call builds and returns a client; the call after that returns the same client and
     * starts another fetch.
     */
    @Nullable
    public static OSS getOSS() {
        if (oss != null || accessKeyId == null || accessKeySecret == null || securityToken == null) {
            init();
        } else {
            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,
                    accessKeySecret, securityToken);
            oss = new OSSClient(BabyApplication.getAppContext(), ENDPOINT, credentialProvider);
        }

        return oss;
    }

    /**
     * String.replace changes every "oss-" in the endpoint, so the default endpoint gains the
     * examplebucket. prefix on its host.
     */
    public static String getBaseUrl() {
        return ENDPOINT.replace("oss-", (BUCKET_NAME + ".oss-"));
    }

    public static void init() {
        // Fetches the credentials while any is missing, and again each time getOSS() hands out a
        // built client, since they are temporary. A reply drops that client, so the next getOSS()
        // builds one with them; a failed fetch leaves both as they were, and the next call retries.
        if (oss != null || accessKeyId == null || accessKeySecret == null || securityToken == null) {
            RetrofitClient.getInstance().create(UserService.class).getOssToken().enqueue(new RequestListener<OssTokenResponse>() {
                @Override
                protected void onSuccess(OssTokenResponse response) {
                    accessKeyId = response.accessKeyId;
                    accessKeySecret = response.accessKeySecret;
                    securityToken = response.securityToken;
                    oss = null;
                }

                @Override
                protected void onFailure(String msg) {
                    Log.e(TAG, "getOssToken failed! msg = " + msg);
                }
            });
        }
    }
}
