/*
 * Response body whose history record list is filled from JSON and read through getData.
 */
package com.solderio.egg.response;

import com.solderio.egg.response.model.HistoryData;

import java.util.List;

/**
 * response for GET /baby/data
 */
public class HistoryDataResponse extends BaseResponse {
    private List<HistoryData> data;

    public List<HistoryData> getData() {
        return data;
    }
}
