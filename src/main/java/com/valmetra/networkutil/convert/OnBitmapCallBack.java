package com.valmetra.networkutil.convert;

import android.graphics.Bitmap;

public interface OnBitmapCallBack {
    public void onSucceed(Bitmap bitmap);
}
