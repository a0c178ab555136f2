/*
 * Declares one GET that reads the server's time into SystemTimeResponse.timeStamp.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.SystemTimeResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface SystemService {
    @GET("/baby/system/serverTime")
    Call<SystemTimeResponse> getSystemTime();
}
