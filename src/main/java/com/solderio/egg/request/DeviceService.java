/*
 * Declares one Retrofit form post that sends a device's Bluetooth MAC address together with the
 * username; a null argument is left out of the form.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DeviceService {
    @POST("/baby/macInfo/create")   // 上传设备蓝牙mac地址等信息
    @FormUrlEncoded
    Call<BaseResponse> postDeviceMac(@Field("macAddr") String macAddr,
                                     @Field("username") String username);
}
