/*
 * Helpers for temperature measurement. One refuses a measurement while another module has the
 * device busy. Another computes a weighted fever index from four sensor readings, and a third maps
 * that index to a fever level.
 */
package com.solderio.egg.utils;

import com.solderio.egg.BaseActivity;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;

public class BaodanerUtil {

    /**
     * 检查此刻是否有其他的使用包蛋儿的模块在工作，如果有，就提醒用户并告知本次不能检测体温
     */
    public static boolean checkOtherServiceRunningAndAlert(BaseActivity baseActivity) {

        // Both flags are set by other modules, such as SleepGuardService for PREF_SLEEP_GUARD.
        // Continuous measurement is checked first, so only its message shows when both flags are
        // on. A true result means the caller should not measure.
        boolean bodyContinuing = SharedPrefsManager.getBooleanPreference(baseActivity, "PREF_CHEST_CONTINUE_OPEN", false);
        boolean sleepGuarding = SharedPrefsManager.getBooleanPreference(baseActivity, "PREF_SLEEP_GUARD", false);

        if(bodyContinuing) {
            baseActivity.showMessage("为保证测量准确进行，请关闭正在进行的连续测量，再进行测量");
            return true;
        } else if(sleepGuarding) {
            baseActivity.showMessage("为保证测量准确进行，请关闭正在进行的睡眠守护，再进行测量");
            return true;
        }

        return false;
    }

    /**
     * 根据四个传感器测量到的结果，计算出对应的发烧指数；
     * 四个测量结果，头部，腋下，胸上，手心；单位是摄氏度℃
     */
    public static int getTemperatureIndex(double[] temperatures) {
        int headWeights = Constant.headWeights;
        int oxterWeights = Constant.oxterWeights;
        int clavicleWeights = Constant.clavicleWeights;
        int palmWeights = Constant.palmWeights;

        double headStandard, oxterStandard, clavicleStandard, palmStandard;
        // All four sensors share one benchmark. Each reading adds weight × (reading − benchmark)²,
        // and the sum is cut toward zero, so a reading 1.5 ℃ off adds 2.25 × its weight.
        headStandard = oxterStandard = clavicleStandard = palmStandard = Constant.benchmark;

        //首先，如果数据小于35.1℃，则视为35℃
        for(int i=0; i<temperatures.length; i++) {
            // Readings in the caller's array are changed in place. The array needs at least 4
            // entries, because indices 0 to 3 are read.
            if(temperatures[i] < 35.1) {
                temperatures[i] = 35;
            }
        }
        //正式开始计算发烧指数
        double result = headWeights * (temperatures[0] - headStandard) * (temperatures[0] - headStandard)
                + oxterWeights * (temperatures[1] - oxterStandard) * (temperatures[1] - oxterStandard)
                + clavicleWeights * (temperatures[2] - clavicleStandard) * (temperatures[2] - clavicleStandard)
                + palmWeights * (temperatures[3] - palmStandard) * (temperatures[3] - palmStandard);

        //返回结果
        return (int) result;
    }

    /**
     * 通过发热指数，计算发烧的级别
     */
    public static int getFeverLevelFromIndex(int index) {
        // The index is an int, so every value falls into exactly one branch: up to 50 is low,
        // 51–150 normal, 151–250 fever, 251–450 high, and above 450 dangerous. For example, 200
        // gives FEVER_LEVEL_FEVER and a negative index gives low.
        int fever = -1;

        if(index <= 50) {
            fever = Constant.FEVER_LEVEL_LOW;
        } else if(index > 50 && index <= 150) {
            fever = Constant.FEVER_LEVEL_NORMAL;
        } else if(index > 150 && index <= 250) {
            fever = Constant.FEVER_LEVEL_FEVER;
        } else if(index > 250 && index <= 450) {
            fever = Constant.FEVER_LEVEL_HIGH;
        } else if(index > 450) {
            fever = Constant.FEVER_LEVEL_DANGEROUS;
        }

        return fever;
    }
}
