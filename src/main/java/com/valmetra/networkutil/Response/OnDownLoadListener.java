/*
 * Download callbacks for the start, a check that a local path exists, byte progress against the
 * total, the finished File and a failure.
 */
package com.valmetra.networkutil.Response;

import java.io.File;

/**
 * 下载回调
 */
public interface OnDownLoadListener {

    public void onstart(String message);

    public boolean isExist(String path);

    public void onDLoadProgress(long currentByte, long total, String message);

    public void onSucceed(File file);

    public void onDFaild(String message);
}
