/*
 * Shows a static user-guide screen in which tapping a row opens a dialog with that section's help
 * text. onCreate inflates activity_guide and sets up the back button and title through inherited
 * helpers. It then looks up the row views and attaches one anonymous click listener to each. Every
 * listener calls the inherited showAlert with this activity, a section title, an int that is
 * either a drawable resource or 0, and the whole help text as one concatenated string literal. The
 * listeners share no state, and nothing here changes after onCreate finishes.
 */
package com.solderio.egg;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 用户指南
 */
public class GuideActivity extends BaseActivity {
    /**
     * These fields hold the guide rows that onCreate looks up from the layout. onCreate reads them
     * only to attach click listeners, so they are plain view handles with no other role.
     */
    private RelativeLayout guideBluetooth;
    private RelativeLayout guideFastMeasure;
    private RelativeLayout guideAccurateMeasure;
    private RelativeLayout guideContinueMeasure;
    private RelativeLayout guideHeartRateMeasure;
    private RelativeLayout guideRemoteMonitor;
    private RelativeLayout guideSleep;
    private RelativeLayout guideHistory;
    private RelativeLayout guideSetting;
    private RelativeLayout guideBaby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below. Otherwise the lookups find no
        // views, and the following setOnClickListener calls would throw NullPointerException.
        setContentView(R.layout.activity_guide);
        initBackButton();
        initTitle("用户指南");
        // Each cast assumes the layout declares that row as a RelativeLayout. A different view
        // type would throw ClassCastException as soon as the screen opens.
        guideBluetooth = (RelativeLayout) findViewById(R.id.guide_bluetooth);
        guideFastMeasure = (RelativeLayout) findViewById(R.id.guide_fast_measure);
        guideAccurateMeasure = (RelativeLayout) findViewById(R.id.guide_accurate_measure);
        guideContinueMeasure = (RelativeLayout) findViewById(R.id.guide_continue_measure);
        guideRemoteMonitor = (RelativeLayout) findViewById(R.id.guide_milk_measure);
        guideSleep = (RelativeLayout) findViewById(R.id.guide_sleep);
        guideHistory = (RelativeLayout) findViewById(R.id.guide_history);
        guideSetting = (RelativeLayout) findViewById(R.id.guide_setting);
        guideBaby = (RelativeLayout) findViewById(R.id.guide_baby);
        // Each row gets its own anonymous listener. It refers to GuideActivity.this because a bare
        // "this" inside the listener would be the listener itself, not a Context.
        guideBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections without an illustration pass 0 as the third argument instead of a
                // drawable id. The history, settings, baby, FAQ and attention rows do the same.
                // Blank "\n" lines separate the paragraphs of the text.
                showAlert(GuideActivity.this,"蓝牙连接",0,
                        "登录APP后，请开启手机蓝牙，将宝蛋儿用力甩两下使之开机，工作指示灯常亮表示开机成功，处于可搜索状态，2分钟内无手机连接，宝蛋儿将自动关机；\n" +
                        "\n" +
                        "左侧菜单栏中有蓝牙连接选项，点击搜索设备开始搜索，将宝蛋儿放置在手机附近一米的范围内，等待搜索结果，点击排在第一位的宝蛋儿设备，手机将自动完成连接，连接成功后，宝蛋儿指示灯开始闪烁，此时可以进入主页面开始测量；\n" +
                        "\n" +
                        "测量中蓝牙断开，手机会自动搜索，如果再次搜索到蓝牙信号，将自动重连；\n" +
                        "\n" +
                        "主动解绑设备，宝蛋儿回到等待连接状态，可以再次被其他手机搜索并连接；\n" +
                        "\n" +
                        "在连续测温和睡眠守护未被开启的情况下，用力甩宝蛋儿两次，可以主动关机。\n" );
            }
        });
        guideFastMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Illustrated sections pass their picture as the third argument. This one gives
                // numbered steps for forehead measurement, including the hold time and the stated
                // accuracy.
                showAlert(GuideActivity.this,"额头极速测温",R.drawable.head,
                        "1) 将“宝蛋儿”的测温窗口正对宝宝额头，与额头距离不要超出5厘米，并且保证宝宝额头无头发等其他物品覆盖遮挡。\n" +
                        "2)点击开始测量，稳定手持2秒即可显示宝宝当前体温，极速测温精准度为±0.2℃。\n" +
                        "不建议贴附额头使用，因为吸热过程将在短时间内影响额头表面温度。也不建议在使用过程中剧烈晃动，这样将引入额外误差。\n" );
            }
        });
        guideAccurateMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fever-assessment text describes measuring several body sites in a fixed
                // order. It also says a temperature anomaly during measurement fails the whole
                // run.
                showAlert(GuideActivity.this,"发热评测",R.drawable.fever,
                        "发热评测功能通过测量宝宝身体多个位置的温度来评价发烧状态。\n" +
                        "1) 将“宝蛋儿”对准每个待测位置，测量准备好时按下开始测量，保持几秒直至完成该位置测量，换到下一个位置测量。\n" +
                        "2) 按顺序测量额头、颈侧、腋下、掌心等位置。待所有位置测完，APP将显示各个位置的温度和发热指数。\n" +
                        "3) 根据发热指数可以判断被测者发热程度。\n" +
                        "若在测量中出现温度异常，将会导致本次测量失败，需重现开始一次测量。\n" );
            }
        });
        guideContinueMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The continuous-measurement text states the sampling interval and when an alarm
                // fires. An alarm needs three consecutive readings beyond the threshold set on
                // that page.
                showAlert(GuideActivity.this,"胸前连续测温",R.drawable.continuity,
                        "1) 将“宝蛋儿”与磁扣配合，夹住衣服，固定在合适的测温位置，建议胸前。\n" +
                        "2) 在连续测温页面设置报警阈值，然后滑动滑块开始测量，每5分钟采集一次温度并绘制出温度变化曲线。\n" +
                        "当“宝蛋儿”采集的温度数据连续3个值超过所设置的报警阈值时触发报警，高温情况意味着宝宝发烧，需要及时降温或者就医，低温情况有可能是“宝蛋儿”脱落，需要及时矫正。用户可以灵活设置报警阈值，达到多种监测效果。\n" );
            }
        });
        // Whatever the layout id says, this row opens the remote monitoring guide.
        guideRemoteMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(GuideActivity.this,"远程监测",R.drawable.monitor,
                        "该功能可以远程监测宝宝的体温变化情况。\n" +
                        "- 宝宝正在使用宝蛋儿的连续测温功能时，利用宝蛋儿APP远程登陆相同账号；\n" +
                        "- 进入远程监测页面，开启监测功能，可以实时接收宝宝体温数据。\n" +
                        "远程监测过程中，请不要在主页面右上角的宝贝管理中切换宝贝。\n" );
            }
        });
        guideSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sleep-guard text says its fever alarm uses the threshold from the
                // continuous-measurement page when both features run together.
                showAlert(GuideActivity.this,"睡眠守护",R.drawable.sleep,
                        "将“宝蛋儿”与磁扣配合，夹住衣服，固定在胸前或者腹部，测温窗口贴附皮肤，为宝宝盖上被子，在APP页面滑动滑块开始守护。当出现下列情况之一时，APP端将会发出报警提醒：\n" +
                        "1)宝宝翻身趴睡；\n" +
                        "2)宝宝被子被蹬开容易着凉；\n" +
                        "3)宝宝体表温度较高（意味着发烧了，需要及时处理）。\n" +
                        "睡眠守护和连续体温监测可以同时开启，此时的发烧报警阈值由连续测温页面的阈值决定。\n");
            }
        });
        guideHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history text ties the shown records to the current default baby. The baby
                // row's text explains how that default is changed.
                showAlert(GuideActivity.this,"历史数据查看",0,
                        "左侧菜单栏中有历史数据选项，点击进入可以查看所有的历史数据；\n" +
                        "\n" +
                        "历史数据顶部可以切换显示连续测温、发热评测以及事件记录的历史数据；\n" +
                        "\n" +
                        "所能查看到的历史数据是当前默认宝贝的，可以通过主页面右上角的宝贝管理来切换默认宝贝，以此来查看其他宝贝的历史数据。\n");
            }
        });
        guideSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings text covers account, version and firmware upgrade, and alarm mode.
                // It asks that Bluetooth stay connected for the roughly two-minute upgrade.
                showAlert(GuideActivity.this,"系统设定",0,
                        "账户管理，可以查看到当前登录账号，并且可以修改密码和注销登录；\n" +
                        "\n" +
                        "版本信息，可以查看宝蛋儿的软硬件版本信息，有需要时进行固件升级，升级过程请保持蓝牙连接不断开，保持手机和宝蛋儿电量充足，同时不要进行其他操作，等待约两分钟时间，系统将自动完成宝蛋儿的固件升级；\n" +
                        "\n" +
                        "报警设置，可以设定不同的报警方式，包括响铃和震动。\n");
            }
        });
        guideBaby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The baby-management text forbids switching the default baby during continuous
                // measurement or sleep guard. This matches the warning in the remote-monitoring
                // text.
                showAlert(GuideActivity.this,"宝贝管理",0,
                        "主页面右上角为宝贝管理入口;\n" +
                        "\n" +
                        "在该页面可以查看、修改、添加、删除宝贝;\n" +
                        "\n" +
                        "宝贝管理页面中选择的宝贝为默认宝贝，相关测量数据将会存储为默认宝贝的历史数据，连续测温和睡眠守护时不能切换默认宝贝。\n"

                );
            }
        });
        // The FAQ and precautions rows are not kept in fields, because they are needed only to
        // attach listeners. A missing id in the layout would still throw here on the chained call.
        findViewById(R.id.guide_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ text is a series of "Q:" blocks, each followed by its possible causes,
                // one per line. The blocks are separated by blank lines.
                showAlert(GuideActivity.this,"常见问题",0,
                        "Q：甩动开机后，APP无法搜索到宝蛋儿设备\n" +
                                "电池电量低，宝蛋儿设备已经自动关机；\n" +
                                "手机蓝牙未开启，请手动开启蓝牙；\n" +
                                "手机与设备距离太远，请将手机靠近宝蛋儿并重新搜索；\n" +
                                "设备已损坏，请联系客服进行维修。\n" +
                                "\n" +
                                "Q：不正常体温数据\n" +
                                "测量位置不正确或测量探头脱落；\n" +
                                "未在稳定环境下测量，排除干扰因素，保证测量环境的稳定；\n" +
                                "设备已损坏，更换设备。\n" +
                                "\n" +
                                "Q：不能修改宝贝信息，不能查看历史数据\n" +
                                "手机无网络，请确保手机网络通畅。\n" +
                                "\n" +
                                "Q：固件升级后无法连接\n" +
                                "升级过程蓝牙意外中断，对设备进行充电，设备会复位启动（充电即复位）。\n");
            }
        });
        findViewById(R.id.guide_attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The precautions text lists usage warnings as blank-line-separated paragraphs.
                // The last one asks the person being measured to stay in a stable room for at
                // least fifteen minutes first.
                showAlert(GuideActivity.this,"使用注意事项",0,
                        "宝蛋儿与磁扣间夹的衣物不宜过厚，过厚会影响磁铁吸力，使得佩戴不牢固；\n" +
                        "\n" +
                        "连续测温或睡眠守护时，请保持手机和宝蛋儿在同一个房间，以保证蓝牙信号的稳定；\n" +
                        "\n" +
                        "请勿将宝蛋儿放入水中，水进入设备内部将引起短路，毁坏宝蛋儿设备；\n" +
                        "\n" +
                        "体温测量对病人诊断只是辅助参考，请在医师指导下使用测量数据；\n" +
                        "\n" +
                        "不用时请妥善保存设备，并及时更新固件与应用程序；\n" +
                        "\n" +
                        "为保证测温的准确性，请在室内进行测量，保持室内温度稳定，并且要求被测者至少在该环境中稳定15分钟，切勿立即测量冷敷或者热敷后的皮肤，此时皮肤温度不能反映生理体温，切勿在运动后或者洗澡后立即测量体温，出汗或者皮肤沾水会造成测量结果不准确。\n" );
            }
        });
    }
}
