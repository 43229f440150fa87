/*
 * Bridges OkHttp's Callback to an OnRequestListener. Transport failures pass straight through. A
 * successful reply's body is read as a string, parsed by Gson into the type argument fixed on the
 * helper's subclass and handed to onSucceed, and the response is then closed.
 */
package com.valmetra.networkutil;

import com.google.gson.Gson;
import com.valmetra.networkutil.Response.OnRequestListener;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ReSponseHelper<T> implements Callback {

    private OnRequestListener<T> onRequestListener;

    public ReSponseHelper(OnRequestListener<T> listener) {
        this.onRequestListener = listener;
    }


    @Override
    public void onFailure(Call call, IOException e) {
        onRequestListener.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // 取父类的泛型参数作为解析类型
        Type genType = getClass().getGenericSuperclass();
        // The superclass is parameterized only when the helper is created as a subclass that fixes
        // T, e.g. new ReSponseHelper<User>(l){}; a plain instance gives Object, and this cast
        // throws ClassCastException.
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
        Type type = params[0];

        if (response.isSuccessful()) {
            T data = new Gson().fromJson(response.body().string(), type);
            onRequestListener.onSucceed(data, call);
        } else {
            // A non-2xx reply reaches the listener as a failure with "code:message".
            onRequestListener.onFailure(call, new IOException(response.code() + ":" + response.message()));
        }
        response.close();
    }
}
