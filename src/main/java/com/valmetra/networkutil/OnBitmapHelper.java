/*
 * Receives an OkHttp response and hands the decoded image to an OnBitmapCallBack.
 */
package com.valmetra.networkutil;

import android.graphics.BitmapFactory;

import com.valmetra.networkutil.convert.OnBitmapCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 图片回调，把 body 解码为 Bitmap，失败时回调 null
 */
public class OnBitmapHelper implements Callback {

    private OnBitmapCallBack callBack;

    public OnBitmapHelper(OnBitmapCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Failure is reported through onSucceed with null, so callers check for null.
        callBack.onSucceed(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The response is closed after decoding; decodeStream yields null for bytes it cannot
        // decode.
        try (response) {
            callBack.onSucceed(BitmapFactory.decodeStream(response.body().byteStream()));
        }
    }
}
