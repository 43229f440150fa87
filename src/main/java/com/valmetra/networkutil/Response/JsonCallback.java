/*
 * Parses successful OkHttp replies into the type the listener declares, using one Gson per
 * callback, then calls onSucceed and the onLast hook. Transport failures go to onFailure followed
 * by onLast, and non-2xx replies go to onFailure alone.
 */
package com.valmetra.networkutil.Response;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class JsonCallback<T> implements Callback {

    private OnRequestListener<T> listener;

    private Gson gson = new Gson();

    public JsonCallback(OnRequestListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onFailure(call, e);
        onLast(call);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // 取监听器父类的泛型参数作为解析类型
        // A listener that implements OnRequestListener<T> itself gives T through its interface.
        Type genType = listener.getClass().getGenericSuperclass();
        if (!(genType instanceof ParameterizedType)) {
            // Only the first declared interface is read, so OnRequestListener<T> must be listed
            // first; e.g. class L implements OnRequestListener<User> parses into User.
            genType = listener.getClass().getGenericInterfaces()[0];
        }
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
        Type type = params[0];

        if (response.isSuccessful()) {
            T data = gson.fromJson(response.body().string(), type);
            listener.onSucceed(data, call);
            onLast(call);
        } else {
            // The body is not read here; the exception carries "code:message".
            listener.onFailure(call, new IOException(response.code() + ":" + response.message()));
        }
        response.close();
    }

    /**
     * Empty hook that subclasses override to run code after a transport failure or a parsed
     * success; a non-2xx reply skips it.
     */
    public void onLast(Call call) {
    }
}
