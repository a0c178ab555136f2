/*
 * Reply for getFeverHistory: the shared code and message plus a list of FeverHistoryData, reached
 * through its getter and setter.
 */
package com.solderio.egg.response;

import com.solderio.egg.response.model.FeverHistoryData;

import java.util.List;

public class FeverResponse extends BaseResponse {
    private List<FeverHistoryData> fevers;

    public List<FeverHistoryData> getFevers() {
        return fevers;
    }

    public void setFevers(List<FeverHistoryData> fevers) {
        this.fevers = fevers;
    }
}
