/*
 * Declares the Retrofit account endpoints: login, registration, sending verification codes for
 * registration and for password reset, changing the password, uploading feedback with a text and a
 * URL, and fetching the OSS credentials used by MyOssClient.init(). All of them except getOssToken
 * are url-encoded form posts.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.model.OssTokenResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserService {
    @POST("/baby/users/login")  // 登陆
    @FormUrlEncoded
    Call<BaseResponse> login(@Field("username") String username,
                             @Field("password") String password);

    @POST("/baby/users")    // 注册接口
    @FormUrlEncoded
    Call<BaseResponse> register(@Field("username") String username,
                                @Field("password") String password);

    @POST("/baby/users/sendCodeForUpdatePassword")  // 重置密码验证码发送
    @FormUrlEncoded
    Call<BaseResponse> sendCodeForUpdatePassword(@Field("number") String number,
                                                 @Field("code") String code);

    @POST("/baby/users/updatePassword")    // 重置新密码
    @FormUrlEncoded
    Call<BaseResponse> modifyPassword(@Field("username") String username,
                                      @Field("password") String password);

    @POST("/baby/users/feedback")   // 反馈上传
    @FormUrlEncoded
    Call<BaseResponse> sendFeedbackData(@Field("username") String username,
                                        @Field("text") String text,
                                        @Field("url") String url);

    @POST("/baby/users/sendCodeForRegister")    //注册验证码发送
    @FormUrlEncoded
    Call<BaseResponse> sendCodeForRegister(@Field("number") String number,
                                           @Field("code") String code);

    @POST("/baby/users/getOSSToken")    // 获取oss授权
    Call<OssTokenResponse> getOssToken();

}
