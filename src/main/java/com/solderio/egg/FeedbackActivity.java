/*
 * Collects feedback text and an optional gallery image, and sends them separately. The image is
 * uploaded to an OSS bucket under "feedback/" with a timestamp file name. The text goes to the
 * server through Retrofit, together with the user name and the image's URL, or an empty string
 * when no image was picked. The image picker writes uploadFilePath, and uploadFeedbackData reads
 * it to decide whether to start the upload and which URL to send.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.MyOssClient;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UserService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Feedback via this Activity, the feedback data includes the text and
 * an optional image which is uploaded to OSS; the text is sent to the server.
 */

public class FeedbackActivity extends BaseActivity {

    private static final String TAG = "FeedbackActivity";

    private EditText feedbackText;
    private ImageView uploadImg;
    private Button uploadBtn;
    //the filePath of the selected img
    private String uploadFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initBackButton();
        initTitle("问题反馈");
        initView();
    }

    private void initView(){
        feedbackText = (EditText)findViewById(R.id.feedback_text);
        uploadImg = (ImageView)findViewById(R.id.upload_imgview);
        uploadBtn = (Button)findViewById(R.id.upload_button);
        uploadImg.setOnClickListener(new View.OnClickListener() {
            //launch the Image choosing event
            @Override
            public void onClick(View v) {
                getPhotoFromGallery();
            }
        });

        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadFeedbackData();
            }
        });
    }

    private void getPhotoFromGallery(){
        // ACTION_PICK filtered to images opens a gallery chooser. The result comes back to
        // onActivityResult under Constant.GALLERY_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        startActivityForResult(intent, Constant.GALLERY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == Constant.GALLERY_REQUEST_CODE && data != null){
            uploadFilePath = CommonUtil.uri2FilePath(data.getData(), this);
            ImageManager.getInstance().showAvatarImage("file://" + uploadFilePath, uploadImg, R.drawable.upload_img);
        }
        else{
            showMessage("获取图片失败");
        }
    }

    private void uploadFeedbackData(){
        String text = feedbackText.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The name is computed once so that the OSS object key and the URL sent with the text
        // point to the same file, e.g. "feedback/20xx..._HHmmss.jpg".
        String imgName = sdf.format(new Date()) + ".jpg";
        //set the img name be the "feedback/yyyyMMdd_HHmmss.jpg"
        if(uploadFilePath != null){
            PutObjectRequest put = new PutObjectRequest(MyOssClient.BUCKET_NAME, "feedback/" + imgName, uploadFilePath);
            // set progress callback
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                }
            });
            OSS oss = MyOssClient.getOSS();
            // When no OSS client is available, the image step is skipped with a message. The text
            // below is still sent, including the URL of the image that was not uploaded.
            if(oss != null) {
                oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.d("PutObject", "UploadSuccess");

                        Log.d("ETag", result.getETag());
                        Log.d("RequestId", result.getRequestId());
                        // UI calls in the OSS completion callback are posted through runOnUiThread
                        // rather than run directly inside the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("上传成功");
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("上传失败");
                            }
                        });
                        // request exception
                        if (clientExcepion != null) {
                            // 本地异常执行一些操作
                            clientExcepion.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }
                    }
                });
            }
            else{
                showMessage("文件服务异常，请稍后再试");
            }
        }

        // Empty text stops the server call but not an image upload already started above.
        if(text.equals("")){
            showMessage("反馈内容不能为空");
        }
        else{
            String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
            // The image URL is built from the OSS base URL plus the same key used for the upload.
            // It is an empty string when no image was chosen.
            RetrofitClient.getInstance().create(UserService.class).sendFeedbackData(username,
                    text, uploadFilePath == null ? "" : MyOssClient.getBaseUrl() + "feedback/" + imgName).enqueue(new RequestListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse response) {
                    Log.d(TAG, "upload feedback text success!");
                }

                @Override
                protected void onFailure(String msg) {
                    Log.e(TAG, "upload feedback text failed!");
                }
            });

            // The activity closes right after enqueuing, without waiting. The server result is
            // only logged.
            finish();
        }
    }
}
