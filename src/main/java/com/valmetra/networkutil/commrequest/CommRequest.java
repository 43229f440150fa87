/*
 * Static factories that turn a URL, parameters, headers and a tag into OkHttp Requests for GET,
 * form POST, typed-body POST, multipart POST, DELETE and PUT. NetWorkUtil.builderRequest picks one
 * by its method string. Each factory builds the body first, then replaces the builder's headers
 * wholesale with the given Headers and attaches the tag that cancellation checks read later. Map
 * values become text through String.valueOf, so a null value is sent as "null".
 */
package com.valmetra.networkutil.commrequest;

import android.net.Uri;
import android.util.Log;

import com.valmetra.networkutil.core.NetWorkUtil;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.ByteString;

public class CommRequest {

    /**
     * Read once from NetWorkUtil when this class is first initialized, so later setTag calls do
     * not change the log tag.
     */
    static Object TAG = NetWorkUtil.getTag();

    public static Request doGet(String url, Map<Object, Object> map, Headers mHeader, Object tag) {
        StringBuffer sbf = new StringBuffer(url + (url.contains("/") ? "" : "/")).append("?");
        if (null != map) {
            for (Map.Entry<Object, Object> item : map.entrySet()) {
                sbf.append(Uri.encode(String.valueOf(item.getKey())) + "=" + Uri.encode(String.valueOf(item.getValue()))).append("&");
            }
        }

        // With a null map nothing is trimmed, which leaves a trailing "?"; with an empty map the
        // trim removes the "?" itself.
        return new Request.Builder()
                .url(sbf.substring(0, map == null ? sbf.length() : sbf.length() - 1))
                .headers(mHeader)
                .get()
                .tag(tag)
                .build();
    }


    /**
     * The map must be non-null because it is iterated directly; each entry becomes one urlencoded
     * form field.
     */
    public static Request doPost(String url, Map<Object, Object> map, Headers mHeader, Object tag) {

        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<Object, Object> item : map.entrySet()) {
            builder.add(String.valueOf(item.getKey()), String.valueOf(item.getValue()));
        }

        return new Request.Builder()
                .url(url)
                .post(builder.build())
                .headers(mHeader)
                .tag(tag)
                .build();

    }


    public static Request doPost(String url, MediaType mediaType, File file, Headers mHeader, Object tag) {
        RequestBody requestBody = RequestBody.create(mediaType, file);
        return new Request.Builder()
                .url(url)
                .post(requestBody)
                .headers(mHeader)
                .tag(tag)
                .build();
    }

    /**
     * Chooses the RequestBody.create overload by the runtime type of o; any other object is sent
     * as its toString(), so o must be non-null.
     */
    public static Request doaPost(String url, MediaType mediaType, Object o, Headers mHeader, Object tag) {

        RequestBody body = null;

        if (o instanceof String) {
            body = RequestBody.create(mediaType, (String) o);
        } else if (o instanceof ByteString) {
            body = RequestBody.create(mediaType, (ByteString) o);
        } else if (o instanceof File) {
            body = RequestBody.create(mediaType, (File) o);
        } else {
            body = RequestBody.create(mediaType, o.toString());
        }
        return new Request.Builder()
                .url(url)
                .post(body)
                .headers(mHeader)
                .tag(tag)
                .build();

    }

    public static Request doDelete(String url, MediaType mediaType, byte[] b, Headers mHeader, Object tag) {
        Request.Builder builder = new Request.Builder()
                .url(url);

        // A body is attached only when both the media type and the bytes are given; otherwise a
        // bodiless DELETE is built, which is how NetWorkUtil calls it.
        if (null == mediaType || null == b) {
            builder.delete();
        } else {
            RequestBody body = RequestBody.create(mediaType, b);
            builder.delete(body);
        }
        return builder.headers(mHeader)
                .tag(tag)
                .build();
    }

    public static Request doPut(String url, MediaType mediaType, byte[] b, Headers mHeader, Object tag) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        // A media type is required here, while null bytes are replaced by an empty array.
        if (null == mediaType) {
            throw new IllegalArgumentException("参数异常：MediaType =" + (mediaType == null));
        }
        builder.put(RequestBody.create(mediaType, null != b ? b : new byte[0]));
        return builder.headers(mHeader).tag(tag).build();
    }

    public static Request doaPost(String url, MediaType mediaType, byte[] b, Headers mHeader, Object tag) {
        RequestBody body = RequestBody.create(mediaType, b);
        return new Request.Builder()
                .url(url)
                .post(body)
                .headers(mHeader)
                .tag(tag)
                .build();
    }


    public static Request doaPost(String url, MediaType mediaType, byte[] b, int offset, int byteCount, Headers mHeader, Objects tag) {
        // Sends only byteCount bytes starting at offset; the range must lie within b, or create
        // throws.
        RequestBody body = RequestBody.create(mediaType, b, offset, byteCount);
        return new Request.Builder()
                .url(url)
                .post(body)
                .headers(mHeader)
                .tag(tag)
                .build();
    }


    /**
     * File values become file parts named after the file, typed application/octet-stream; every
     * other value becomes a plain text form field. The map must be non-null.
     */
    public static Request doMultPost(String url, Map<Object, Object> map, Headers mHeader, Object tag) {
        MediaType type = MediaType.parse("application/octet-stream");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<Object, Object> item : map.entrySet()) {
            if (item.getValue() instanceof File) {
                builder.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()), ((File) item.getValue()).getName(),
                        RequestBody.create(type, (File) item.getValue())));
            } else {
                builder.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()), String.valueOf(item.getValue())));
            }
        }
        // Logs at error level on every call, using the tag captured when the class was
        // initialized.
        Log.e(TAG + "", "---doMultPost");
        return new Request.Builder()
                .url(url)
                .post(builder.build())
                .headers(mHeader)
                .tag(tag)
                .build();

    }


    /**
     * Posts a multipart body built from params onto the caller's builder, which must already carry
     * the url; a null builder gives null instead of a Request.
     */
    public static Request bulider(Request.Builder builder, Map<Object, Object> params, Headers headers, String current, MediaType type, Object tag) {
        if (null != builder) {
            return builder.post(builderMultBody(builder, params)).headers(headers).tag(tag).build();
        }
        return null;
    }

    /**
     * Uses the same part layout as doMultPost but returns only the body, so bulider can attach it
     * to an existing builder.
     */
    private static MultipartBody builderMultBody(Request.Builder builder, Map<Object, Object> map) {
        MediaType type = MediaType.parse("application/octet-stream");
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<Object, Object> item : map.entrySet()) {
            if (item.getValue() instanceof File) {
                body.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()), ((File) item.getValue()).getName(),
                        RequestBody.create(type, (File) item.getValue())));
            } else {
                body.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()),
                        String.valueOf(item.getValue())));
            }
        }
        return body.build();
    }

    /**
     * Form-encoded counterpart in which each entry becomes one field, with values converted by
     * String.valueOf.
     */
    private static RequestBody builderFormBody(Request.Builder builder, Map<Object, Object> map) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<Object, Object> item : map.entrySet()) {
            body.add(String.valueOf(item.getKey()), String.valueOf(item.getValue()));
        }
        return body.build();
    }

    /**
     * Uses the same type dispatch as the Object overload of doaPost and returns the body alone.
     */
    private static RequestBody builderBody(MediaType type, Object o) {
        RequestBody body = null;
        if (o instanceof String) {
            body = RequestBody.create(type, (String) o);
        } else if (o instanceof ByteString) {
            body = RequestBody.create(type, (ByteString) o);
        } else if (o instanceof File) {
            body = RequestBody.create(type, (File) o);
        } else {
            body = RequestBody.create(type, o.toString());
        }
        return body;
    }

    private static RequestBody builderBody(MediaType type, byte[] b) {
        RequestBody body = RequestBody.create(type, b);
        return body;
    }

    private static RequestBody builderBody(MediaType type, byte[] b, int offset, int byteCount) {
        RequestBody body = RequestBody.create(type, b, offset, byteCount);
        return body;
    }


}
