/*
 * Builds the Retrofit service used for the app's REST calls and the JSON bodies sent with them.
 * Every request passes through one interceptor that forces JSON Content-Type and Accept headers
 * and adds a token header whenever Defines.token is set. getRequestBody chooses one of the Defines
 * body classes from the global Defines.funType and copies the needed fields from a UserEntity. It
 * then wraps the Gson output as a UTF-8 JSON RequestBody.
 */
package com.quamedor.xspa.network;

import com.google.gson.Gson;
import com.quamedor.xspa.bean.MessageEntity;
import com.quamedor.xspa.define.Defines;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkManager {

    private static OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                // header() replaces any existing value, so a Content-Type or token header set by
                // the caller is overwritten here.
                @Override
                public Response intercept(Chain chain) throws IOException {
                    if (Defines.token == null) {
                        Request request = chain.request().newBuilder()
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json").build();
                        return chain.proceed(request);
                    } else {
                        Request request = chain.request().newBuilder()
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .header("token",Defines.token).build();
                        return chain.proceed(request);
                    }
                }
            });

    /**
     * Shared static builder; the base URL is fixed from Defines.REQUEST_URL when the class loads.
     */
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .baseUrl(Defines.REQUEST_URL)
            .addConverterFactory(GsonConverterFactory.create());

    public static RequestInterface getRequest() {
        // Each call builds a fresh OkHttpClient and Retrofit from the shared builders, so every
        // caller gets a new service proxy.
        retrofitBuilder.client(okHttpClientBuilder.build());
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(RequestInterface.class);
    }

    public static RequestBody getRequestBody(MessageEntity.UserEntity userEntity){
        Gson gson = new Gson();
        String jsonBody = null;
        // The branches are exclusive on funType. GET_DEVICE_FUN and BIND_DEVICE_FUN both send only
        // the clientId, and any other code leaves jsonBody null.
        if(Defines.funType == Defines.LOGIN_FUN){
            jsonBody = gson.toJson(new Defines.LoginBody(userEntity.getEmail(),userEntity.getPassword()));
        }else if(Defines.funType == Defines.GET_DEVICE_FUN){
            jsonBody = gson.toJson(new Defines.BindDeviceBody(userEntity.getClientId()));
        }else if(Defines.funType == Defines.REGISTER_FUN){
            jsonBody = gson.toJson(new Defines.RegisterBody(userEntity.getName(),userEntity.getEmail(),
                    userEntity.getValidCode(),userEntity.getPassword()));
        }else if(Defines.funType == Defines.FIND_PASSWORD_FUN){
            jsonBody = gson.toJson(new Defines.FindPasswordBody(userEntity.getEmail(),userEntity.getValidCode(),userEntity.getPassword()));
        }else if(Defines.funType == Defines.CHANGE_PASSWORD_FUN){
            jsonBody = gson.toJson(new Defines.ChangePasswordBody(userEntity.getEmail(),userEntity.getPassword(),userEntity.getNewPassword()));
        }else if(Defines.funType == Defines.GET_VALID_CODE){
            jsonBody = gson.toJson(new Defines.ValidCodeBody(userEntity.getEmail(),userEntity.getType()));
        }else if(Defines.funType == Defines.BIND_DEVICE_FUN){
            jsonBody = gson.toJson(new Defines.BindDeviceBody(userEntity.getClientId()));
        }
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),jsonBody);
    }

}
