/*
 * Stateless static helpers for screens and the Bluetooth service. The one link into the rest of
 * the app is sendSignal: device commands leave as a local BLUETOOTH_SEND broadcast with the bytes
 * under BLUETOOTH_EXTRA, and BluetoothService, which registers for that action, writes them to the
 * device. The other helpers convert values between forms: URIs to paths, bytes to unsigned ints,
 * dp to pixels, objects to maps and version strings to an ordering.
 */
package com.solderio.egg.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.solderio.egg.consant.Constant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class CommonUtil {

    /**
     * Turns a gallery result (content:// or file://) into a file path.
     */
    public static String uri2FilePath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        // Content URIs are looked up in the media store's DATA column; path stays null when the
        // query gives no cursor or no row, and the cursor is closed either way.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 把字节转成 0~255 的无符号整数
     */
    public static int[] bytesToDecimal(byte[] data, int len) {
        int[] result = new int[len];
        // Reads exactly len bytes, so len must not exceed data.length; masking with 0xFF turns
        // byte -1 into 255 instead of sign-extending it to -1.
        for (int i = 0; i < len; i++) {
            result[i] = data[i] & 0xFF;
        }
        return result;
    }

    /**
     * 发送蓝牙命令：交给 BluetoothService 写入设备
     */
    public static void sendSignal(Context context, byte[] value) {
        if (value == null) {
            return;
        }
        Intent intent = new Intent(Constant.BLUETOOTH_SEND);
        intent.putExtra(Constant.BLUETOOTH_EXTRA, value);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get the
        // command.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f before the int cast rounds positive values to nearest: 3dp at density 1.5 is
        // 4.5, plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Public instance fields of the object by name; null values are left out.
     */
    public static Map<String, Object> objectToMap(Object obj) {
        Map<String, Object> map = new HashMap<>();
        // getFields also returns public fields inherited from superclasses; statics and synthetic
        // fields are skipped so only per-object values, such as a Child's public String fields,
        // become map entries.
        for (Field field : obj.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                Object value = field.get(obj);
                if (value != null) {
                    map.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Compares dotted version numbers part by part, e.g. "1.0.10" > "1.0.4".
     * Returns <0, 0 or >0.
     */
    public static int compareVersionCode(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // The shorter version is padded with zero parts, so "1.0" equals "1.0.0"; a part that is
        // not a number throws NumberFormatException.
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int v2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (v1 != v2) {
                return v1 < v2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * External storage root, or null when it is not mounted.
     */
    public static String getDefaultStorageDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }
}
