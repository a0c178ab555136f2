/*
 * One record for a child: id, millisecond timestamp and text content; the no-argument constructor
 * leaves every field at its default.
 */
package com.solderio.egg.response.model;

public class RecordData {
    public long recordId;       // -1 为日期分隔行
    public int childId;
    public String timestamp;    // ms
    public String content;

    public RecordData() {
    }

    /**
     * Builds rows locally, such as date separator rows with recordId -1.
     */
    public RecordData(long recordId, int childId, String timestamp, String content) {
        this.recordId = recordId;
        this.childId = childId;
        this.timestamp = timestamp;
        this.content = content;
    }
}
