package com.veldetia.smpl.support;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class PhoneNumberHelper {

    public static final String INVALID = "com.veldetia.smpl.util.PhoneNumberHelper.INVALID";

    /**
     * @return the number as typed without separators (digits, a leading '+'), or {@link #INVALID}
     */
    public static String normalizeNumber(Context context, String number) {
        String normalized = number == null ? "" : PhoneNumberUtils.normalizeNumber(number);
        return normalized.matches("\\+?\\d{7,15}") ? normalized : INVALID;
    }

    /**
     * @return the number formatted for display in the SIM's country, or as given when it cannot be formatted
     */
    public static String validateNumber(Context context, String number) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = tm != null && tm.getSimCountryIso() != null && !tm.getSimCountryIso().isEmpty()
                ? tm.getSimCountryIso() : Locale.getDefault().getCountry();
        String formatted = number == null ? null : PhoneNumberUtils.formatNumber(number, countryIso.toUpperCase(Locale.US));
        return formatted != null ? formatted : number;
    }
}
