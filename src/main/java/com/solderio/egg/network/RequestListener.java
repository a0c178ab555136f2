/*
 * Adapts Retrofit's Callback to two simpler hooks. A 2xx reply sends its body to onSuccess, while
 * any other status goes to onFailure(String) as a message with the code. A transport failure also
 * ends in onFailure(String).
 */
package com.solderio.egg.network;

import android.util.Log;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RequestListener<T> implements Callback<T> {

    protected abstract void onSuccess(T response);
    protected abstract void onFailure(String message);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.i("RequestListener", "onFailure");

        // An unknown host gets a fixed network-failure message; other throwables pass their own
        // message, which may be null.
        if (t instanceof UnknownHostException) {
            onFailure("网络连接失败");
        } else {
            onFailure(t.getMessage());
        }

    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();

        Log.i("RequestListener", "onResponse, response code = " + code);

        // A 2xx body can still be null, as with 204; onSuccess receives it as it is.
        if (code >= 200 && code < 300) {
            Log.d("Requestlistener", "response body = " + response.body());
            T body = (T) response.body();
            onSuccess(body);
        } else {
            onFailure("请求错误，错误代码" + code);
        }
    }
}
