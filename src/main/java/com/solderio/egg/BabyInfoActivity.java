/*
 * Shows the default child's profile. On every resume it fetches the user's children through
 * BabyService for the stored username and keeps the one marked default. It saves that child's id
 * to preferences and fills in the name, birthday, height, weight and blood type, plus an avatar
 * loaded from a time-limited OSS link. The edit button works only on the child found by a
 * successful fetch; the manage button opens the child list. After each resume, the info block is
 * pushed down by a fraction of the screen height.
 */
package com.solderio.egg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.solderio.egg.manager.ImageManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.MyOssClient;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.response.model.Child;
import com.solderio.egg.utils.UIUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class BabyInfoActivity extends BaseActivity {

    private LinearLayout babyInfoLayout;
    private CircleImageView avatarView;
    private TextView nameView;
    private TextView birthdayTxw;
    private TextView heightTxw;
    private TextView weightTxw;
    private TextView bloodTxw;

    /**
     * Null until the first successful fetch; a later fetch that finds no default child leaves the
     * previous one in place.
     */
    private Child defaultChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_info);


        babyInfoLayout = (LinearLayout)findViewById(R.id.baby_info_layout);
        avatarView = (CircleImageView)findViewById(R.id.baby_info_avatar);
        nameView = (TextView)findViewById(R.id.baby_info_name);
        birthdayTxw = (TextView)findViewById(R.id.baby_info_birthday);
        heightTxw = (TextView)findViewById(R.id.baby_info_height);
        weightTxw = (TextView)findViewById(R.id.baby_info_weight);
        bloodTxw = (TextView)findViewById(R.id.baby_info_blood_type);

        UIUtils.setStatusBarTranslucent(this);

        findViewById(R.id.main_header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BabyInfoActivity.this.finish();
            }
        });

        findViewById(R.id.baby_info_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BabyInfoActivity.this, ChildListActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.edit_cur_child).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap made before the fetch returns, or after a fetch that found no default,
                // only shows a message.
                if (defaultChild != null) {
                    EditChildActivity.Start(BabyInfoActivity.this, defaultChild);
                } else {
                    showMessage("尚未获取到默认孩子信息，不能编辑");
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        String username = SharedPrefsManager.getStringPreference(this, "PREF_USERNAME");
        // The fetch runs in onResume rather than onCreate, so coming back from ChildListActivity
        // or EditChildActivity shows updated data.
        RetrofitClient.getInstance().create(BabyService.class).getChildren(username).enqueue(new RequestListener<BabyResponse>() {
            @Override
            protected void onSuccess(BabyResponse response) {
                for (Child child : response.children) {
                    // Only the exact string "1" counts. If several children are marked default,
                    // each overwrites the last, and the final one in the list is what remains
                    // shown.
                    if (child.isDefault.equals("1")) {
                        defaultChild = child;
                        SharedPrefsManager.setStringPreference(BabyInfoActivity.this, "PREF_DEFAULT_CHILD_ID", child.childId);
                        //从网络获取小孩的头像，并显示
                        try {
                            OSS oss = MyOssClient.getOSS();
                            if (oss == null) {
                                showMessage("网络异常，头像获取失败");
                            } else {
                                // The object key is portrait/<childId>.jpg, and the signed link
                                // expires after 30 * 60 = 1800 seconds.
                                String path = oss.presignConstrainedObjectURL(MyOssClient.BUCKET_NAME, "portrait/" + defaultChild.childId + ".jpg", 30 * 60);
                                ImageManager.getInstance().showAvatarImage(path, avatarView, R.drawable.icon_default);
                            }
                        } catch (ClientException e) {
                            // A signing failure is only printed; the text fields below are still
                            // filled.
                            e.printStackTrace();
                        }

                        nameView.setText(child.childName);
                        // The parts are joined with hyphens and no padding is added here, e.g.
                        // 2015, 3 and 7 give "2015-3-7".
                        birthdayTxw.setText(child.year + "-" + child.month + "-" + child.day);
                        heightTxw.setText(child.height + "cm");
                        weightTxw.setText(child.weight + "kg");
                        bloodTxw.setText(child.bloodType + "型");
                    }
                }
            }

            @Override
            protected void onFailure(String msg) {
                Log.i("BabyInfoActivity", "get child info FAILED!!! msg = " + msg);
                showMessage(msg);
            }
        });

        // Posting to a view defers the work until the view is attached, after the layout pass. The
        // cast below requires babyInfoLayout's parent to be a RelativeLayout.
        nameView.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Point outSize = new Point();
                wm.getDefaultDisplay().getSize(outSize);
                int screenHeight = outSize.y;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)babyInfoLayout.getLayoutParams();
                // Integer division gives the top margin, e.g. a 1920-pixel-tall screen gives 1920
                // / 11 = 174 pixels.
                params.setMargins(0, screenHeight / 11, 0, 0);
                babyInfoLayout.setLayoutParams(params);
            }
        });
    }
}
