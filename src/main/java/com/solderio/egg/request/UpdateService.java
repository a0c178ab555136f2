/*
 * Declares a firmware update check that sends the app and hardware values as query parameters, and
 * a download from any URL.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UpdateService {
    @GET("/baby/firmware/android")
    Call<BaseResponse> checkFirmwareUpdate(@Query("app") String app,
                                           @Query("hardware") String hardware);

    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
