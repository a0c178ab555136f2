/*
 * Binds a list of Child records to rows that show a signed avatar, the name, age with zodiac sign,
 * and gender. In normal mode each row lets the user pick the default child; in edit mode it offers
 * delete and edit instead. getView reuses recycled rows through a ViewHolder kept in the row's
 * tag, resets every widget, then attaches new listeners that capture the current child. Setting
 * the default and deleting both call the server through BabyService and post a ChildChangeEvent on
 * success. The context must be a ChildListActivity, because the touch guard and the delete failure
 * path cast it.
 */
package com.solderio.egg.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.solderio.egg.ChildListActivity;
import com.solderio.egg.EditChildActivity;
import com.solderio.egg.R;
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
import com.solderio.egg.utils.TimeUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChildAdapter extends ArrayAdapter<Child> {

    private static final String TAG = "ChildAdapter";

    /**
     * Used for inflating rows and dialogs, showing toasts and reading preferences, and it is also
     * cast to ChildListActivity.
     */
    Context context;
    /**
     * When true, rows show the delete/edit container and hide the default switch; when false, the
     * reverse. It is read on each bind, so a change shows only on rows bound after it.
     */
    private boolean editable;

    public ChildAdapter(Context context, int resource) {
        super(context, resource);
        this.context=context;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a fresh row, so its views are looked up once and cached in the
        // tag. Otherwise the cached holder is reused and every field below is overwritten.
        if (convertView==null){
            holder=new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_child_child, parent, false);

            holder.avatarView = (CircleImageView) convertView.findViewById(R.id.item_child_avatar);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.item_child_nickname);
            holder.birthdayView = (TextView) convertView.findViewById(R.id.item_child_birthday);
            holder.sexView = (TextView) convertView.findViewById(R.id.item_child_gender);
            holder.switchView = (RadioButton) convertView.findViewById(R.id.item_child_switch);
            holder.containerView = convertView.findViewById(R.id.item_child_operate_container);
            holder.deleteButton = (Button) convertView.findViewById(R.id.item_child_delete);
            holder.editButton = (Button) convertView.findViewById(R.id.item_child_edit);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final Child child = getItem(position);

        // The recycled row's avatar is reset first, so it shows no earlier child's photo if this
        // one's link cannot be signed.
        ImageManager.getInstance().showAvatarImage(null, holder.avatarView, R.drawable.icon_default);
        try {
            OSS oss = MyOssClient.getOSS();
            if (oss==null){
                Log.d(TAG, "get photo error");
            }else{
                // The object key comes from the child id, so childId "42" gives "portrait/42.jpg".
                // The signed link is valid for 30 * 60 = 1800 seconds. If OSS is null or signing
                // throws, the row keeps the default image set above.
                String privateDownloadUrl =
                        oss.presignConstrainedObjectURL(MyOssClient.BUCKET_NAME, "portrait/"+child.childId+".jpg", 30 * 60);
                ImageManager.getInstance().showAvatarImage(privateDownloadUrl, holder.avatarView, R.drawable.icon_default);
            }
        } catch (ClientException e) {
            e.printStackTrace();
        }
        holder.nicknameView.setText(child.childName);
        // The date parts are joined without padding, so year 2015, month 3, day 7 becomes
        // "2015-3-7". The age text and the zodiac sign are separated by one space.
        holder.birthdayView.setText(TimeUtil.getAge(child.year  + "-" + child.month +  "-" + child.day ) + " " + TimeUtil.getZodiac(child.month,child.day));
        // Gender is matched against the exact strings "girl" and "boy". Any other value, including
        // an empty string, shows the not-filled-in label.
        if (child.sex.equals("girl")){
            holder.sexView.setText("女宝宝");
        } else if (child.sex.equals("boy")){
            holder.sexView.setText("男宝宝");
        } else {
            holder.sexView.setText("未填写性别");
        }

        // The default flag is a string, and only "1" counts as default. The row's listener is still
        // the previous child's, so it is cleared before the switch is set.
        holder.switchView.setOnCheckedChangeListener(null);
        // The tag records which child the row currently shows. The failure callback below compares
        // against it by reference to tell whether the row has since been recycled.
        holder.switchView.setTag(child);
        if (child.isDefault.equals("1")){
            holder.switchView.setChecked(true);
        } else {
            holder.switchView.setChecked(false);
        }

        // Edit mode and selection mode are mutually exclusive, so exactly one of the two controls
        // is visible.
        if (editable){
            holder.containerView.setVisibility(View.VISIBLE);
            holder.switchView.setVisibility(View.GONE);
        }else{
            holder.containerView.setVisibility(View.GONE);
            holder.switchView.setVisibility(View.VISIBLE);
        }

        // The default child cannot be switched while the guard service is running
        holder.switchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean onTouchResult = false;

                // Returning true consumes the touch, so the radio button never toggles while the
                // service runs. The toast fires only on ACTION_UP, so one tap shows it once rather
                // than once per move event. Returning false lets normal handling check the button.
                if (((ChildListActivity)context).isGuardServiceRunning()){
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Toast.makeText(context, "有监控正在进行，不能修改默认孩子", Toast.LENGTH_SHORT).show();
                    }
                    onTouchResult=true;
                }
                return  onTouchResult;
            }
        });

        // The inner callback needs an effectively final reference to this row's holder.
        final ViewHolder capturedHolder=holder;
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(getClass().toString(), "switchView onCheckedChanged()");
                // Only a switch turning on sends a request; turning off does nothing. No Child's
                // isDefault field is changed in this adapter.
                if (isChecked){
                    RetrofitClient
                            .getInstance().create(BabyService.class)
                            .setDefaultChildren(SharedPrefsManager.getStringPreference(context, "PREF_USERNAME"), child.childId)
                            .enqueue(new RequestListener<BaseResponse>(){
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                    // The chosen id is saved locally only after the server accepts
                                    // it, and then listeners are told that the child selection
                                    // changed.
                                    SharedPrefsManager.setStringPreference(context, "PREF_DEFAULT_CHILD_ID", child.childId);
                                    EventManager.getInstance().post(new EventConst.ChildChangeEvent());
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    // Goes through the holder the listener was created with, and
                                    // reverts its switch only while the row still shows this child.
                                    if (capturedHolder.switchView.getTag() == child) {
                                        capturedHolder.switchView.setChecked(false);
                                    }
                                }
                            });
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default flag is again checked as the string "1". The default child cannot be
                // deleted, so another child must be made default first.
                if (child.isDefault.equals("1")){
                    Toast.makeText(context, "默认孩子不能删除", Toast.LENGTH_SHORT).show();
                }else{
                    final Dialog dialog = new Dialog(context, R.style.dialog_confirm);
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.PopupAnimation);
                    View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
                    TextView title= (TextView) view.findViewById(R.id.dialog_prompt_title);
                    title.setText("确定删除孩子？");
                    Button confirm= (Button) view.findViewById(R.id.dialog_prompt_confirm);
                    confirm.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // Both outcomes dismiss the dialog. Success posts the change event,
                            // while failure shows a network error through the activity and leaves
                            // the list untouched.
                            RetrofitClient
                                    .getInstance().create(BabyService.class)
                                    .deleteChild(child.childId)
                                    .enqueue(new RequestListener<BaseResponse>(){
                                        @Override
                                        protected void onSuccess(BaseResponse response) {
                                            EventManager.getInstance().post(new EventConst.ChildChangeEvent());
                                            dialog.dismiss();
                                        }

                                        @Override
                                        protected void onFailure(String msg) {
                                            ((ChildListActivity)context).showMessage("网络连接失败");
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    });
                    Button cancel= (Button) view.findViewById(R.id.dialog_prompt_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    window.setContentView(view);
                    dialog.show();
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the edit screen with the item at this row's position, looked up when the
                // button is clicked.
                EditChildActivity.Start(context, getItem(position));
            }
        });

        return convertView;
    }

    /**
     * Builds the same centered prompt dialog used for delete, with a title and confirm handler
     * supplied by the caller. Only the cancel button here dismisses the dialog; the confirm
     * handler is given no reference to it.
     */
    public void showDialog(Context context, String title, View.OnClickListener onClickListener){
        final Dialog dialog = new Dialog(context, R.style.dialog_confirm);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.PopupAnimation);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
        TextView title1= (TextView) view.findViewById(R.id.dialog_prompt_title);
        title1.setText(title);
        Button confirm= (Button) view.findViewById(R.id.dialog_prompt_confirm);
        confirm.setOnClickListener(onClickListener);
        Button cancel= (Button) view.findViewById(R.id.dialog_prompt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        window.setContentView(view);
        dialog.show();
    }

    /**
     * Caches a row's child views so recycled rows skip the lookups; one instance lives in each
     * row's tag.
     */
    class ViewHolder{
        CircleImageView avatarView;
        TextView nicknameView;
        TextView birthdayView;
        TextView sexView;
        RadioButton switchView;
        View containerView;
        Button deleteButton;
        Button editButton;
    }
}
