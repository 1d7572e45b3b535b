/*
 * Finishes a registration on the device and reports it back to the network layer. register stores
 * the RegInfo as JSON in the account's preferences under "regInfo", posts a SIM_CHECK event on the
 * default EventBus, saves the share code on the Account and passes a COMPLETE result to
 * NetworkRequests. The request's message and data are carried through to that result unchanged.
 * RegistrationRequest is an inner class, so building one needs a handler instance.
 */
package com.veldetia.smpl.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.NetworkRequests;
import com.veldetia.smpl.pojo.RegInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles registration jobs in the app context.
 */
public final class RegistrationHandler {

    /**
     * Application context, so the handler does not keep an Activity alive.
     */
    public final Context context;

    public RegistrationHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static final class RegistrationPayload {

        public final RegInfo regInfo;

        public final String message;

        public final Object data;

        public RegistrationPayload(RegInfo regInfo, String message, Object data) {
            this.regInfo = regInfo;
            this.message = message;
            this.data = data;
        }
    }

    public static final class RegistrationResult {

        public enum ResultStatus {
            COMPLETE,
            ERROR
        }

        public final ResultStatus status;

        public final String message;

        public final Object data;

        /**
         * Package-private, so results can only be created inside this package.
         */
        RegistrationResult(ResultStatus status, String message, Object data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * Not static, so it must be created through an instance, as in handler.new
     * RegistrationRequest(...).
     */
    public final class RegistrationRequest {

        final RegInfo regInfo;

        final String message;

        final Object data;

        public RegistrationRequest(RegInfo regInfo, String message, Object data) {
            this.regInfo = regInfo;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * register produces no ERROR result; it reports COMPLETE once every step has run on the
     * calling thread.
     */
    public final void register(RegistrationRequest request, NetworkRequests networkRequests) {
        final RegInfo regInfo = request.regInfo;

        final Account account = Account.getInstance(context);
        final SharedPreferences.Editor prefsEdit = account.prefs.edit();
        prefsEdit.putString("regInfo", account.gson.toJson(regInfo));
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefsEdit.apply();

        // post a SIM check event
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.SIM_CHECK));

        // regInfo must be non-null; it has already been dereferenced for the share code and
        // serialized above.
        Account.getInstance(context).setShareCode(regInfo.getSharecode());
        networkRequests.onRegistrationEvent(new RegistrationResult(RegistrationResult.ResultStatus.COMPLETE, request.message, request.data));
    }

}
