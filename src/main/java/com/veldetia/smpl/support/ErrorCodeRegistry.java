/*
 * A process-wide registry that classifies backend error codes and holds one configuration
 * TextPair. getInstance returns the shared instance that owns config. isServerError and
 * isAuthError are static and compare a code with string-resource entry names cached on first use.
 * Codes are matched by a resource's entry name, not its displayed text, so the checks do not
 * change with the app's language.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.content.res.Resources;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.TextPair;

public class ErrorCodeRegistry {

    private static volatile ErrorCodeRegistry instance = null;

    private static String[] cachedNamesOne = null;
    private static String[] authErrorNames = null;
    private static String[] serverErrorNames = null;

    private static String[] cachedNamesTwo = null;

    /**
     * Public and mutable; setConfig replaces the whole object rather than editing its fields.
     */
    public TextPair config;


    private ErrorCodeRegistry() {
    }

    /**
     * Double-checked locking on the volatile field: the local copy avoids a second volatile read
     * on the fast path.
     */
    public static ErrorCodeRegistry getInstance() {

        final ErrorCodeRegistry res = instance;
        if (res == null) {
            synchronized (ErrorCodeRegistry.class) {

                final ErrorCodeRegistry res2 = instance;
                if (res2 == null) {
                    instance = new ErrorCodeRegistry();
                    return instance;
                } else {
                    return res2;
                }

            }
        } else {
            return res;
        }
    }

    public final void setConfig(String code, String message, String operator, String sim,
                                String simName) {
        config = new TextPair(code, message, operator, sim, simName);
    }

    public final TextPair getConfig() {
        // Until setConfig is called, each call returns a fresh all-empty TextPair that is not
        // stored, so changes made to it are lost.
        return config == null ? new TextPair("", "", "", "", "") : config;
    }

    public static boolean isServerError(Context context, String errorCode) {

        // Built on the first call and reused afterwards; later calls still take a context but do
        // not read it.
        if (serverErrorNames == null) {

            Resources resources = context.getResources();

            serverErrorNames = new String[]{resources.getResourceEntryName(R.string.err_invalid_params),
                    resources.getResourceEntryName(R.string.err_internal_server),
                    resources.getResourceEntryName(R.string.err_clock_skew),
                    resources.getResourceEntryName(R.string.err_unknown),
                    resources.getResourceEntryName(R.string.err_refused),
                    resources.getResourceEntryName(R.string.err_service_unavailable)};
        }

        // errorCode must not be null, because equals is called on it. err_invalid_params appears
        // in both lists, so that code counts as both a server error and an auth error.
        for (String name : serverErrorNames) {
            if (errorCode.equals(name)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAuthError(Context context, String errorCode) {

        // The same lazy cache as serverErrorNames, holding the eight auth-related entry names.
        if (authErrorNames == null) {

            Resources resources = context.getResources();

            authErrorNames = new String[]{resources.getResourceEntryName(R.string.err_invalid_params),
                    resources.getResourceEntryName(R.string.err_not_auth),
                    resources.getResourceEntryName(R.string.err_invalid_account),
                    resources.getResourceEntryName(R.string.err_invalid_product),
                    resources.getResourceEntryName(R.string.err_old_client),
                    resources.getResourceEntryName(R.string.err_not_whitelisted),
                    resources.getResourceEntryName(R.string.err_not_prepaid),
                    resources.getResourceEntryName(R.string.err_not_fwd)};
        }

        for (String name : authErrorNames) {
            if (errorCode.equals(name)) {
                return true;
            }
        }

        return false;
    }


}
