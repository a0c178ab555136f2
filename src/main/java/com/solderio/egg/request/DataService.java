package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.FeverResponse;
import com.solderio.egg.response.HistoryDataResponse;
import com.solderio.egg.response.MonitorResponse;
import com.solderio.egg.response.model.FeverParam;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Declares the Retrofit endpoints for sensor data: uploading single readings,
 * continuous-monitoring samples and fever readings, pushing alerts, and reading back history,
 * fever history, fever parameters and monitoring data for a time range. Uploads are url-encoded
 * form posts in which every value, timestamps included, is a String except isProd; reads are GETs
 * with query parameters. Each method only returns a Call, which the caller must enqueue or
 * execute.
 */
public interface DataService {
    /**
     * The server matches the nine values by field name, not by parameter order, so "ETC" is sent
     * in capitals as written. A null argument leaves its field out of the form instead of sending
     * it empty.
     */
    @POST("/baby/data/create")  // 蓝牙数据上传接口
    @FormUrlEncoded
    Call<BaseResponse> postBluetoothData(@Field("childId") String childId,
                                         @Field("temperature") String temperature,
                                         @Field("heartRate") String heartRate,
                                         @Field("bloodOxy") String bloodOxy,
                                         @Field("microCir") String microCir,
                                         @Field("dPressure") String dPressure,
                                         @Field("sPressure") String sPressure,
                                         @Field("timestamp") String timestamp,
                                         @Field("ETC") String etc);

    /**
     * isProd is a boolean, so Retrofit sends its text form, true or false.
     */
    @POST("/baby/data/alertPush")   // 警告推送
    @FormUrlEncoded
    Call<BaseResponse> pushAlert(@Field("username") String username,
                                 @Field("alert") String alert,
                                 @Field("type") String type,
                                 @Field("isProd") boolean isProd);

    @POST("/baby/cdata/create")     // 持续性蓝牙数据上传
    @FormUrlEncoded
    Call<BaseResponse> postContinueBluetoothData(@Field("childId") String childId,
                                                 @Field("temperature") String temperature,
                                                 @Field("timestamp") String timestamp,
                                                 @Field("username") String username);

    /**
     * A null query argument is left out of the URL.
     */
    @GET("/baby/data")     // 获取历史数据
    Call<HistoryDataResponse> getHistory(@Query("childId") String childId,
                                         @Query("time") String time,
                                         @Query("type") String type);

    @POST("/baby/fever/create")     // 发烧数据上传接口
    @FormUrlEncoded
    Call<BaseResponse> postFeverData(@Field("childId") String childId,
                                     @Field("t1") String t1,
                                     @Field("t2") String t2,
                                     @Field("t3") String t3,
                                     @Field("t4") String t4,
                                     @Field("e1") String e1);

    @GET("/baby/fever")     // 获取发热历史数据接口
    Call<FeverResponse> getFeverHistory(@Query("childId") String childId,
                                        @Query("time") String time);

    /**
     * The reply is parsed as a FeverParam itself, not as the FeverParamResponse wrapper, so the
     * model's fields must sit at the top level of the body.
     */
    @GET("/baby/parameter/get")     // 获取发热参数
    Call<FeverParam> getFeverParam();

    /**
     * Unlike postContinueBluetoothData, this goes to a different path and also sends t1 and t2.
     */
    @POST("/baby/data/monitorData")  // 连续监测模式专用后台数据上传接口
    @FormUrlEncoded
    Call<BaseResponse> postContinueBluetoothDataWithTime(@Field("timestamp") String timestamp,
                                                         @Field("username") String username,
                                                         @Field("childId") String childId,
                                                         @Field("temperature") String temperature,
                                                         @Field("t1") String t1,
                                                         @Field("t2") String t2);

    /**
     * The time range is sent as two timestamp strings. The reply holds a username, a childId and a
     * list of MonitorData.
     */
    @GET("/baby/data/getMonitorData")
    Call<MonitorResponse> getMonitorData(@Query("username") String username,
                                         @Query("childId") String childId,
                                         @Query("startTimestamp") String startTimestamp,
                                         @Query("endTimestamp") String endTimestamp);
}
