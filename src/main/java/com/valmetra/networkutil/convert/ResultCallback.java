/*
 * Base for result callbacks whose subclass fixes T; the constructor stores that type argument in
 * mType so the body can be converted to it.
 */
package com.valmetra.networkutil.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * NetWorkUtil 的结果回调，mType 为子类声明的泛型参数，String 时得到原始 body
 */
public abstract class ResultCallback<T> {

    public Type mType;

    public ResultCallback() {
        // 取父类的泛型参数作为解析类型
        Type genType = getClass().getGenericSuperclass();
        // Needs the runtime class's direct superclass to carry a type argument: an anonymous new
        // Recorder<Item>() {} yields Item.
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
        mType = params[0];
    }

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(T response);
}
