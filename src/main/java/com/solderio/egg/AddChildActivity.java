/*
 * A form for registering a child: nickname typed in, birthday, sex, blood type, height and weight
 * chosen from popup pickers, and an optional avatar chosen through an image selector. Submitting
 * validates the fields, builds a Child model, turns it into a map and sends it through
 * BabyService.addChild. On a "200" reply the returned message is taken as the new child id. It is
 * stored as the default child, used as the key for an optional asynchronous OSS avatar upload, and
 * then nextActivity navigates away. The avatar file must be picked (onActivityResult) before
 * submitting for it to be uploaded, and isUploading blocks a second submit while a request is
 * pending.
 */
package com.solderio.egg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.MyOssClient;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.Child;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.TimeUtil;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.yongchun.library.view.ImageSelectorActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * 新增孩子信息的activity
 */
public class AddChildActivity extends BaseActivity {
    private CircleImageView avatarView;
    private Button uploadAvatar;

    private View heightViewContainer;
    private TextView heightView;
    private View weightViewContainer;
    private TextView weightView;
    private EditText nicknameView;
    private View birthdayViewContainer;
    private View sexViewContainer;
    private TextView birthdayView;
    private TextView sexView;

    private View bloodViewContainer;
    private TextView bloodView;

    private Button confirmButton;

    /**
     * Set only by onActivityResult; while null, a successful submit skips the avatar upload.
     */
    private File file;

    /**
     * Chooses the navigation branch in nextActivity: onboarding flow versus returning to a caller.
     */
    private boolean fromLogin;
    private String username;

    /**
     * Sex picker entries; index 0 is the value the picker starts on.
     */
    private ArrayList<String> options1Items = new ArrayList<String>();
    private ArrayList<String> bloodOptions1Items = new ArrayList<String>();

    private ArrayList<String> heightOptions1Items = new ArrayList<String>();
    private ArrayList<ArrayList<String>> heightOptions2Items = new ArrayList<ArrayList<String>>();
    private ArrayList<String> weightOptions1Items = new ArrayList<String>();
    private ArrayList<ArrayList<String>> weightOptions2Items = new ArrayList<ArrayList<String>>();

    /**
     * Set before the addChild request and cleared in both its callbacks, so repeated taps send at
     * most one request at a time.
     */
    private boolean isUploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child);

        initBackButton();
        initTitle("添加宝贝");

        // Passed through unchanged into model.isDefault; it may be null if the caller did not
        // supply it.
        final String isDefault = getIntent().getStringExtra("isDefault");
        fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        username = getIntent().getStringExtra("username");

        avatarView = (CircleImageView) findViewById(R.id.add_child_avatar_image_view);
        uploadAvatar = (Button) findViewById(R.id.add_child_avatar_upload);

        nicknameView = (EditText) findViewById(R.id.add_child_nickname);
        birthdayView = (TextView) findViewById(R.id.add_child_birthday);
        bloodView = (TextView) findViewById(R.id.add_child_blood);
        sexView = (TextView) findViewById(R.id.add_child_gender);
        weightView = (TextView) findViewById(R.id.add_child_weight);
        heightView = (TextView) findViewById(R.id.add_child_height);

        birthdayViewContainer = findViewById(R.id.add_child_birthday_container);
        bloodViewContainer = findViewById(R.id.add_child_blood_container);
        sexViewContainer = findViewById(R.id.add_child_gender_container);
        weightViewContainer = findViewById(R.id.add_child_weight_container);
        heightViewContainer = findViewById(R.id.add_child_height_container);


        uploadAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开图片选择页，选择单张图片作为头像
                ImageSelectorActivity.start(AddChildActivity.this, 1, 2, true, true, true);
            }
        });

        confirmButton = (Button) findViewById(R.id.add_child_submit);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first, so an invalid form shows its message even while a request
                // is pending.
                if (!isInputLegal() || isUploading) {
                    return;
                }
                isUploading = true;
                Child model = new Child();
                model.childName = nicknameView.getText().toString().trim();
                // The owner is read from saved preferences, not from the username extra.
                model.username = SharedPrefsManager.getStringPreference(AddChildActivity.this, "PREF_USERNAME");
                // Any text other than "男", including a picked "女", is sent as "girl".
                if (sexView.getText().toString().equals("男")) {
                    model.sex = "boy";
                } else {
                    model.sex = "girl";
                }
                model.bloodType = bloodView.getText().toString();
                model.height = heightView.getText().toString();
                model.weight = weightView.getText().toString();
                // The birthday text must have at least three "-"-separated parts in year, month,
                // day order; fewer parts throw ArrayIndexOutOfBoundsException here.
                model.year = birthdayView.getText().toString().split("-")[0];
                model.month = birthdayView.getText().toString().split("-")[1];
                model.day = birthdayView.getText().toString().split("-")[2];
                model.isDefault = isDefault;

                Map<String, Object> stringObjectMap = CommonUtil.objectToMap(model);

                RetrofitClient.getInstance().create(BabyService.class)
                        .addChild(stringObjectMap)
                        .enqueue(new RequestListener<BaseResponse>() {
                            @Override
                            protected void onSuccess(BaseResponse bean) {
                                isUploading = false;
                                // The code is compared as a string, and on success the message
                                // field carries the new child's id.
                                if (bean.code.equals("200")) {
                                    showMessage("添加孩子成功");
                                    SharedPrefsManager.setStringPreference(AddChildActivity.this, "PREF_DEFAULT_CHILD_ID", bean.message);
                                    if (file != null) {
                                        String childId = bean.message;
                                        // The id must parse as an int or NumberFormatException is
                                        // thrown; the upload then runs in the background.
                                        uploadAvatar(Integer.parseInt(childId), file.getPath());
                                    }
                                    // Runs right after starting the upload without waiting for it;
                                    // the upload's own success callback also finishes this
                                    // activity.
                                    nextActivity();
                                } else {
                                    showMessage("添加孩子失败");
                                }
                            }

                            @Override
                            protected void onFailure(String msg) {
                                // Clearing the flag lets the user retry after a network or server
                                // failure.
                                isUploading = false;
                                showMessage(msg);
                            }
                        });
            }
        });

        final OptionsPopupWindow bloodOptionsPopup = new OptionsPopupWindow(this);
        final TimePopupWindow birthdayTimePopup = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        final OptionsPopupWindow sexOptionsPopup = new OptionsPopupWindow(this);
        final OptionsPopupWindow heightOptionsPopup = new OptionsPopupWindow(this);
        final OptionsPopupWindow weightOptionsPopup = new OptionsPopupWindow(this);

        //血型选项
        bloodOptions1Items.add("A");
        bloodOptions1Items.add("B");
        bloodOptions1Items.add("O");
        bloodOptions1Items.add("AB");
        // Blood type picker with four entries, starting at "A"; the selection listener writes the
        // chosen string into bloodView.
        bloodOptionsPopup.setPicker(bloodOptions1Items);
        bloodOptionsPopup.setSelectOptions(0);
        bloodOptionsPopup.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String tx = bloodOptions1Items.get(options1);
                bloodView.setText(tx);
            }
        });
        bloodViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bloodOptionsPopup.showAtLocation(bloodView, Gravity.BOTTOM, 0, 0);
            }
        });

        //生日选项
        birthdayTimePopup.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The format produced here must match the "-" split used at submit.
                birthdayView.setText(TimeUtil.getTime(date));
            }
        });
        birthdayViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date.
                birthdayTimePopup.showAtLocation(birthdayView, Gravity.BOTTOM, 0, 0, new Date());
            }
        });


        //性别选项
        options1Items.clear();
        options1Items.add("男");
        options1Items.add("女");
        sexOptionsPopup.setPicker(options1Items);
        sexOptionsPopup.setSelectOptions(0);
        sexViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexOptionsPopup.showAtLocation(sexView, Gravity.BOTTOM, 0, 0);
            }
        });
        sexOptionsPopup.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String tx = options1Items.get(options1);
                sexView.setText(tx);
            }
        });


        //身高选项
        heightViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heightOptionsPopup.showAtLocation(heightView, Gravity.BOTTOM, 0, 0);
            }
        });

        heightOptions1Items.clear();
        heightOptions2Items.clear();
        // First column holds whole values 0 to 230 (231 entries); each has its own list of one
        // decimal digit 0 to 9.
        for (int i = 0; i <= 230; i++) {
            heightOptions1Items.add("" + i);
        }
        for (int i = 0; i <= 230; i++) {
            ArrayList<String> heightoptions2Items_01 = new ArrayList<String>();
            for (int j = 0; j < 10; j++) {
                heightoptions2Items_01.add("" + j);
            }
            heightOptions2Items.add(heightoptions2Items_01);
        }

        heightOptionsPopup.setPicker(heightOptions1Items, heightOptions2Items, true);
        heightOptionsPopup.setLabels(".", "");
        // 初始化时显示的数据
        heightOptionsPopup.setSelectOptions(0,0);
        heightOptionsPopup.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = heightOptions1Items.get(options1)
                        + "."
                        + heightOptions2Items.get(options1).get(
                        option2);
                heightView.setText(tx);
            }
        });




        //体重选项
        weightViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weightOptionsPopup.showAtLocation(weightView, Gravity.BOTTOM, 0, 0);
            }
        });

        weightOptions1Items.clear();
        weightOptions2Items.clear();
        // Same 0–230 whole part and single decimal digit as height, giving text such as "12.3".
        for (int i = 0; i <= 230; i++) {
            weightOptions1Items.add("" + i);
        }
        for (int i = 0; i <= 230; i++) {
            ArrayList<String> weightoptions2Items_01 = new ArrayList<String>();
            for (int j = 0; j < 10; j++) {
                weightoptions2Items_01.add("" + j);
            }
            weightOptions2Items.add(weightoptions2Items_01);
        }

        weightOptionsPopup.setPicker(weightOptions1Items, weightOptions2Items, true);
        weightOptionsPopup.setLabels(".", "");
        // 初始化时显示的数据
        weightOptionsPopup.setSelectOptions(0,0);
        weightOptionsPopup.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = weightOptions1Items.get(options1)
                        + "."
                        + weightOptions2Items.get(options1).get(
                        option2);
                weightView.setText(tx);
            }
        });
    }

    /**
     * Decides where to go once the child is saved.
     */
    private void nextActivity() {
        if (fromLogin) {
            String deviceAddress = SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_MAC");
            boolean firstRun = SharedPrefsManager.getBooleanPreference(this, "PREF_FIRST_START", true);
            // The Bluetooth setup screen opens only on a first run with no saved device address,
            // and this activity stays on the stack; otherwise the main screen opens and this
            // activity closes.
            if (firstRun && (deviceAddress == null || "".equals(deviceAddress))) {
                Intent intent = new Intent(this, BluetoothManagerActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            // Cleared on either branch, so the Bluetooth setup screen can appear at most once
            // through this path.
            SharedPrefsManager.setBooleanPreference(this, "PREF_FIRST_START", false);
        } else {
            // Outside the login flow, listeners are told to reload the child list before this
            // screen closes.
            EventManager.getInstance().post(new EventConst.RefreshChildEvent().setData(null));
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 图片选择结果回调
        if (resultCode == RESULT_OK && requestCode == 66) {
            ArrayList<String> pathList = (ArrayList<String>) data.getSerializableExtra("outputList");
            file = new File(pathList.get(0));
            // The image manager's memory cache is cleared before the newly chosen file is shown in
            // the avatar view.
            ImageManager.getInstance().clearMemoryCache();
            ImageManager.getInstance().showAvatarImage(String.valueOf(Uri.fromFile(file)), avatarView, R.drawable.icon_default);
        }
    }


    /**
     * Checks fields in a fixed order and shows only the first missing one; only the nickname is
     * trimmed, so the picker-filled fields are merely checked for being empty.
     */
    private boolean isInputLegal() {
        if (nicknameView.getText().toString().trim().equals("")) {
            showMessage("宝贝昵称不能为空");
        } else if (birthdayView.getText().toString().isEmpty()) {
            showMessage("宝贝生日不能为空");
        } else if (sexView.getText().toString().isEmpty()) {
            showMessage("宝贝性别不能为空");
        } else if (heightView.getText().toString().isEmpty()) {
            showMessage("宝贝身高不能为空");
        } else if (weightView.getText().toString().isEmpty()) {
            showMessage("宝贝体重不能为空");
        } else if (bloodView.getText().toString().isEmpty()) {
            showMessage("宝贝血型不能为空");
        } else {
            return true;
        }
        return false;
    }

    private void uploadAvatar(int childId, String uploadFilePath) {
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(MyOssClient.BUCKET_NAME, "portrait/" + childId + ".jpg", uploadFilePath);

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        OSS service = MyOssClient.getOSS();
        if (service != null) {
            service.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    Log.d("PutObject", "UploadSuccess");

                    Log.d("ETag", result.getETag());
                    Log.d("RequestId", result.getRequestId());
                    // Both completion callbacks go through runOnUiThread, so the message and
                    // finish() run on the main thread whatever thread the callback arrives on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("上传成功");
                            AddChildActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // 请求异常
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("上传失败");
                        }
                    });
                    // Either exception may be null, so each is checked before logging: a client
                    // exception covers local failures such as network errors, and a service
                    // exception carries the server's error details.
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
                }
            });
        } else {
            // Without an OSS client nothing is uploaded; the child record has already been saved.
            showMessage("文件服务异常，请稍后再试");
        }
    }
}
