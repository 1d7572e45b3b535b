/*
 * Inspects every response for server errors and turns them into ErrorMessageEvents posted through
 * an EventRouter; for some error codes it also schedules follow-up ClientNetworkJob work. A 503 or
 * a 400 ends in a thrown NetworkRuntimeException that carries the error code, so callers never
 * receive those responses; any other status is returned as is. An IOException from the chain, or a
 * JsonParseException while reading a 400 body, is reported as err_refused and rethrown as an
 * IOException named by that code.
 */
package com.veldetia.smpl.net.interceptor;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.OneTimeFlags;
import com.veldetia.smpl.interaction.EventPoster;
import com.veldetia.smpl.interaction.EventRouter;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.NetworkRuntimeException;
import com.veldetia.smpl.pojo.ErrorBalancePojo;
import com.veldetia.smpl.pojo.ErrorPojo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Automatic detection & response to SMPL error messages
 */
public final class ErrorInterceptor implements Interceptor {

    /**
     * Static and set by each constructor, so the most recently built instance decides the context
     * that every instance uses.
     */
    private static Context appContext;
    private EventRouter eventRouter;

    public ErrorInterceptor(final Context context) {
        appContext = context.getApplicationContext();
        eventRouter = new EventRouter(appContext);
    }

    @Override
    public final Response intercept(final Chain chain) throws IOException, NetworkRuntimeException {
        try {
            // send forward
            final Response response = chain.proceed(chain.request());

            // handle 503
            if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                final String msg = appContext.getString(R.string.err_service_unavailable);
                // The resource entry name, here "err_service_unavailable", serves as the error
                // code for both the event and the exception.
                final String errCode = appContext.getResources().getResourceEntryName(R.string.err_service_unavailable);
                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, errCode));

                // The response is closed before throwing, because it is never handed back up the
                // chain.
                response.close();
                throw new NetworkRuntimeException(errCode);
            }

            // handle 400
            if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                // tease Json out of it
                final String json = response.body().string();
                // Gson returns null for an empty body and throws JsonSyntaxException, a
                // JsonParseException, for malformed JSON; both cases end in the catch below as
                // err_refused.
                final ErrorPojo errorPojo = new Gson().fromJson(json, ErrorPojo.class);
                if (errorPojo == null) {
                    throw new JsonParseException("empty error body");
                }
                final String smplErrorCode = errorPojo.getCode();

                // no String for arbitrary error message
                if ("err_custom".equalsIgnoreCase(smplErrorCode)) {
                    final String givenMsg = errorPojo.getExtramsg();
                    final String givenErr = "err_custom: " + errorPojo.getExtramsg();
                    eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(givenMsg, givenErr));
                } else {
                    // look up the string, if there is one
                    final int errStringId =
                        appContext.getResources().getIdentifier(smplErrorCode, "string", appContext.getPackageName());
                    // we didn't find an @string for that error code
                    if (errStringId == 0) {
                        final String msg = appContext.getString(R.string.err_unknown);
                        final String errCode = appContext.getResources().getResourceEntryName(R.string.err_unknown);
                        eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, errCode));
                    } else {
                        // we did find a String in xml, post it to EventBus
                        final String msg = appContext.getString(errStringId);

                        // The branches differ only in the side effects that come before the event;
                        // every branch, default included, posts the looked-up message with the
                        // server's code.
                        switch (errStringId) {
                            case R.string.err_prepaid_expiration:
                            case R.string.err_not_auth:
                            case R.string.err_invalid_device_id:
                                ClientNetworkJob.schedule(appContext,
                                    ClientNetworkJob.TYPE_UNREG_CLIENT, null);
                                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, smplErrorCode));
                                break;
                            case R.string.err_unregistered:
                                // err_unregistered also sets a one-time flag before it schedules
                                // unregistration like the cases above.
                                OneTimeFlags.setFlag(appContext, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG");

                                ClientNetworkJob.schedule(appContext,
                                    ClientNetworkJob.TYPE_UNREG_CLIENT, null);
                                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, smplErrorCode));
                                break;
                            case R.string.err_not_fwd:
                            case R.string.err_not_postpaid:
                            case R.string.err_not_prepaid:
                                ClientNetworkJob.schedule(appContext,
                                    ClientNetworkJob.TYPE_UNREG_CLIENT, null);
                                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, smplErrorCode));
                                break;
                            case R.string.err_not_balance:
                                // The same JSON is parsed a second time as ErrorBalancePojo and
                                // posted ahead of the message event, so subscribers also get the
                                // balance details.
                                final ErrorBalancePojo errorBalancePojo = new Gson().fromJson(json, ErrorBalancePojo.class);
                                eventRouter.onEventMainThread(errorBalancePojo);
                                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, smplErrorCode));
                                break;
                            // packet not available or deleted = we need to sync
                            case R.string.err_packet_not_available:
                            case R.string.err_packet_deleted:
                                // A missing or deleted packet schedules a sync with backoff
                                // instead of unregistering.
                                ClientNetworkJob.scheduleWithBackoff(appContext,
                                    ClientNetworkJob.TYPE_SYNC);
                                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, smplErrorCode));
                                break;
                            default:
                                eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, smplErrorCode));
                        }
                    }
                }

                // Thrown only after the events are posted, so listeners learn of the error even
                // though the caller sees only the exception.
                throw new NetworkRuntimeException(errorPojo.getCode());
            }

            return response;

        } catch (final IOException | JsonParseException e) {
            // Errors from proceed, from reading the body and from the empty-body check above all
            // end here.
            final String msg = appContext.getString(R.string.err_refused);
            final String errCode = appContext.getResources().getResourceEntryName(R.string.err_refused);
            eventRouter.onEventMainThread(new EventPoster.ErrorMessageEvent(msg, errCode));

            throw new IOException(errCode);
        }
    }
}
