/*
 * Date helpers for display: formatting a day, turning a birthday into age text, mapping month and
 * day to a zodiac sign, and finding local midnight. All of them work in the device's default time
 * zone through Calendar and SimpleDateFormat.
 */
package com.solderio.egg.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * Thirteen entries: index m-1 is the sign a month starts in and index m the one it changes to,
     * so the second Capricorn serves December from the 22nd on.
     */
    private static final String[] ZODIACS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    // 每个月里换星座的那一天
    private static final int[] ZODIAC_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * "yyyy-MM-dd"
     */
    public static String getTime(Date date) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * 由生日 "y-m-d"（可不补零）算年龄，如 "2岁3个月"、"5个月"
     */
    public static String getAge(String birthday) {
        String[] parts = birthday.split("-");
        int year = Integer.parseInt(parts[0].trim());
        int month = Integer.parseInt(parts[1].trim());
        int day = Integer.parseInt(parts[2].trim());

        Calendar now = Calendar.getInstance();
        // Whole months elapsed, less one if this month's birth day is not yet reached: born
        // 2020-5-20, on 2022-8-10 gives 24+3=27, minus 1 is 26 months, shown as 2岁2个月.
        int months = (now.get(Calendar.YEAR) - year) * 12 + (now.get(Calendar.MONTH) + 1 - month);
        if (now.get(Calendar.DAY_OF_MONTH) < day) {
            months--;
        }
        // A birthday in the future clamps to 0 months.
        if (months < 0) {
            months = 0;
        }
        if (months < 12) {
            return months + "个月";
        }
        if (months % 12 == 0) {
            return months / 12 + "岁";
        }
        return months / 12 + "岁" + months % 12 + "个月";
    }

    /**
     * 由生日的月、日得出星座
     */
    public static String getZodiac(String month, String day) {
        int m = Integer.parseInt(month.trim());
        int d = Integer.parseInt(day.trim());
        // Month 1, day 25 is not before 20, giving index 1, 水瓶座; month 12, day 10 is before 22,
        // giving index 11, 射手座.
        return d < ZODIAC_START_DAYS[m - 1] ? ZODIACS[m - 1] : ZODIACS[m];
    }

    /**
     * 给定时刻（ms）所在那一天本地零点的时间戳
     */
    public static long getZeroTimestampToday(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
