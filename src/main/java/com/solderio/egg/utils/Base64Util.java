package com.solderio.egg.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 text. encode may break lines (Base64.DEFAULT); decode takes one line.
 */
public class Base64Util {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.DEFAULT);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), UTF_8);
    }
}
