/*
 * Shows the user's children in a list, using the user name stored under PREF_USERNAME to fetch
 * them through BabyService. The list is fetched again on every onResume and again when onEvent
 * receives a ChildChangeEvent, which EditChildActivity posts after a successful edit. The right
 * header button toggles the adapter's edit mode. The bottom view opens AddChildActivity directly
 * when none of three monitoring flags in shared preferences is set. Otherwise it shows
 * ServiceStillRunningDialog, and only a positive click clears the flags, stops the three services
 * and then opens the add screen.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.solderio.egg.adapter.ChildAdapter;
import com.solderio.egg.dialog.ServiceStillRunningDialog;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.BabyService;
import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.service.RemoteMonitiorService;
import com.solderio.egg.service.SleepGuardService;

/**
 * Implements the dialog's button callbacks so that the dialog shown from the bottom view can
 * report the user's choice back here.
 */
public class ChildListActivity extends BaseActivity implements ServiceStillRunningDialog.ServiceSRDialogBtnClickListner{
    private ListView childListView = null;
    private ChildAdapter adapter;
    private View bottomView;
    /**
     * Mirrors the adapter's edit mode. It starts false, so the list first appears read-only.
     */
    private boolean editable = false;

    /**
     * The event carries no data, so the whole list is fetched again rather than patched.
     */
    public void onEvent(EventConst.ChildChangeEvent event) {
        refreshChild();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_list);
        initBackButton();
        initTitle("宝贝管理");
        initRightButton(R.drawable.icon_baby_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editable){
                    adapter.setEditable(false);
                }else{
                    adapter.setEditable(true);
                }
                // The field is flipped after the adapter is told the new mode, so both stay in
                // step. notifyDataSetChanged then redraws the rows in that mode.
                editable = !editable;
                adapter.notifyDataSetChanged();
            }
        });
        bottomView = findViewById(R.id.child_bottom);
        bottomView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isGuardServiceRunning()){
                    //服务还在运行，中断运行
                    ServiceStillRunningDialog dialog = new ServiceStillRunningDialog();
                    dialog.show(getFragmentManager(), "DIALOG_ADD_CHILD");
                }else{
                    //启动添加孩子界面
                    startAddChildActivity();
                }
            }

        });
        childListView = (ListView) findViewById(R.id.child_list);
        // The adapter starts empty; rows arrive only through refreshChild.
        adapter = new ChildAdapter(ChildListActivity.this, 0);
        childListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here means returning from the add or edit screens shows current data without
        // extra wiring.
        refreshChild();
    }

    private void refreshChild(){
        String username = SharedPrefsManager.getStringPreference(ChildListActivity.this, "PREF_USERNAME");
        BabyService service = RetrofitClient.getInstance().create(BabyService.class);
        service.getChildren(username).enqueue(new RequestListener<BabyResponse>() {
            @Override
            protected void onSuccess(BabyResponse babyResponse) {
                // Clearing first makes each response replace the list instead of appending to it.
                // A null children field leaves the list empty, and a failed request leaves the old
                // rows in place.
                adapter.clear();
                if (babyResponse.children != null) {
                    adapter.addAll(babyResponse.children);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(String msg) {

            }
        });
    }

    /**
     * Reads the stored flags rather than querying the services themselves, and a missing key
     * counts as false. Any one flag being true is enough to return true.
     */
    public boolean isGuardServiceRunning(){
        boolean chestContinueRunning = SharedPrefsManager.getBooleanPreference(ChildListActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
        boolean sleepGuardRunning =  SharedPrefsManager.getBooleanPreference(ChildListActivity.this, "PREF_SLEEP_GUARD", false);
        boolean remoteMonitorRunning =  SharedPrefsManager.getBooleanPreference(ChildListActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);

        return chestContinueRunning || sleepGuardRunning || remoteMonitorRunning;
    }

    private void startAddChildActivity(){
        Intent intent = new Intent();
        intent.setClass(ChildListActivity.this, AddChildActivity.class);
        // Passes the flag as the string "0", not as a boolean.
        intent.putExtra("isDefault", "0");
        startActivity(intent);
    }

    /**
     * Cancelling does nothing: the services keep running and the add screen is not opened.
     */
    @Override
    public void onNegativeBtnClick(String dialogCaller) {

    }

    @Override
    public void onPositiveBtnClick(String dialogCaller) {
        // The flags are cleared first so that isGuardServiceRunning returns false on the next tap.
        // The bluetooth data preference is also reset to an empty string.
        SharedPrefsManager.setBooleanPreference(ChildListActivity.this, "PREF_CHEST_CONTINUE_OPEN", false);
        SharedPrefsManager.setBooleanPreference(ChildListActivity.this, "PREF_SLEEP_GUARD", false);
        SharedPrefsManager.setBooleanPreference(ChildListActivity.this, "PREF_REMOTE_MONITOR_OPEN", false);
        SharedPrefsManager.setStringPreference(ChildListActivity.this,"PREF_BLUETOOTH_DATA", "");
        Intent continueService = new Intent(ChildListActivity.this, ContinueService.class);
        Intent sleepService = new Intent(ChildListActivity.this, SleepGuardService.class);
        Intent remoteService = new Intent(ChildListActivity.this, RemoteMonitiorService.class);
        // Android ignores stopService for a service that is not running, so all three are stopped
        // without checking which flag was set.
        stopService(remoteService);
        stopService(continueService);
        stopService(sleepService);
        startAddChildActivity();
    }
}
