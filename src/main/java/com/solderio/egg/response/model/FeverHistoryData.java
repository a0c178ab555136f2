/*
 * One fever history record as parsed from the server: a millisecond timestamp, four site
 * temperatures and a fever index, each kept as a String behind read-only getters.
 */
package com.solderio.egg.response.model;

public class FeverHistoryData {
    private String timestamp;   // ms
    private String t1;          // 头部
    private String t2;          // 锁骨
    private String t3;          // 腋下
    private String t4;          // 手心
    private String e1;          // 发热指数

    public String getTimestamp() {
        return timestamp;
    }

    public String getT1() {
        return t1;
    }

    public String getT2() {
        return t2;
    }

    public String getT3() {
        return t3;
    }

    public String getT4() {
        return t4;
    }

    public String getE1() {
        return e1;
    }
}
