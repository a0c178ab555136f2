/*
 * Declares the Retrofit endpoints for a child's event records: creating one with its content and
 * timestamp, deleting one by record id, and reading them back by child and timestamp.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.RecordResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RecordService {
    /**
     * timestamp is a long here but a String in getRecord; Retrofit sends both as text.
     */
    @POST("/baby/record/create")    // 上传事件数据接口
    @FormUrlEncoded
    Call<BaseResponse> postEventData(@Field("content") String content,
                                     @Field("childId") String childId,
                                     @Field("timestamp") long timestamp);

    @POST("/baby/record/delete")    // 删除事件
    @FormUrlEncoded
    Call<BaseResponse> deleteEventData(@Field("recordId") String recordId);

    @GET("/baby/record")    // 获取事件
    Call<RecordResponse> getRecord(@Query("childId") String childId,
                                   @Query("timestamp") String timestamp);
}
