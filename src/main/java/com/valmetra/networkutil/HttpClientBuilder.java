/*
 * Keeps one process-wide set of request defaults: an OkHttpClient, a debug flag, the placeholder
 * delimiters start and end, default params and default headers. Every setter returns the same
 * instance so calls chain. getParms and getheader hand out the live maps, so anything put in or
 * cleared through them applies to every later request, as the tests' reset does.
 */
package com.valmetra.networkutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * 全局配置：NetWorkUtil 与 DataManager 共用的 OkHttpClient、调试开关、url 占位符、默认参数和默认 header
 */
public class HttpClientBuilder {

    private static final HttpClientBuilder instance = new HttpClientBuilder();

    private final OkHttpClient httpClient = new OkHttpClient();
    private boolean debug = false;
    /**
     * Delimiters around url placeholders; with start "<" and end ">", NetWorkUtilTest turns
     * /item/<id> plus "5" into /item/5.
     */
    private String start = "{";
    private String end = "}";
    private final Map<Object, Object> mPrames = new LinkedHashMap<>();
    private final Map<String, List<String>> mHeader = new LinkedHashMap<>();

    private HttpClientBuilder() {
    }

    public static HttpClientBuilder getInstance() {
        return instance;
    }

    public OkHttpClient getHttpClien() {
        return httpClient;
    }

    public boolean isDebug() {
        return debug;
    }

    public HttpClientBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public String getStart() {
        return start;
    }

    public HttpClientBuilder setStart(String start) {
        this.start = start;
        return this;
    }

    public String getEnd() {
        return end;
    }

    public HttpClientBuilder setEnd(String end) {
        this.end = end;
        return this;
    }

    public Map<Object, Object> getParms() {
        return mPrames;
    }

    /**
     * 添加默认请求参数，每个请求都会带上
     */
    public HttpClientBuilder addPrmas(Object k, Object v) {
        mPrames.put(k, v);
        return this;
    }

    public Map<String, List<String>> getheader() {
        return mHeader;
    }

    /**
     * 添加默认 header，每个请求都会带上
     */
    public HttpClientBuilder addheader(String k, String v) {
        // A repeated name appends instead of replacing, so addheader("A", "1") then addheader("A",
        // "2") leaves A mapped to [1, 2] in insertion order.
        if (!mHeader.containsKey(k)) {
            mHeader.put(k, new ArrayList<String>());
        }
        mHeader.get(k).add(v);
        return this;
    }
}
