/*
 * Reply for getMonitorData. It carries a username, a childId that is numeric here although it is
 * sent as a String, and the list of samples.
 */
package com.solderio.egg.response;

import com.solderio.egg.response.model.MonitorData;

import java.util.List;

public class MonitorResponse extends BaseResponse {
    public String username;
    public int childId;
    public List<MonitorData> monitorDatas;
}
