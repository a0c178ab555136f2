/*
 * Wraps a FeverParam behind a getter and setter, although DataService.getFeverParam() returns
 * FeverParam itself and not this wrapper.
 */
package com.solderio.egg.response;

import com.solderio.egg.response.model.FeverParam;

public class FeverParamResponse extends BaseResponse {
    private FeverParam feverParam;

    public FeverParam getFeverParam() {
        return feverParam;
    }

    public void setFeverParam(FeverParam feverParam) {
        this.feverParam = feverParam;
    }
}
