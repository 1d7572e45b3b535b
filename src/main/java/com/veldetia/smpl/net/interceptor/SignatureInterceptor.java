/*
 * Adds the registration id as X-Smpl-Id before signing, so the id is itself part of the signature,
 * and keys the HMAC with the Base64-decoded regkey. buildSignedString lays out the method, the URL
 * path and the headers that extractSmplHeaders collects, in a fixed order, so the same request
 * always yields the same text. If the URL cannot be parsed again, the request goes out with
 * neither header.
 */
package com.veldetia.smpl.net.interceptor;

import android.util.Base64;

import com.veldetia.smpl.pojo.RegInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs each request with an HMAC-SHA256 over the method, the path and the sorted X-Smpl- headers,
 * sent as "Authorization: SMPL <signature>".
 */
public final class SignatureInterceptor implements Interceptor {

    private final RegInfo regInfo;

    public SignatureInterceptor(final RegInfo regInfo) {
        this.regInfo = regInfo.copy();
    }

    @Override
    public final Response intercept(final Interceptor.Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        URL uri;
        try {
            // getPath() of this URL leaves out the query string, so query parameters such as
            // referrercode are not signed.
            uri = new URL(originalRequest.url().url().toString());

        } catch (final MalformedURLException e) {
            e.printStackTrace();
            return chain.proceed(originalRequest);
        }

        final Headers originalHeaders = originalRequest.headers();
        final Headers modifiedHeaders = originalHeaders.newBuilder()
            .add("X-Smpl-Id", regInfo.getRegid())
            .build();
        String authString;
        try {
            String base = buildSignedString(originalRequest.method(), uri.getPath(), modifiedHeaders);
            String keyStr = regInfo.getRegkey();
            // The stored regkey is Base64 text, and its decoded bytes form the HMAC key.
            SecretKeySpec secretKey = new SecretKeySpec(Base64.decode(keyStr, Base64.DEFAULT), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] mdBytes = mac.doFinal(base.getBytes("UTF-8"));
            // Android's DEFAULT flag appends a newline, which trim() removes when the header is
            // built.
            authString = Base64.encodeToString(mdBytes, Base64.DEFAULT);
        } catch (final UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            // the request still goes out, with an empty signature
            authString = "";
        }

        final Headers finalHeaders = modifiedHeaders.newBuilder()
            .add("Authorization", "SMPL " + authString.trim())
            .build();
        final Request finalRequest = originalRequest.newBuilder().headers(finalHeaders).build();

        return chain.proceed(finalRequest);
    }

    /**
     * Example: a POST to /api/smpl/p1/event with X-Smpl-Ver: 600 and X-Smpl-Id: abc gives
     * "POST\n/api/smpl/p1/event\nX-Smpl-Id:abc\nX-Smpl-Ver:600\n", where every line, the last one
     * included, ends in a newline.
     */
    private static String buildSignedString(final String method, final String path, final Headers headers) {
        final StringBuilder sb = new StringBuilder();
        sb.append(method).append("\n")
            .append(path).append("\n");

        for (Map.Entry<String, String> entry : extractSmplHeaders(headers).entrySet()) {
            sb.append(entry.getKey())
                .append(":")
                .append(entry.getValue())
                .append("\n");
        }
        return sb.toString();
    }

    private static SortedMap<String, String> extractSmplHeaders(final Headers headers) {
        // TreeMap sorts names by case-sensitive string comparison, which fixes the line order;
        // when a header name repeats, only its last value is kept.
        final SortedMap<String, String> smplHeaders = new TreeMap<>();
        for (int i = 0; i < headers.size(); i++) {
            final String key = headers.name(i);
            // The prefix test is case-sensitive, so a header added as "x-smpl-foo" is sent but not
            // signed.
            if (key.startsWith("X-Smpl-")) {
                smplHeaders.put(key, headers.value(i));
            }
        }

        return smplHeaders;
    }
}
