/*
 * Adds the client version, the OS level and release, the current UTC time, the device unique id
 * and the locale as headers to every outgoing request, then passes the rebuilt request on.
 */
package com.veldetia.smpl.net.interceptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.veldetia.smpl.interaction.Account;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class HeaderInterceptor implements Interceptor {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public HeaderInterceptor(final Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final Response intercept(final Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        final Request.Builder builder = originalRequest.newBuilder();

        // SignatureInterceptor signs only the X-Smpl- headers present on the request it receives,
        // so these enter the signature only if this interceptor runs before it.
        builder.addHeader("X-Smpl-Ver", "600");
        builder.addHeader("X-Smpl-Osver", String.valueOf(Build.VERSION.SDK_INT));
        builder.addHeader("X-Smpl-Osrel", Build.VERSION.RELEASE);
        // ISO Date
        builder.addHeader("X-Smpl-Time",
            new DateTime(new Date().getTime(), DateTimeZone.UTC).toString());
        builder.addHeader("X-Smpl-Uniqueid", Account.getInstance(appContext).uniqueId);

        // Locale.toString() gives forms such as "en_US", with an underscore.
        builder.addHeader("Accept-Language", Locale.getDefault().toString());

        return chain.proceed(builder.build());
    }
}
