/*
 * Plain holder for a reply's code, message, data payload and error.
 */
package com.valmetra.networkutil;

/**
 * 返回值
 */
public class ResultBean<T> {

   String code;

   String message;

   T Data;

   String error;


}
