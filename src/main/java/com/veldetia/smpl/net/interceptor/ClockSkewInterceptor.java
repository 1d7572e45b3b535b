/*
 * Estimates how far the device clock lags or leads the server clock from purchase responses, and
 * stores that offset and half the round trip through PacketManager. The request goes on unchanged;
 * after the response arrives, its Date header and OkHttp's send and receive times are read, and
 * the response is returned either way.
 */
package com.veldetia.smpl.net.interceptor;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.interaction.PacketManager;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

import org.joda.time.DateTime;

public final class ClockSkewInterceptor implements Interceptor {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public ClockSkewInterceptor(final Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();

        final Response response = chain.proceed(request);

        // Only paths containing "/purchase/" are timed; a missing or unparsed Date header also
        // leaves the stored values alone.
        if (request.url().url().getPath().contains("/purchase/")) {
            final String dateString = response.headers().get("Date");
            final Date dateHeader;
            if (dateString != null) {
                dateHeader = HttpDate.parse(dateString);
            } else {
                dateHeader = null;
            }
            // server time is taken as the Date header plus half the round trip
            if (dateHeader != null) {
                final long requestTimeStamp = response.sentRequestAtMillis();
                final long responseTimeStamp = response.receivedResponseAtMillis();
                final long rtt = responseTimeStamp - requestTimeStamp;
                // Example: sent at 1000 ms and received at 1400 ms gives an rtt of 400; a Date of
                // 5000 ms puts server time at 5200 on receipt, so the clock skew is 5200 - 1400 =
                // 3800 ms.
                final long updateTimeStampResponse = (rtt / 2) + new DateTime(dateHeader).getMillis();
                final PacketManager clockManager = PacketManager.getInstance(appContext);
                // The field is set inside the argument, so it already holds the new skew when the
                // preference is written.
                clockManager.putLongIfChanged("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_CLOCK",
                    clockManager.clockSkewMillis = updateTimeStampResponse - responseTimeStamp);
                final PacketManager purchaseManager = PacketManager.getInstance(appContext);
                purchaseManager.purchaseSkewMillis = rtt / 2;
                purchaseManager.putLongIfChanged("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_PURCHASE",
                    rtt / 2);
            }
        }

        return response;
    }
}
