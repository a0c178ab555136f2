/*
 * Records a timed care event for the default child and posts it to the server. Two linked spinners
 * drive the form: picking an event category in the first refills the second with that category's
 * fixed list of detail options. A time popup sets the event time, and the chosen Date is kept for
 * the upload while the text view only shows it. On confirm, the category, detail and optional note
 * are checked, joined into one comma-separated string and sent with the child id and the time in
 * milliseconds. The screen closes only after a successful upload.
 */
package com.solderio.egg;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.RecordService;
import com.solderio.egg.response.BaseResponse;
import com.bigkoo.pickerview.TimePopupWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSetActivity extends BaseActivity {

    private static final String TAG = "EventSetActivity";

    private TimePopupWindow timeOptions;
    private Button sureBtn;
    private Spinner eventSpinner;
    private Spinner contentSpinner;
    private ArrayAdapter<String> contentAdapter;
    /**
     * Time actually uploaded, as epoch milliseconds. It starts as the moment the screen opens and
     * is replaced by each pick from the popup; eventTimeView only mirrors it.
     */
    private Date eventTime;
    private TextView eventTimeView;
    private EditText noteTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_set);
        initView();
    }

    private void initView(){
        initBackButton();
        initTitle("事件记录");

        timeOptions = new TimePopupWindow(this, TimePopupWindow.Type.MONTH_DAY_HOUR_MIN);
        eventSpinner = (Spinner)findViewById(R.id.event_spinner);
        contentSpinner = (Spinner)findViewById(R.id.content_spinner);
        // This must run before the listener below is attached, because the listener calls
        // contentAdapter, which is created inside loadSpinnerData.
        loadSpinnerData();
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same fixed order that getEventContent builds. For
                // example, position 2 maps to the third category, so the detail spinner is
                // refilled with that category's three options.
                contentAdapter.clear();
                contentAdapter.addAll(getContentText(getEventContent().get(position)));
                contentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Two-digit year with 24-hour time. The same formatter is used for the initial text and
        // for every picked date.
        final SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm");
        eventTimeView = (TextView)findViewById(R.id.event_time_text);
        eventTimeView.setText(format.format(new Date(System.currentTimeMillis())));
        eventTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeOptions.showAtLocation(eventTimeView, Gravity.BOTTOM, 0, 0, new Date());
            }
        });
        eventTime = new Date(System.currentTimeMillis());
        timeOptions.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                eventTime = date;
                eventTimeView.setText(format.format(date));
            }
        });

        noteTextView = (EditText)findViewById(R.id.event_note_text);

        sureBtn = (Button)findViewById(R.id.event_sure);
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = eventTimeView.getText().toString();
                String event = (String)eventSpinner.getSelectedItem();
                String content = (String)contentSpinner.getSelectedItem();
                String note = noteTextView.getText().toString();
                // && binds tighter than ||, so a note is required only when the event is the
                // trailing "其他" option. A blank time, event or content is rejected in every case.
                if(time.equals("") || event.equals("") || content.equals("") || event.equals("其他") && note.equals("")){
                    showMessage("请输入完整信息");
                }
                else{
                    //build the uploaded string
                    StringBuilder uploadStr = new StringBuilder();
                    // The "其他" event and the "其他" detail are left out of the string. For example,
                    // category "发病症状" with detail "咳嗽" and note "x" gives "发病症状,咳嗽,x". The same
                    // category with detail "其他" and no note gives just "发病症状".
                    if(!event.equals("其他")){
                        uploadStr.append(event);
                        if(!content.equals("其他")){
                            uploadStr.append(",");
                            uploadStr.append(content);
                        }
                    }
                    if(!note.equals("")){
                        // A comma goes before the note only if something was written ahead of it.
                        // With event "其他", the detail list holds only "其他", so the result is the
                        // bare note.
                        if(!(event.equals("其他") &&content.equals("其他"))){
                            uploadStr.append(",");
                        }
                        uploadStr.append(note);
                    }

                    Log.d(TAG, "time = " + eventTime.getTime() + " content = " + uploadStr.toString());
                    // The record is attached to the child id saved in preferences. It is sent with
                    // eventTime in milliseconds, not with the displayed text.
                    String id = SharedPrefsManager.getStringPreference(EventSetActivity.this, "PREF_DEFAULT_CHILD_ID");
                    RetrofitClient.getInstance().create(RecordService.class).postEventData(uploadStr.toString(), id, eventTime.getTime())
                            .enqueue(new RequestListener<BaseResponse>() {
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                    // The activity closes only on success. On failure it stays
                                    // open with the form intact, so the user can submit again.
                                    showMessage("上传成功");
                                    finish();
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    showMessage("上传失败");
                                }
                            });
                }
            }
        });
    }

    /**
     * Both spinners share the same item-and-drop-down layout pattern. The detail adapter starts
     * with the first category's options, which matches the event spinner's initial selection at
     * position 0.
     */
    private void loadSpinnerData(){
        ArrayAdapter<String> eventAdapter = new ArrayAdapter<String>(this,
                R.layout.item_spinner_simple_layout, R.id.event_spinner_text, getEventContent());
        eventAdapter.setDropDownViewResource(R.layout.item_spinner_simple_layout);
        eventSpinner.setAdapter(eventAdapter);

        contentAdapter = new ArrayAdapter<String>(this,
                R.layout.item_spinner_simple_layout_2, R.id.content_spinner_text, getContentText("发病症状"));
        contentAdapter.setDropDownViewResource(R.layout.item_spinner_simple_layout_2);
        contentSpinner.setAdapter(contentAdapter);
    }

    /**
     * The order here is what spinner positions refer to in the selection listener. Reordering it
     * changes which detail list each category shows.
     */
    private List<String> getEventContent(){
        List<String> eventContent = new ArrayList<String>();
        eventContent.add("发病症状");
        eventContent.add("物理降温");
        eventContent.add("服药记录");
        eventContent.add("就诊结果");
        eventContent.add("其他");
        return eventContent;
    }

    /**
     * Unknown categories fall through to a list holding only "其他". Every branch ends with "其他", so
     * the detail spinner is never empty.
     */
    private List<String> getContentText(String eventClassify){
        List<String> contentText = new ArrayList<String>();
        if(eventClassify.equals("发病症状")){
            contentText.add("呼吸困难");
            contentText.add("精神不振");
            contentText.add("流鼻涕");
            contentText.add("咳嗽");
            contentText.add("头痛");
            contentText.add("呕吐");
            contentText.add("腹泻");
            contentText.add("腹痛");
            contentText.add("脱水");
            contentText.add("惊厥");
            contentText.add("皮疹");
            contentText.add("其他");
        }
        else if(eventClassify.equals("物理降温")){
            contentText.add("温水浴降温");
            contentText.add("额头冷敷");
            contentText.add("降温贴");
            contentText.add("其他");
        }
        else if(eventClassify.equals("服药记录")){
            contentText.add("布洛芬");
            contentText.add("对乙酰氨基酚");
            contentText.add("其他");
        }
        else if(eventClassify.equals("就诊结果")){
            contentText.add("普通感冒");
            contentText.add("流感");
            contentText.add("疫苗反应");
            contentText.add("支气管炎");
            contentText.add("肺炎");
            contentText.add("肠胃炎");
            contentText.add("麻疹");
            contentText.add("水痘");
            contentText.add("脑膜炎");
            contentText.add("其他");
        }
        else{
            contentText.add("其他");
        }
        return contentText;
    }
}
