/*
 * Streams a successful response body into the file at path, reporting start, cumulative progress
 * and the finished File to an OnDownLoadListener, or a message through onDFaild.
 */
package com.valmetra.networkutil.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 文件下载回调，把 body 写入 path，在 OkHttp 的线程上通知 listener
 */
public class DownloadHelper implements Callback {

    private OnDownLoadListener listener;

    private String path;

    public DownloadHelper(OnDownLoadListener listener, String path) {
        this.listener = listener;
        this.path = path;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onDFaild(e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The response is closed on every return, including the early ones.
        try (response) {
            if (!response.isSuccessful()) {
                listener.onDFaild(response.code() + ":" + response.message());
                return;
            }
            File file = new File(path);
            // Checked only after a successful status and before the file is opened, so an existing
            // path gets onSucceed with no onstart or progress and is not overwritten.
            if (listener.isExist(path)) {
                listener.onSucceed(file);
                return;
            }
            listener.onstart(response.message());
            // contentLength is -1 when the server sends no length, and that -1 is passed on as
            // total.
            long total = response.body().contentLength();
            long current = 0;
            byte[] buf = new byte[8192];
            int len;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    current += len;
                    // current is cumulative: a 20000-byte body read in full 8192-byte chunks
                    // reports 8192, 16384, then 20000.
                    listener.onDLoadProgress(current, total, response.message());
                }
            } catch (IOException e) {
                // A read or write error ends here, so onSucceed is not called.
                listener.onDFaild(e.getMessage());
                return;
            }
            listener.onSucceed(file);
        }
    }
}
