/*
 * Extends OkHttp's Callback so a listener can be enqueued directly, and adds a typed onSucceed.
 */
package com.valmetra.networkutil.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

public interface OnRequestListener<T> extends Callback {

    public void onSucceed(T t, Call call);

    public void onFailure(Call call, IOException e);
}
