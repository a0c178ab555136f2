/*
 * One history record: its type, a millisecond timestamp and its readings in etc as comma-separated
 * text, all read-only after parsing.
 */
package com.solderio.egg.response.model;

public class HistoryData {
    private int type;           // 1 单次测量, 2 一天的连续测温
    private String timestamp;   // ms
    private String etc;         // "36.5,36.8,37.0"

    public int getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getEtc() {
        return etc;
    }
}
