/*
 * Guides a four-site temperature measurement (head, oxter, clavicle, palm) over Bluetooth. A
 * button tap sends the current site's start byte to the device. Each BLUETOOTH_ACC_STEP broadcast
 * carries one reading, which is stored and marked as a dot, and another start byte is sent until
 * the site has three readings. The three are then checked and reduced to one value in finalResult,
 * and the screen moves to the next site. After the palm the results are uploaded and passed to
 * ForeheadAccurateMeasureActivity, and weighting parameters are fetched into Constant when the
 * fragment is created.
 */
package com.solderio.egg;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.FeverParam;
import com.solderio.egg.utils.BaodanerUtil;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.view.AccurateStepView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AccurateMeasureFragment extends Fragment {

    private AccurateStepView stepViewHead;
    private AccurateStepView stepViewOxter;
    private AccurateStepView stepViewClavicle;
    private AccurateStepView stepViewPalm;
    private LinearLayout stepsLayout;

    // 测温指示文本
    private TextView indicateText;

    // 测温部位图像
    private ImageView stepBaby;

    // 开始测量按钮
    private Button measureBeginBtn;

    /**
     * Set true by the start button and false by nextStep and resetStep; while it is false
     * getBluetoothData decodes nothing and returns -1.
     */
    public boolean isMeasuring = false;

    // 当前测温部位
    private int measureStep = STEP_HEAD;

    /**
     * Site numbers start at 1, and the arrays are indexed with measureStep - 1, so head uses row 0
     * and palm uses row 3.
     */
    public static final int STEP_HEAD    = 1;
    public static final int STEP_OXTER   = 2;
    public static final int STEP_CLAVICLE= 3;
    public static final int STEP_PALM    = 4;


    /**
     * Runs once per reading. temperatureDataNum is the 1-based index of the reading being stored
     * and is incremented after updateDot, so the dots get 1, 2 and 3 and the counter reaches 4
     * right after the third reading.
     */
    private final BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BLUETOOTH_ACC_STEP")) {

                // 暂存本次测温数据
                double temperature = getBluetoothData(intent);
                saveTemperatureToTemp(temperature);

                // 更新图像
                updateDot(temperatureDataNum++);

                if (temperatureDataNum == 4) {
                    // If none of the three readings is usable, the same site is restarted.
                    // Otherwise the site is scored, and the oxter check must come before nextStep,
                    // because nextStep moves measureStep on to the next site.
                    if (hasValidReading()) {
                        // 分析并直接给出最终结果
                        finalResult[measureStep - 1] = analyzeAndGetResult();
                        // 腋下温度减去0.5
                        if (measureStep == STEP_OXTER) adjustData();
                        // 跳转到下一测温步骤
                        nextStep();
                        // The counter is reset on both outcomes, so the next site or the retry
                        // stores again from column 0.
                        temperatureDataNum = 1;
                    } else {
                        ((BaseActivity)getActivity()).showMessage("三次测量温度均异常，请重新测量");
                        resetStep();
                        temperatureDataNum = 1;
                    }
                } else {
                    // Fewer than three readings so far, so the start byte is sent again to ask the
                    // device for the next one.
                    startMeasure();
                }
            }
        }
    };

    /**
     * Three raw readings per site, one row per site; finalResult holds one value per site in the
     * same order, and that array is what the result screen receives.
     */
    private double[][] tempResult = new double[4][3];
    private double[] finalResult = new double[4];

    // 读取蓝牙发送来的温度数据
    private double getBluetoothData(Intent intent) {
        // Only 8-byte packets that arrive while measuring are decoded. Anything else returns -1,
        // which is still stored as a reading and lies outside the range hasValidReading accepts.
        final byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
        if (txValue.length == 8 && isMeasuring) {
            int[] txValue_decimal = CommonUtil.bytesToDecimal(txValue, txValue.length);
            if (txValue_decimal != null) {
                // Locale.US fixes the decimal separator to '.', so Double.parseDouble can read the
                // formatted string back even in locales that use a comma.
                DecimalFormat df = new DecimalFormat("#####0.0", DecimalFormatSymbols.getInstance(Locale.US));
                // Bytes 2 and 3 form a big-endian value scaled by 0.01: 14 and 74 give 14 << 8 |
                // 74 = 3658, so 36.58, which the format rounds to 36.6.
                double temperatureTemp = txValue_decimal[2] << 8 | txValue_decimal[3];
                double temperature = Double.parseDouble(df.format(temperatureTemp * 0.01));
                Log.i("AccurateMeasureFrag", "temperature receive " + temperature);
                return temperature;
            } else {
                Log.e("AccurateMeasureFrag", "temperature receive error");
            }
        } else {
            Log.e("AccurateMeasureFrag", "invalid invoke getBluetoothData()");
        }
        return -1;
    }

    private int temperatureDataNum = 1;
    private void saveTemperatureToTemp(double temperature) {
        // Writes to the current site's row at column temperatureDataNum - 1, so it must run before
        // the counter is incremented.
        tempResult[measureStep - 1][temperatureDataNum - 1] = temperature;
    }

    // 三次测量中只要有一次在35到45度之间即返回true
    private boolean hasValidReading() {
        // The bounds are exclusive, so readings of exactly 35.0 or 45.0 do not count.
        for (int i = 0; i < 3; i++) {
            if (tempResult[measureStep - 1][i] > 35 &&
                    tempResult[measureStep - 1][i] < 45) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the highest reading below 45, starting from 0 so that -1 values never win; readings
     * 36.2, 46.1 and -1 give 36.2. The receiver calls this only after hasValidReading found a
     * value strictly between 35 and 45, so the result then always lies in that range.
     */
    private double analyzeAndGetResult() {
        double maxTemp = 0;
        for (int i = 0; i < 3; i++) {
            double temperature = tempResult[measureStep - 1][i];
            if ((temperature < 45) && (maxTemp < temperature)) {
                maxTemp = temperature;
            }
        }
        return maxTemp;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime, from onCreate to onDestroy, rather than
        // only while its view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                bluetoothDataReceiver, new IntentFilter("BLUETOOTH_ACC_STEP"));
        // The parameters are requested again each time the fragment is created, and the request
        // completes asynchronously.
        updateFeverParam();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothDataReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accurate_measure, container, false);

        stepViewHead = (AccurateStepView) rootView.findViewById(R.id.accurate_step_head);
        stepViewOxter = (AccurateStepView) rootView.findViewById(R.id.accurate_step_oxter);
        stepViewClavicle = (AccurateStepView) rootView.findViewById(R.id.accurate_step_clavicle);
        stepViewPalm = (AccurateStepView) rootView.findViewById(R.id.accurate_step_palm);

        stepBaby = (ImageView) rootView.findViewById(R.id.accurate_baby);
        stepsLayout = (LinearLayout) rootView.findViewById(R.id.accurate_steps_layout);

        indicateText = (TextView) rootView.findViewById(R.id.indicate_text);
        measureBeginBtn = (Button) rootView.findViewById(R.id.accurate_measure_begin);

        measureBeginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkOtherServiceRunningAndAlert returns true the tap stops here; only when
                // it returns false are the connection checked and the site started.
                boolean isConnect = ((BabyApplication) getActivity().getApplication()).isConnect();
                if (!BaodanerUtil.checkOtherServiceRunningAndAlert((BaseActivity) getActivity())) {
                    if(!isConnect){
                        ((ForeheadAccurateMeasureActivity)getActivity()).showMessage("蓝牙设备未连接");
                    } else {
                        switch (measureStep) {
                            case STEP_HEAD:
                                stepViewHead.start();
                                indicateText.setText("请保持探头对准宝贝额头，测量将持续7秒左右");
                                break;
                            case STEP_OXTER:
                                stepViewOxter.start();
                                indicateText.setText("请保持探头对准宝贝腋下，测量将持续7秒左右");
                                break;
                            case STEP_CLAVICLE:
                                stepViewClavicle.start();
                                indicateText.setText("请保持探头对准宝贝锁骨窝，测量将持续7秒左右");
                                break;
                            case STEP_PALM:
                                stepViewPalm.start();
                                indicateText.setText("请保持探头对准宝贝掌心，测量将持续7秒左右");
                                break;
                            default:
                                break;
                        }
                        // Making the button unclickable stops a second tap from sending another
                        // start byte in the middle of a site. isMeasuring is set only after the
                        // first signal has been sent.
                        setButtonMeasuring();
                        startMeasure();
                        isMeasuring = true;
                    }
                }
            }
        });

        return rootView;
    }

    // 发送开始测量信号
    private void startMeasure() {
        // Each site has its own start byte; a measureStep outside 1 to 4 leaves signal null, and
        // nothing is sent.
        byte[] signal = null;
        switch (measureStep) {
            case STEP_HEAD:
                signal = new byte[]{0x13};
                break;
            case STEP_OXTER:
                signal = new byte[]{0x15};
                break;
            case STEP_CLAVICLE:
                signal = new byte[]{0x14};
                break;
            case STEP_PALM:
                signal = new byte[]{0x16};
                break;
        }
        if (signal != null) {
            Log.d("AccurateMeasureFrag", "signal send " + signal[0]);
            // 向蓝牙发送开始测温信号
            CommonUtil.sendSignal(getActivity(), signal);
        }
    }

    // 准备下一个测温步骤
    private void nextStep() {
        // Marks the finished site, makes the next site current and sets its step view to standby.
        // After the palm it wraps back to the head, uploads the data and switches to the result
        // fragment, and the step views of finished sites are not reset here.
        switch (measureStep) {
            case STEP_HEAD:
                stepViewHead.measureOver();
                // 当前部位设置为：腋下
                measureStep = STEP_OXTER;
                stepBaby.setImageResource(R.drawable.accurate_baby_oxter);
                stepViewOxter.standby(R.drawable.accurate_oxter);
                indicateText.setText("请将宝蛋儿测温探头对准宝贝腋下，点击开始测量按钮");
                break;
            case STEP_OXTER:
                stepViewOxter.measureOver();
                // 当前部位设置为：锁骨窝
                measureStep = STEP_CLAVICLE;
                stepBaby.setImageResource(R.drawable.accurate_baby_clavicle);
                stepViewClavicle.standby(R.drawable.accurate_clavicle);
                indicateText.setText("请将宝蛋儿测温探头对准宝贝锁骨窝，点击开始测量按钮");
                break;
            case STEP_CLAVICLE:
                stepViewClavicle.measureOver();
                // 当前部位设置为：掌心
                measureStep = STEP_PALM;
                stepBaby.setImageResource(R.drawable.accurate_baby_palm);
                stepViewPalm.standby(R.drawable.accurate_palm);
                indicateText.setText("请将宝蛋儿测温探头对准宝贝掌心，点击开始测量按钮");
                break;
            case STEP_PALM:
                stepViewPalm.measureOver();
                // 当前部位设置为：头
                measureStep = STEP_HEAD;
                stepBaby.setImageResource(R.drawable.accurate_baby_head);
                // 上传本次测温数据
                uploadData();
                // 跳转到结果页面，传递数据
                ((ForeheadAccurateMeasureActivity)getActivity()).changeFragment(finalResult);
                break;
        }
        // Runs in every case, including after the result screen has been requested.
        setButtonStandby();
        isMeasuring = false;
    }

    // 重置当前测温步骤为待命状态
    private void resetStep() {
        // Leaves measureStep unchanged so the same site is measured again; the next attempt
        // overwrites that site's stored readings.
        switch (measureStep) {
            case STEP_HEAD:
                stepViewHead.resetToStandby();
                indicateText.setText("请将宝蛋儿测温探头对准宝贝额头，点击开始测量按钮");
                break;
            case STEP_OXTER:
                stepViewOxter.resetToStandby();
                indicateText.setText("请将宝蛋儿测温探头对准宝贝腋下，点击开始测量按钮");
                break;
            case STEP_CLAVICLE:
                stepViewClavicle.resetToStandby();
                indicateText.setText("请将宝蛋儿测温探头对准宝贝锁骨窝，点击开始测量按钮");
                break;
            case STEP_PALM:
                stepViewPalm.resetToStandby();
                indicateText.setText("请将宝蛋儿测温探头对准宝贝掌心，点击开始测量按钮");
                break;
        }
        setButtonStandby();
        isMeasuring = false;
    }

    // 设置“开始测量”按钮状态为"正在测量"
    private void setButtonMeasuring() {
        measureBeginBtn.setBackgroundResource(R.drawable.bg_button_accurate_measuring);
        measureBeginBtn.setText("正在测量");
        measureBeginBtn.setTextColor(getResources().getColor(R.color.white));
        measureBeginBtn.setClickable(false);
    }
    // 设置“开始测量”按钮状态为”待命“
    private void setButtonStandby() {
        measureBeginBtn.setBackgroundResource(R.drawable.bg_button_accurate_start);
        measureBeginBtn.setTextColor(getResources().getColor(R.color.back_dark_pink));
        measureBeginBtn.setText("开始测量");
        measureBeginBtn.setClickable(true);
    }

    // 更新当前测温部位的测量次数圆点
    private void updateDot(int readingNumber) {
        // readingNumber is 1, 2 or 3, as passed by the receiver.
        switch (measureStep) {
            case STEP_HEAD:
                stepViewHead.setDot(readingNumber);
                break;
            case STEP_OXTER:
                stepViewOxter.setDot(readingNumber);
                break;
            case STEP_CLAVICLE:
                stepViewClavicle.setDot(readingNumber);
                break;
            case STEP_PALM:
                stepViewPalm.setDot(readingNumber);
                break;
        }
    }

    // 在视图布局完成后再根据屏幕尺寸设置图像高度
    @Override
    public void onResume() {
        super.onResume();
        // Posting to stepViewHead delays the sizing until the view has been laid out. For a screen
        // 1920 pixels high with a 144-pixel header, the image becomes 960 - 144 = 816 pixels high
        // and the step row gets 192 pixels of top padding.
        stepViewHead.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                int screenHeight = size.y;
                int screenWidth = size.x;
                Log.i("AccurateMeasureFragment", "screen height = " + screenHeight);
                Log.i("AccurateMeasureFragment", "screen width = " + screenWidth);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stepBaby.getLayoutParams();
                params.height = screenHeight / 2 - getResources().getDimensionPixelSize(R.dimen.header_default_height);
                stepBaby.setLayoutParams(params);
                stepsLayout.setPadding(CommonUtil.dip2px(getActivity(), 15.0F), screenHeight / 10, CommonUtil.dip2px(getActivity(), 15.0F), 0);

                // init runs on every resume and puts each step view back to its inactive image, so
                // recoverImageRes must follow to redraw the progress for measureStep.
                stepViewHead.init(getActivity(), R.drawable.accurate_head_no);
                stepViewOxter.init(getActivity(), R.drawable.accurate_oxter_no);
                stepViewClavicle.init(getActivity(), R.drawable.accurate_clavicle_no);
                stepViewPalm.init(getActivity(), R.drawable.accurate_palm_no);

                recoverImageRes();
            }
        });
    }

    /**
     * Sites before measureStep are drawn as finished and the current site as standby; later sites
     * keep the inactive image set by init.
     */
    private void recoverImageRes() {
        if (measureStep == STEP_HEAD) {
            stepViewHead.standby(R.drawable.accurate_head);
        }
        if (measureStep == STEP_OXTER) {
            stepViewHead.setOver(R.drawable.accurate_head);
            stepViewOxter.standby(R.drawable.accurate_oxter);
        }
        if (measureStep == STEP_CLAVICLE) {
            stepViewHead.setOver(R.drawable.accurate_head);
            stepViewOxter.setOver(R.drawable.accurate_oxter);
            stepViewClavicle.standby(R.drawable.accurate_clavicle);
        }
        if (measureStep == STEP_PALM) {
            stepViewHead.setOver(R.drawable.accurate_head);
            stepViewOxter.setOver(R.drawable.accurate_oxter);
            stepViewClavicle.setOver(R.drawable.accurate_clavicle);
            stepViewPalm.standby(R.drawable.accurate_palm);
        }
    }

    private void uploadData() {
        // BaodanerUtil computes the index from all four site values before the default child is
        // checked.
        int index = BaodanerUtil.getTemperatureIndex(finalResult);
        String childId = SharedPrefsManager.getStringPreference(getActivity(), "PREF_DEFAULT_CHILD_ID");
        // Without a default child nothing is uploaded, but nextStep still goes on to show the
        // results.
        if (childId == null || "".equals(childId)) {
            ((BaseActivity)getActivity()).showMessage("默认孩子未设置,请进入宝贝管理进行设置");
            return;
        }
        // finalResult is passed in index order 0, 2, 1, 3, that is head, clavicle, oxter, palm;
        // the request is asynchronous and failures are only logged.
        RetrofitClient.getInstance().create(DataService.class)
                .postFeverData(childId, String.valueOf(finalResult[0]),
                        String.valueOf(finalResult[2]), String.valueOf(finalResult[1]), String.valueOf(finalResult[3]),
                        String.valueOf(index))
                .enqueue(new RequestListener<BaseResponse>(){
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        Log.i("AccurateMeasureFrag", "fever data uploaded");
                    }

                    @Override
                    protected void onFailure(String msg) {
                        Log.e("AccurateMeasureFrag", "upload fever data failed! msg = " + msg);
                    }
                });
    }

    private void updateFeverParam() {
        RetrofitClient.getInstance().create(DataService.class)
                .getFeverParam()
                .enqueue(new RequestListener<FeverParam>() {
                    @Override
                    protected void onSuccess(FeverParam response) {
                        // p1 to p4 go to the head, clavicle, oxter and palm weights and p5 to the
                        // benchmark. The fields are static, so every reader of Constant sees the
                        // new values once this callback has run.
                        Constant.headWeights = response.getP1();
                        Constant.clavicleWeights = response.getP2();
                        Constant.oxterWeights = response.getP3();
                        Constant.palmWeights = response.getP4();
                        Constant.benchmark = response.getP5();
                        Log.d("AccurateMeasureFrag", "fever param get : headweights = " + Constant.headWeights +
                                " clavicleWeights = " + Constant.clavicleWeights +
                                " oxterWeights = " + Constant.oxterWeights +
                                " palmWeights = " + Constant.palmWeights +
                                " benchmark = " + Constant.benchmark);
                    }

                    @Override
                    protected void onFailure(String msg) {
                        // On failure the Constant fields keep whatever values they held before.
                        Log.e("AccurateMeasureFrag", "get fever parameters failed!");
                    }
                });
    }

    private void adjustData() {
        // Index 1 is the oxter row, so this only changes the oxter result, after it has been
        // stored.
        finalResult[1] -= 0.5;
    }

}
