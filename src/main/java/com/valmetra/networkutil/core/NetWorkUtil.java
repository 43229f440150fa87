/*
 * Fluent request builder that keeps its request state mostly in static fields. getinstance resets
 * the url, parameters, headers, method, body and tag from HttpClientBuilder's defaults. Calls such
 * as url, addPrmas, addheader, post, setTag and cancern then fill that state, and a builder or
 * asyncBuilder call turns it into a Request through builderRequest and runs it. Because the state
 * is shared, each request must start with getinstance and finish its chain before another begins.
 * ResultCallback results are posted through the Handler, while raw Callback results arrive on the
 * thread that ran the call.
 */
package com.valmetra.networkutil.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valmetra.networkutil.HttpClientBuilder;
import com.valmetra.networkutil.OnBitmapHelper;
import com.valmetra.networkutil.Response.DownloadHelper;
import com.valmetra.networkutil.Response.OnDownLoadListener;
import com.valmetra.networkutil.commrequest.CommRequest;
import com.valmetra.networkutil.convert.OnBitmapCallBack;
import com.valmetra.networkutil.convert.ResultCallback;
import com.valmetra.networkutil.log.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class NetWorkUtil {

    /**
     * Declared volatile so that the double-checked locking in getinstance publishes a fully
     * constructed instance.
     */
    private static volatile NetWorkUtil netWorkUtil = null;
    private static String url = null;
    private static Map<Object, Object> mPrames;//请求参数
    private static Headers.Builder mHeaderbuilder;
    private final Gson gson;
    /**
     * Created by the no-argument Handler constructor, so it posts to the looper of the thread that
     * first builds the instance; that thread needs a Looper.
     */
    private static Handler sHandler;
    private String TAG = "Logutils : ";


    public NetWorkUtil() {
        mPrames = new HashMap<>();
        gson = new Gson();
        sHandler = new Handler();
    }

    /**
     * initRequest runs on every call, not only on creation, so each getinstance() discards
     * whatever the previous chain set.
     */
    public static NetWorkUtil getinstance() {
        if (netWorkUtil == null) {
            synchronized (NetWorkUtil.class) {
                if (netWorkUtil == null) {
                    netWorkUtil = new NetWorkUtil();
                }
            }
        }
        initRequest();
        return netWorkUtil;
    }

    public Handler getHandler() {
        return sHandler;
    }

    static String current = Method.get;
    static Context context;

    /**
     * getinstance copies the defaults from HttpClientBuilder here, so defaults configured on the
     * returned builder take effect from the next getinstance call.
     */
    public static HttpClientBuilder init(Context context) {
        NetWorkUtil.context = context;
        getinstance();
        return HttpClientBuilder.getInstance();
    }

    public static HttpClientBuilder init() {
        return init(null);
    }


    /**
     * post 请求
     *
     * @return
     */
    public NetWorkUtil post() {
        current = Method.post;
        return this;
    }

    /**
     * get 请求
     *
     * @return
     */
    public NetWorkUtil get() {
        current = Method.get;
        return this;
    }

    /**
     * Returns nothing, so a delete chain must continue on the instance rather than on this call's
     * result.
     */
    public void delete() {
        current = Method.delete;
    }

    /**
     * 文件下载
     *
     * @param path           本地路径
     * @param onDownLoadListener 结果回调
     */
    public void builder(String path, OnDownLoadListener onDownLoadListener) {
        // Writes the response to path through DownloadHelper; unlike the other enqueue paths, this
        // one does not consult the cancel list.
        builderCall().enqueue(new DownloadHelper(onDownLoadListener, path));
    }


    public void postString(String body) {
        post(body, MediaType.parse("text/plain; charset=utf-8"));
    }

    private static Object body = null;

    private static MediaType mediaType = null;

    /**
     * Stores the body and type for builderRequest's postType branch, which hands them to
     * CommRequest.doaPost.
     */
    public NetWorkUtil post(Object body, MediaType mediaType) {
        NetWorkUtil.body = body;
        NetWorkUtil.mediaType = mediaType;
        current = Method.postType;
        return netWorkUtil;
    }

    public NetWorkUtil mutilpost() {

        current = Method.postMuilt;
        return this;
    }

    public void builder(final OnBitmapCallBack callBack) {
        Call call = builderCall();
        if (checkCall(call)) return;

        call.enqueue(new OnBitmapHelper(callBack));

    }


    /**
     * Method strings are compared with equals in builderRequest; values with no branch there, such
     * as postJson, fall through to a GET.
     */
    static class Method {

        static String get = "get";

        static String post = "post";

        static String postString = "postString";

        static String postJson = "postJson";

        static String postFile = "postFile";

        static String postMuilt = "postMuilt";

        static String postType = "posttype";

        static String put = "put";

        static String delete = "delete";
    }


    /***
     * 设置url
     * @param url
     * @param params
     * @return
     */
    public NetWorkUtil url(String url, String... params) {
        NetWorkUtil.url = getUrl(url, params);
        return this;
    }

    /**
     * Each param replaces the first placeholder, from the first start marker through one character
     * past the first end marker. E.g. with markers "{" and "}", "/u/{id}/p/{n}" with "7" and "2"
     * gives "/u/7/p/{n}" and then "/u/7/p/2". Each param needs a marker pair still present, since
     * a missing marker makes indexOf return -1.
     */
    private String getUrl(String url, String[] params) {
        HttpClientBuilder instance = HttpClientBuilder.getInstance();
        for (int i = 0; i < params.length; i++) {
            url = new StringBuilder(url).replace(url.indexOf(instance.getStart()), url.indexOf(instance.getEnd()) + 1, params[i]).toString();
        }
        return url;
    }

    /**
     * 添加请求参数 k v格式
     *
     * @param k
     * @param v
     * @return
     */
    public NetWorkUtil addPrmas(Object k, Object v) {
        // Uses Map.put, so a repeated key, including one from the defaults, keeps the last value.
        mPrames.put(k, v);
        return this;
    }

    /**
     * 给header添加属性
     *
     * @param k
     * @param v
     */
    public NetWorkUtil addheader(String k, String v) {
        // Headers.Builder.add appends, so adding a name twice sends two header lines rather than
        // replacing the first.
        mHeaderbuilder.add(k, v);
        return this;
    }

    /***
     * 请求初始化 只初始化属性
     */
    private static void initRequest() {
        // The parameter map is reused and the header builder replaced, so nothing from the
        // previous request carries into the next.
        mPrames.clear();
        HttpClientBuilder instance = HttpClientBuilder.getInstance();
        mPrames.putAll(instance.getParms());
        mHeaderbuilder = new Headers.Builder();
        // Each value of a multi-valued default header is added as its own line.
        for (Map.Entry<String, List<String>> entry : instance.getheader().entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();

            for (String v : value) {
                mHeaderbuilder.add(key, v);
            }
        }
        // The tag is cleared too, so setTag and cancern must come after getinstance.
        tag = null;
        current = Method.get;
        mediaType = null;
        body = null;
        url = null;
    }


    /**
     * 构建请求 异步
     */
    public void builder(final ResultCallback callback) {
        Call call = builderCall();
        if (checkCall(call)) return;
        // onBefore runs on the calling thread before the call is queued; a call that checkCall
        // rejects returns earlier and reaches no callback method.
        callback.onBefore(call.request());
        call.enqueue(new Callback() {

                         @Override
                         public void onFailure(Call call, IOException e) {
                             onError(call.request(), e);
                         }

                         @Override
                         public void onResponse(Call call, Response response) throws IOException {
                             onResponse(response);
                         }

                         public void onError(final Request request, final Exception e) {
                             sendFailedStringCallback(request, e, callback);
                         }

                         public void onResponse(Response response) {
                             String responseMessage = response.message();
                             String responseBody;
                             final int code;
                             try {
                                 // The body is read before the status check, so error bodies are
                                 // consumed too and, in debug mode, logged.
                                 responseBody = response.body().string();
                                 code = response.code();
                                 if (HttpClientBuilder.getInstance().isDebug()) {
                                     LogUtil.e("code:" + code + " body:" + responseBody);
                                 }
                                 // Only exactly 200 counts as success here; e.g. a 204 reply goes
                                 // to onError as "204:" plus the reason phrase.
                                 if (response.code() == 200) {
                                     // String.class receives the raw body; any other mType is
                                     // parsed by Gson, and a JsonParseException is routed to
                                     // onError.
                                     if (callback.mType == String.class) {
                                         sendSuccessResultCallback(responseBody, callback);
                                     } else {
                                         Object o;
                                         o = gson.fromJson(responseBody, callback.mType);
                                         sendSuccessResultCallback(o, callback);
                                     }
                                 } else {
                                     final Exception exception = new Exception(response.code() + ":" + responseMessage);
                                     sendFailedStringCallback(response.request(), exception, callback);
                                 }
                             } catch (IOException e) {
                                 sendFailedStringCallback(response.request(), e, callback);
                             } catch (final JsonParseException e) {
                                 sendFailedStringCallback(response.request(), e, callback);
                             }
                         }
                     }

        );
    }


    //在UI线程调用
    private void sendSuccessResultCallback(final Object object, final ResultCallback callback) {
        // onResponse and then onAfter run on the Handler's thread, so onAfter follows every
        // outcome in both send methods.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object);
                callback.onAfter();
            }
        });
    }

    //在UI线程中调用
    private void sendFailedStringCallback(final Request request, final Exception e, final ResultCallback resCallBack) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                resCallBack.onError(request, e);
                resCallBack.onAfter();
            }
        });
    }

    /**
     * 同步请求
     */

    public void asyncBuilder(final ResultCallback callback) {
        Call call = builderCall();
        if (checkCall(call)) return;
        Request request = call.request();
        Response response;
        String responseBody;
        try {
            response = call.execute();
            String responseMessage = response.message();
            responseBody = response.body().string();
            if (response.code() == 200) {
                if (callback.mType == String.class) {
                    sendSuccessResultCallback(responseBody, callback);
                } else {
                    Object o;
                    o = gson.fromJson(responseBody, callback.mType);
                    sendSuccessResultCallback(o, callback);
                }
            } else {
                final Exception exception = new Exception(response.code() + ":" + responseMessage);
                sendFailedStringCallback(response.request(), exception, callback);
            }
        } catch (IOException e) {
            sendFailedStringCallback(request, e, callback);
        } catch (final JsonParseException e) {
            sendFailedStringCallback(request, e, callback);
        }
    }

    /**
     * Built from the current static state, with the type argument left null because builderRequest
     * reads the static mediaType.
     */
    private Call builderCall() {
        Request request = builderRequest(url, mPrames, mHeaderbuilder.build(), current, null, tag);
        return HttpClientBuilder.getInstance().getHttpClien().newCall(request);
    }

    /**
     * Synchronous and not checked against the cancel list; returns null when execute throws,
     * otherwise a Response that the caller must close.
     */
    public Response builder() {
        Response response = null;
        Request request = builderRequest(url, mPrames, mHeaderbuilder.build(), current, null, tag);
        try {
            response = HttpClientBuilder.getInstance().getHttpClien().newCall(request).execute();
        } catch (IOException e) {
            System.out.print(e.getMessage());
        }
        return response;
    }

    /**
     * 构建请求
     *
     * @param url
     * @param params
     * @param headers
     * @param current
     * @param type
     * @return
     */
    private Request builderRequest(String url, Map<Object, Object> params, Headers headers, String current, MediaType type, Object tag) {
        Request request = null;
        // Picks the CommRequest factory from the method string set by post, get, delete, mutilpost
        // or post(Object, MediaType).
        if (current.equals(Method.get)) {
            request = CommRequest.doGet(url, params, headers, tag);
        } else if (current.equals(Method.post)) {
            request = CommRequest.doPost(url, params, headers, tag);
        } else if (current.equals(Method.postType)) {
            request = CommRequest.doaPost(url, mediaType, body, headers, tag);
        } else if (current.equals(Method.postMuilt)) {
            request = CommRequest.doMultPost(url, params, headers, tag);
        } else if (current.equals(Method.delete)) {
            // DELETE is always sent without a body, because doDelete builds one only when both the
            // type and the bytes are given.
            request = CommRequest.doDelete(url, null, null, headers, tag);
        } else if (current.equals(Method.put)) {

        } else {
            request = CommRequest.doGet(url, params, headers, tag);
        }
        if (HttpClientBuilder.getInstance().isDebug()) {
            Log.e(TAG, "url :" + request.toString());
        }
        return request;
    }

    /**
     * builer 异步调用
     *
     * @param callback
     */
    public void builder(Callback callback) {
        // OkHttp calls this callback on its own thread, not through the Handler.
        Request request = builderRequest(url, mPrames, mHeaderbuilder.build(), current, null, tag);
        enqueueCall(request, callback);
    }

    public void asyncBuilder(Callback callback) {
        Request request = builderRequest(url, mPrames, mHeaderbuilder.build(), current, null, tag);
        executeCall(request, callback);
    }

    private void enqueueCall(Request request, Callback callback) {
        Call call = HttpClientBuilder.getInstance().getHttpClien().newCall(request);
        if (checkCall(call)) return;
        call.enqueue(callback);
    }

    /***
     * 同步请求
     * @param request
     * @param callback
     */
    private void executeCall(Request request, Callback callback) {
        // Only 2xx replies reach onResponse, which then owns closing the response; IOExceptions
        // from execute go to onFailure.
        final Call call = HttpClientBuilder.getInstance().getHttpClien().newCall(request);
        if (checkCall(call)) return;
        Response response;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                callback.onResponse(call, response);
            } else {
                // A non-2xx reply is closed and given as a failure with "code:message".
                response.close();
                callback.onFailure(call, new IOException(response.code() + ":" + response.message()));
            }

        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    private static boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }


    public NetWorkUtil setTag(Object tag) {
        NetWorkUtil.tag = tag;
        return this;
    }

    public static Object getTag() {
        return tag;
    }

    /**
     * Shared tag that builderRequest reads for every request and that CommRequest reads for its
     * log tag when that class is initialized.
     */
    private static Object tag = null;


    /**
     * Instance list of tags marked for cancellation; the same tag added twice cancels two calls.
     */
    private LinkedList<Object> linkedList = new LinkedList<>();

    /**
     * 取消：标记 tag，下一个带此 tag 的请求被取消而不发送
     */
    public NetWorkUtil cancern(Object o) {
        // Also sets the current tag, so the request built by this chain is the one that gets
        // dropped.
        tag = o;
        linkedList.add(o);
        return this;
    }

    /**
     * Returns true when the caller must not send. A marked tag is matched with equals, one
     * occurrence is removed, and the call is cancelled before it starts.
     */
    private boolean checkCall(Call call) {
        if (call == null) return true;
        if (linkedList.contains(call.request().tag())) {
            linkedList.remove(call.request().tag());
            call.cancel();
            return true;
        }
        return false;
    }

}
