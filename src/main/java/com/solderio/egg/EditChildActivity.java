/*
 * Edits an existing child's profile. Start passes the Child as a string extra, and onCreate
 * rebuilds it, fills the form through updateView and wires a sex toggle plus pickers for blood
 * type, birthday, height and weight. Submitting validates the form and builds a fresh Child that
 * carries the original childId and the current field texts. It sends that Child as a map to
 * BabyService.updateChild. When the response code is "200", any avatar picked earlier through
 * onActivityResult is uploaded to OSS under portrait/<childId>.jpg, a ChildChangeEvent is posted
 * so that ChildListActivity refreshes, and the screen closes.
 */
package com.solderio.egg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class EditChildActivity extends BaseActivity {
    /**
     * The extra key shared by Start, which writes it, and onCreate, which reads it.
     */
    private static final String INTENT_EDIT_CHILD = "INTENT_EDIT_CHILD";
    /**
     * Numeric sex codes, turned into the strings "girl" or "boy" only when the request is built.
     * The field sex uses 0 for "not chosen", which isInputLegal rejects.
     */
    private static final int GIRL = 2;
    private static final int BOY = 1;

    private CircleImageView avatarView;
    private EditText nicknameView;
    private ImageView girlUnsetView;
    private ImageView girlSetView;
    private ImageView boyUnsetView;
    private ImageView boySetView;
    private TextView birthdayView;
    private TextView bloodView;
    private TextView heightView;
    private TextView weightView;
    private Button confirmButton;
    private View birthdayViewContainer;
    private View bloodViewContainer;
    private View weightViewContainer;
    private View heightViewContainer;

    private ArrayList<String> options1Items = new ArrayList<String>();
    private ArrayList<String> bloodOptions1Items = new ArrayList<String>();
    private ArrayList<String> heightOptions1Items = new ArrayList<String>();
    private ArrayList<ArrayList<String>> heightOptions2Items = new ArrayList<ArrayList<String>>();
    private ArrayList<String> weightOptions1Items = new ArrayList<String>();
    private ArrayList<ArrayList<String>> weightOptions2Items = new ArrayList<ArrayList<String>>();
    /**
     * Guards against double submission. It is set before the request and reset on every exit path:
     * an empty trimmed nickname, a server reply and a network failure.
     */
    private boolean isUploading = false;
    /**
     * Stays null until the user picks an image. Only a non-null file triggers an avatar upload
     * after a successful update.
     */
    private File file;
    /**
     * The child as received. It supplies the childId used for the update request and for the
     * avatar key.
     */
    private Child currentChild;
    private int sex = 0;

    /**
     * The child is flattened with ObjectToString, and onCreate reverses it with StringToObject.
     * Any caller must go through here so that the extra is present and the two helpers agree on
     * the format.
     */
    public static void Start(Context context, Child child) {
        Intent intent = new Intent();
        intent.setClass(context, EditChildActivity.class);
        intent.putExtra(INTENT_EDIT_CHILD, ObjectToString(child));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_child);
        initBackButton();
        initTitle("编辑宝贝信息");

        String json = getIntent().getStringExtra(INTENT_EDIT_CHILD);
        currentChild = (Child) StringToObject(json, Child.class);

        String isDefault = currentChild.isDefault;

        avatarView = (CircleImageView) findViewById(R.id.add_child_avatar_image_view);
        nicknameView = (EditText) findViewById(R.id.add_child_nickname);
        birthdayView = (TextView) findViewById(R.id.add_child_birthday);
        bloodView = (TextView) findViewById(R.id.add_child_blood);
        weightView = (TextView) findViewById(R.id.add_child_weight);
        heightView = (TextView) findViewById(R.id.add_child_height);

        girlSetView = (ImageView) findViewById(R.id.girl_set);
        girlUnsetView = (ImageView) findViewById(R.id.girl_unset);
        boySetView = (ImageView) findViewById(R.id.boy_set);
        boyUnsetView = (ImageView) findViewById(R.id.boy_unset);

        birthdayViewContainer = findViewById(R.id.add_child_birthday_container);
        bloodViewContainer = findViewById(R.id.add_child_blood_container);
        weightViewContainer = findViewById(R.id.add_child_weight_container);
        heightViewContainer = findViewById(R.id.add_child_height_container);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult, which accepts only request
                // code 66.
                ImageSelectorActivity.start(EditChildActivity.this, 1, 2, true, true, true);
            }
        });

        girlUnsetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sex has a set icon and an unset icon. Tapping one side's unset icon selects
                // that side and puts the other side back to unset, so only one side ever appears
                // chosen.
                girlSetView.setVisibility(View.VISIBLE);
                girlUnsetView.setVisibility(View.INVISIBLE);
                boySetView.setVisibility(View.INVISIBLE);
                boyUnsetView.setVisibility(View.VISIBLE);
                sex = GIRL;
            }
        });
        boyUnsetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boySetView.setVisibility(View.VISIBLE);
                boyUnsetView.setVisibility(View.INVISIBLE);
                girlSetView.setVisibility(View.INVISIBLE);
                girlUnsetView.setVisibility(View.VISIBLE);
                sex = BOY;
            }
        });

        confirmButton = (Button) findViewById(R.id.add_child_submit);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isInputLegal shows a message for the first empty field. A tap while a request is
                // in flight is ignored.
                if (isInputLegal() && !isUploading) {
                    isUploading = true;
                    Child child = new Child();
                    child.childName = nicknameView.getText().toString().trim();
                    // isInputLegal checks the untrimmed text, so a nickname of only spaces passes
                    // it and is caught here instead. isUploading is reset so that the user can try
                    // again.
                    if(child.childName.equals("")){
                        isUploading = false;
                        showMessage("昵称不能为空");
                        return;
                    }
                    child.childId = currentChild.childId;
                    // sex cannot be 0 here, because isInputLegal has already rejected that case.
                    if(sex == BOY){
                        child.sex = "boy";
                    }else if(sex == GIRL){
                        child.sex = "girl";
                    }
                    // The values are sent as displayed text, for example a height of "75.5" taken
                    // straight from the picker.
                    child.bloodType = bloodView.getText().toString();
                    child.height = heightView.getText().toString();
                    child.weight = weightView.getText().toString();
                    // The birthday text is split on '-' into year, month and day. For example,
                    // "2015-03-08" gives "2015", "03" and "08", matching the way updateView joins
                    // them.
                    child.year = birthdayView.getText().toString().split("-")[0];
                    child.month = birthdayView.getText().toString().split("-")[1];
                    child.day = birthdayView.getText().toString().split("-")[2];

                    // The request body is built from the Child's fields through
                    // CommonUtil.objectToMap, and the request is sent asynchronously.
                    Map<String, Object> map = CommonUtil.objectToMap(child);
                    BabyService service = RetrofitClient.getInstance().create(BabyService.class);
                    service.updateChild(map).enqueue(new RequestListener<BaseResponse>() {
                        @Override
                        protected void onSuccess(BaseResponse baseResponse) {
                            isUploading = false;
                            // Only the code "200" counts as success. Any other code is logged with
                            // the server message, and the screen stays open.
                            if (baseResponse.code.equals("200")) {
                                showMessage("修改孩子成功");
                                // The avatar is uploaded only after the profile update succeeds.
                                // childId is parsed as an int, so it has to be numeric text.
                                if(file != null) {
                                    String childId = currentChild.childId;
                                    uploadAvatar(Integer.parseInt(childId), file.getPath());
                                }

                                //发出修改孩子事件
                                EventManager.getInstance().post(new EventConst.ChildChangeEvent());

                                // The upload runs asynchronously, so the screen closes without
                                // waiting for it.
                                EditChildActivity.this.finish();
                            }else{
                                Log.d("EditChildActivity", "modify child error! msg = " + baseResponse.message + " code = " + baseResponse.code);
                                showMessage("修改孩子失败");
                            }
                        }

                        @Override
                        protected void onFailure(String msg) {
                            // On a network failure, the message supplied by RequestListener is
                            // shown, and submission becomes possible again.
                            isUploading = false;
                            showMessage(msg);
                        }
                    });
                }
            }
        });

        // The form is filled before the pickers are built, so every picker still opens at its
        // first entry rather than at the child's stored value.
        updateView(currentChild);

        final OptionsPopupWindow bloodOptions = new OptionsPopupWindow(EditChildActivity.this);
        final TimePopupWindow birthdayTimeOptions = new TimePopupWindow(EditChildActivity.this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        new OptionsPopupWindow(EditChildActivity.this);
        final OptionsPopupWindow heightOptions = new OptionsPopupWindow(EditChildActivity.this);
        final OptionsPopupWindow weightOptions = new OptionsPopupWindow(EditChildActivity.this);

        /**
         血型
         */
        bloodOptions1Items.add("A");
        bloodOptions1Items.add("B");
        bloodOptions1Items.add("O");
        bloodOptions1Items.add("AB");
        // A single-column picker over the four blood types; options1 indexes bloodOptions1Items.
        bloodOptions.setPicker(bloodOptions1Items);
        bloodOptions.setSelectOptions(0);
        bloodOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            public void onOptionsSelect(int options1, int option2, int options3) {
                String tx = bloodOptions1Items.get(options1);
                bloodView.setText(tx);
            }
        });
        bloodViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bloodOptions.showAtLocation(bloodView, Gravity.BOTTOM, 0, 0);
            }
        });

        birthdayTimeOptions.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                // The text written here is the one that the submit handler later splits on '-'.
                birthdayView.setText(TimeUtil.getTime(date));
            }
        });

        Calendar calendar = Calendar.getInstance();
        // Limits the selectable years to 1990 through the current year. The picker opens on
        // today's date, not on the stored birthday.
        birthdayTimeOptions.setRange(1990, calendar.get(Calendar.YEAR));
        birthdayViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                birthdayTimeOptions.showAtLocation(birthdayView, Gravity.BOTTOM, 0, 0, new Date());
            }
        });

        //选项选择器
        options1Items.clear();

        heightViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                heightOptions.showAtLocation(heightView, Gravity.BOTTOM, 0, 0);
            }
        });
        /**
         * 身高
         */
        heightOptions1Items.clear();
        heightOptions2Items.clear();

        // The first column holds whole units 0 to 230 (231 entries). Each of them gets its own
        // second column of the digits 0 to 9.
        for (int j = 0; j <= 230; j++) {
            heightOptions1Items.add(j + "");
        }
        for (int j = 0; j <= 230; j++) {
            ArrayList<String> heightoptions2Items_01 = new ArrayList<String>();
            for (int k = 0; k < 10; k++) {
                heightoptions2Items_01.add(k + "");
            }
            heightOptions2Items.add(heightoptions2Items_01);
        }
        heightOptions.setPicker(heightOptions1Items, heightOptions2Items, true);
        //设置选择的单位
        heightOptions.setLabels(".", "");
        heightOptions.setSelectOptions(0, 0);
        heightOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Joins the two selections into a decimal string. For example, indices 120 and 5
                // give "120.5".
                String tx = heightOptions1Items.get(options1) + "." + heightOptions2Items.get(options1).get(option2);
                heightView.setText(tx);
            }
        });

        weightViewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                weightOptions.showAtLocation(weightView, Gravity.BOTTOM, 0, 0);
            }
        });
        /**
         * 体重
         */
        weightOptions1Items.clear();
        weightOptions2Items.clear();

        // Weight is built the same way as height: whole units 0 to 230 with one decimal digit, so
        // indices 12 and 3 give "12.3".
        for (int j = 0; j <= 230; j++) {
            weightOptions1Items.add(j + "");
        }
        for (int j = 0; j <= 230; j++) {
            ArrayList<String> weightoptions2Items_01 = new ArrayList<String>();
            for (int k = 0; k < 10; k++) {
                weightoptions2Items_01.add(k + "");
            }
            weightOptions2Items.add(weightoptions2Items_01);
        }
        weightOptions.setPicker(weightOptions1Items, weightOptions2Items, true);
        //设置选择的单位
        weightOptions.setLabels(".", "");
        weightOptions.setSelectOptions(0, 0);
        weightOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            public void onOptionsSelect(int options1, int option2, int options3) {
                String tx = weightOptions1Items.get(options1) + "." + weightOptions2Items.get(options1).get(option2);
                weightView.setText(tx);
            }
        });
    }

    /**
     * Fills the form from the given child. The avatar URL is presigned for portrait/<childId>.jpg,
     * the same key that uploadAvatar writes, and is valid for 1800 seconds. If there is no OSS
     * client, only a message is shown, and the remaining fields are still filled.
     */
    private void updateView(Child child) {
        bloodView = (TextView) findViewById(R.id.add_child_blood);
        weightView = (TextView) findViewById(R.id.add_child_weight);
        heightView = (TextView) findViewById(R.id.add_child_height);

        try {
            OSS oss = MyOssClient.getOSS();
            if (oss == null) {
                showMessage("网络异常，头像获取失败");
            } else {
                String url = oss.presignConstrainedObjectURL(MyOssClient.BUCKET_NAME, "portrait/" + child.childId + ".jpg", 30 * 60L);
                ImageManager.getInstance().showAvatarImage(url, avatarView, R.drawable.icon_default);
            }
        } catch (ClientException e) {
            e.printStackTrace();
        }

        nicknameView.setText(child.childName);
        // The birthday is joined as year-month-day, which is the format the submit handler splits
        // on '-'.
        birthdayView.setText(child.year + "-" + child.month + "-" + child.day);
        bloodView.setText(child.bloodType);

        // Only the matching side is marked as set. Any other value leaves sex at 0, which blocks
        // submission until the user taps a sex.
        if(child.sex.equals("girl")){
            girlSetView.setVisibility(View.VISIBLE);
            girlUnsetView.setVisibility(View.INVISIBLE);
            sex = GIRL;
        }else if(child.sex.equals("boy")){
            boySetView.setVisibility(View.VISIBLE);
            boyUnsetView.setVisibility(View.INVISIBLE);
            sex = BOY;
        }

        weightView.setText(child.weight);
        heightView.setText(child.height);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires both RESULT_OK and request code 66, and keeps only the first path in
        // outputList. The image is shown as a local file URI until it is uploaded.
        if (resultCode == Activity.RESULT_OK && requestCode == 66) {
            ArrayList<String> images = (ArrayList<String>) data.getSerializableExtra("outputList");
            file = new File(images.get(0));
            ImageManager.getInstance().clearMemoryCache();
            ImageManager.getInstance().showAvatarImage(String.valueOf(Uri.fromFile(file)), avatarView, R.drawable.icon_default);
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first empty one, then stops.
     */
    private boolean isInputLegal() {
        if (nicknameView.getText().toString().isEmpty()) {
            showMessage("宝贝昵称不能为空");
            return false;
        } else if (birthdayView.getText().toString().isEmpty()) {
            showMessage("宝贝生日不能为空");
            return false;
        } else if (sex == 0) {
            showMessage("宝贝性别不能为空");
            return false;
        } else if (heightView.getText().toString().isEmpty()) {
            showMessage("宝贝身高不能为空");
            return false;
        } else if (weightView.getText().toString().isEmpty()) {
            showMessage("宝贝体重不能为空");
            return false;
        } else if (bloodView.getText().toString().isEmpty()) {
            showMessage("宝贝血型不能为空");
            return false;
        }

        return true;
    }

    /**
     * Writes to the same key that updateView reads, so a new picture replaces the old one under
     * that key. Progress is only logged. The OSS callbacks run off the main thread, which is why
     * the messages and finish go through runOnUiThread.
     */
    private void uploadAvatar(int childId, String uploadFilePath) {
        PutObjectRequest put = new PutObjectRequest(MyOssClient.BUCKET_NAME, "portrait/" + childId + ".jpg", uploadFilePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        OSS oss = MyOssClient.getOSS();
        if (oss != null) {
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    Log.d("PutObject", "UploadSuccess");
                    Log.d("ETag", result.getETag());
                    Log.d("RequestId", result.getRequestId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("上传成功");
                            EditChildActivity.this.finish();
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
                }
            });
        } else {
            // Without an OSS client, the upload is skipped with a message, while the profile
            // update has already been saved.
            showMessage("文件服务异常，请稍后再试");
        }

    }
}
