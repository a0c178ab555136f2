package com.solderio.egg.response;

import com.solderio.egg.response.model.RecordData;

import java.util.List;

/**
 * response for GET /baby/record
 * getRecord
 */
public class RecordResponse extends BaseResponse {
    /**
     * records can be null when the reply lacks the list, so check it before iterating.
     */
    public List<RecordData> records;
}
