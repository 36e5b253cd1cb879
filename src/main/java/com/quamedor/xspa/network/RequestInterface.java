/*
 * Declares the server endpoints as Retrofit calls: the POST ones take a ready-made JSON
 * RequestBody, login and the device list are parsed into MessageEntity and DeviceListResponse, and
 * the rest hand back the raw ResponseBody for status and error text.
 */
package com.quamedor.xspa.network;

import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.response.DeviceListResponse;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The app server's API, relative to Defines.REQUEST_URL. The bodies come from
 * NetworkManager.getRequestBody.
 */
public interface RequestInterface {

    @POST("user/login")
    Call<MessageEntity> login(@Body RequestBody body);

    @POST("user/validCode")
    Call<ResponseBody> getValidCode(@Body RequestBody body);

    @POST("user/register")
    Call<ResponseBody> getRegister(@Body RequestBody body);

    @POST("user/findPassword")
    Call<ResponseBody> findPassword(@Body RequestBody body);

    @POST("user/changePassword")
    Call<ResponseBody> changePassword(@Body RequestBody body);

    @GET("device/list")
    Call<List<DeviceListResponse>> getDeviceList();

    @POST("device/bind")
    Call<ResponseBody> bindDevice(@Body RequestBody body);

    /**
     * The bind id of a listed device fills the path, e.g. bindId 7 sends DELETE device/7.
     */
    @DELETE("device/{bindId}")
    Call<ResponseBody> removeDevice(@Path("bindId") int bindId);
}
