/*
 * Declares the Retrofit endpoints for a user's children: listing them by username, adding,
 * updating, choosing the default, deleting, uploading a portrait as multipart parts and setting
 * the high and low ratios. Form endpoints send their arguments as url-encoded fields. A null
 * argument is left out of the form.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.response.BaseResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface BabyService {
    @FormUrlEncoded
    @POST("/baby/children/getChildrenByUsername")   // 获取宝贝信息
    Call<BabyResponse> getChildren(@Field("username") String username);

    /**
     * Each map entry becomes one form field, so the keys must be the server's field names;
     * Retrofit rejects a null key or value in the map.
     */
    @FormUrlEncoded
    @POST("/baby/children")   // 添加宝贝
    Call<BaseResponse> addChild(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/baby/children/update")   // 修改宝贝信息
    Call<BaseResponse> updateChild(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/baby/children/setDefault")   // 设置默认宝贝
    Call<BaseResponse> setDefaultChildren(@Field("username") String username,
                                          @Field("childId") String childId);

    @FormUrlEncoded
    @POST("/baby/children/delete")   // 删除宝贝
    Call<BaseResponse> deleteChild(@Field("childId") String childId);

    /**
     * Each part in the list becomes one part of the multipart body; the reply comes back as a raw
     * body with no parsing.
     */
    @Multipart
    @POST("/baby/children/portrait/")
    Call<ResponseBody> uploadAvatar(@Part List<MultipartBody.Part> file);

    @FormUrlEncoded
    @POST("/baby/children/setRatio")
    Call<BaseResponse> setChildRatio(@Field("highRatio") String highRatio,
                                     @Field("lowRatio") String lowRatio,
                                     @Field("childId") String childId);

}
