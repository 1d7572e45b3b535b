package com.veldetia.smpl.support;

import android.content.Context;

public final class NetworkStatus {

    /** @return true unless the home subscription is roaming */
    public static boolean isHomeNetwork(Context context) {
        return !NetworkHelper.isRoaming(context);
    }
}
