/*
 * Holds app-wide keys, codes and levels as static members; ReasonTextParser compares alarm codes
 * against the ALARM_ values here. Most members are final. The four body-site weights and benchmark
 * at the end are plain static ints, so any code can reassign them at runtime.
 */
package com.solderio.egg.consant;

public class Constant {

    public static final boolean IS_DEBUG = true;

    public static final String FEVER_STEP_RESULT = "measure_result";
    public static final String FEVER_INDEX = "fever_index";

    public static final String DIALOG_LOGOUT = "DIALOG_LOGOUT";
    public static final String DIALOG_MODIFY_PASSWORD = "DIALOG_MODIFY_PASSWORD";
    public static final String DIALOG_ADD_CHILD = "DIALOG_ADD_CHILD";

    /**
     * The second interval, 2000, is twice the first, 1000.
     */
    public static final int INTERVAL_5_MIN = 1000;
    public static final int INTERVAL_10_S = 1000 * 2;

    public static final int GALLERY_REQUEST_CODE = 1000;

    public static final String VERSION_10S_INTERVAL = "1.0.4";

    /**
     * Levels rise from 1 for low to 5 for dangerous, so they can be ordered numerically.
     */
    public static final int FEVER_LEVEL_LOW = 1;
    public static final int FEVER_LEVEL_NORMAL = 2;
    public static final int FEVER_LEVEL_FEVER = 3;
    public static final int FEVER_LEVEL_HIGH = 4;
    public static final int FEVER_LEVEL_DANGEROUS = 5;

    // Alarm reasons

    public static final int ALARM_LOW_TEMPERATURE = 1;
    /**
     * Together with ALARM_LOW_TEMPERATURE above, these alarm codes run from 1 to 8 with no gaps or
     * duplicates. Each one has its own message in ReasonTextParser.parseReasonText.
     */
    public static final int ALARM_HIGH_TEMPERATURE = 2;
    public static final int ALARM_BLUETOOTH_BREAK_CONTINUE = 3;
    public static final int ALARM_LOW_POWER = 4;
    public static final int ALARM_KICK = 5;
    public static final int ALARM_POSITION = 6;
    public static final int ALARM_BLUETOOTH_BREAK_SLEEP = 7;
    public static final int ALARM_GUARD_HIGH_TEMPERATURE = 8;

    /**
     * Each key's string value equals its constant's name.
     */
    public static final String BLUETOOTH_SEND = "BLUETOOTH_SEND";
    public static final String BLUETOOTH_UNBIND = "BLUETOOTH_UNBIND";
    public static final String BLUETOOTH_SYSTEM_INFO = "BLUETOOTH_SYSTEM_INFO";
    public static final String BLUETOOTH_SLEEP_GUARD = "BLUETOOTH_SLEEP_GUARD";
    public static final String BLUETOOTH_THUMB_HEART = "BLUETOOTH_THUMB_HEART";
    public static final String BLUETOOTH_HEAD_ACCURATE = "BLUETOOTH_HEAD_ACCURATE";
    public static final String BLUETOOTH_MILK = "BLUETOOTH_MILK";
    public static final String BLUETOOTH_HEAD_FAST = "BLUETOOTH_HEAD_FAST";
    public static final String BLUETOOTH_ACC_STEP = "BLUETOOTH_ACC_STEP";
    public static final String BLUETOOTH_BREAST_CONTINUE = "BLUETOOTH_BREAST_CONTINUE";

    public static final String BLUETOOTH_EXTRA = "BLUETOOTH_EXTRA";

    public static final int FROM_NOTIFICATION = 0x320;

    public static final String REMOTE_NO_DATA = "REMOTE_NO_DATA";

    /**
     * These are not final, so these defaults hold only until a caller assigns new values.
     */
    public  static int headWeights = 8;
    public  static int oxterWeights = 7;
    public  static int clavicleWeights = 7;
    public  static int palmWeights = 6;
    public  static int benchmark = 35;

}
