/*
 * One live temperature sample: reading as text plus millisecond timestamp.
 */
package com.solderio.egg.response.model;

public class MonitorData {
    public String temperature;
    public long timestamp;      // ms
}
