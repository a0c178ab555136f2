/*
 * Stores records in a text file as one Base64-encoded line each. The helpers create the file with
 * its parent folders, append an encoded line, read back and decode every line, and truncate the
 * file.
 */
package com.solderio.egg.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    public static File DATA_DIR = Environment.getExternalStorageDirectory();
    public static String MAIN_DIR = "Baodaner";

    //本地存储的数据文件名
    public static String FAILED_BLUETOOTH_DATA_FILE = "failedData.txt";

    public static File openOrCreateFile(String path) {

        File file = new File(path);
        // An existing file is returned untouched. A path without a parent folder, such as "a.txt",
        // throws, and a failed creation returns null.
        if(!file.exists()) {
            File dir = file.getParentFile();
            if(dir == null) {
                throw new IllegalArgumentException("file parent is illegal");
            }
            dir.mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }

        return file;
    }

    public static List<String> readlines(File file) {
        List<String> lines = new ArrayList<>();
        FileInputStream fis = null;
        // Any error, including a missing file, is only logged, and the lines decoded so far are
        // returned, so the result may be empty or partial.
        try {
            fis = new FileInputStream(file);
            //将字节流转换为字符流
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            //循环读取文件的每一行，解码后放入列表
            while((line = br.readLine())!= null){
                Log.d("FileUtil", "3 : " + line);
                // Each stored line is one record, so decoding it line by line restores the
                // original strings in write order.
                String tempLine = Base64Util.decode(line);
                Log.d("FileUtil", "4 : " + tempLine);
                lines.add(tempLine);
            }
            br.close();
            isr.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //关闭文件流
            try {
                if(fis!=null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lines;
    }

    public static void writeLine(File file, String data) {

        Log.d("FileUtil", "1 : " + data);
        try {
            // Removing whitespace (and '*') from the encoding keeps each record on a single line,
            // which readlines depends on.
            String tempData = Base64Util.encode(data).replaceAll("[\\s*\t\n\r]", "");
            Log.d("FileUtil", "2 : " + tempData);
            // Opens in append mode and closes the writer even when the write fails. Errors are only
            // logged, so a failed write drops the record without telling the caller.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(tempData+"\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearFile(File file) {
        try {
            // Opening without append truncates the file to zero length.
            FileWriter writer = new FileWriter(file, false);
            writer.write("");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
