/*
 * Singleton that builds a GET through CommRequest and enqueues it on the shared client from
 * HttpClientBuilder, handing the listener to OkHttp as its Callback.
 */
package com.valmetra.networkutil.core;

import com.valmetra.networkutil.HttpClientBuilder;
import com.valmetra.networkutil.Response.OnRequestListener;
import com.valmetra.networkutil.commrequest.CommRequest;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Headers;

public class DataManager {

    private DataManager() {

    }

    public static DataManager getInstance() {
        return Holder.dataManager;
    }

    public void get(String url, HashMap<Object, Object> map, Headers mHeader, Object tag, OnRequestListener onRequestListener) {

        HttpClientBuilder instance = HttpClientBuilder.getInstance();

        Call call = instance.getHttpClien().newCall(CommRequest.doGet(url, map, mHeader, tag));
        call.enqueue(onRequestListener);
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily and
     * only once, without locking.
     */
    private static class Holder {
        static DataManager dataManager = new DataManager();
    }

}
