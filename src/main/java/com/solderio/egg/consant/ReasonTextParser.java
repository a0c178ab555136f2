/*
 * Turns an alarm reason code from Constant into the message text shown for it, using a chain of
 * equality checks against the ALARM_ constants.
 */
package com.solderio.egg.consant;

public class ReasonTextParser {

    /**
     * Each of the eight ALARM_ codes has its own branch; any other int, including 0 or a negative
     * value, keeps the default warning assigned first.
     */
    public static String parseReasonText(int reason) {
        String remind = "警告！未知原因"; // default reason

        // Low temperature
        if (reason == Constant.ALARM_LOW_TEMPERATURE) {
            remind = "监测到宝宝体温过低，请检查测温线是否连接以及探头是否脱落。";

            // High temperature
        } else if (reason == Constant.ALARM_HIGH_TEMPERATURE) {
            remind = "监测到宝宝体温超过设定高温阈值，请及时采取措施。";
        } else if (reason == Constant.ALARM_GUARD_HIGH_TEMPERATURE) {
            remind = "宝宝好像发烧了，快起来看看吧。建议开启胸前连续测温，监测体温变化。";
        } else if (reason == Constant.ALARM_BLUETOOTH_BREAK_CONTINUE) {
            remind = "连续测量时蓝牙断开，请检查手机是否超出了蓝牙的工作距离。";
        } else if (reason == Constant.ALARM_BLUETOOTH_BREAK_SLEEP) {
            remind = "睡眠守护时蓝牙断开，请检查手机是否超出了蓝牙的工作距离。";
        } else if (reason == Constant.ALARM_LOW_POWER) {
            // The embedded newline splits this message over two lines.
            remind = "检测到宝蛋儿电量低于25%,\n请尽快充电.";
        } else if (reason == Constant.ALARM_KICK) {
            remind = "发现宝宝踢被子了，快去帮宝宝盖好吧。";
        } else if (reason == Constant.ALARM_POSITION) {
            remind = "发现宝宝睡姿不佳，快去看一下吧。";
        }

        return remind;
    }
}
