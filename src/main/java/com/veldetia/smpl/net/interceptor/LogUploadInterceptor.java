/*
 * Gzip-compresses the bodies of log upload requests as they are written and marks them with
 * Content-Encoding: gzip; every other request is passed on unchanged.
 */
package com.veldetia.smpl.net.interceptor;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public final class LogUploadInterceptor implements Interceptor {

    private static Context appContext;

    public LogUploadInterceptor(final Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final Response intercept(final Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        // Both checks are needed, because "/rlogupload" does not contain "/logupload": the r sits
        // in front of it.
        if (originalRequest.url().url().getPath().contains("/logupload")
            || originalRequest.url().url().getPath().contains("/rlogupload")) {
            final RequestBody body = originalRequest.body();
            final Request gzipRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    // The length of the original body would be wrong once it is compressed.
                    @Override
                    public long contentLength() {
                        return -1; // unknown length (chunked)
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        // Wraps the network sink so that the original body is written through the
                        // compressor; the original body's writeTo runs each time this writeTo
                        // does.
                        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                        body.writeTo(gzipSink);
                        // Closing flushes the buffer and writes the gzip trailer; without it the
                        // server would receive a truncated stream.
                        gzipSink.close();
                    }
                })
                .build();

            return chain.proceed(gzipRequest);
        }

        return chain.proceed(originalRequest);
    }
}
