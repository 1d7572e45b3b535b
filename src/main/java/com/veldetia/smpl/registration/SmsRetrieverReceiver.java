/*
 * Receives the SMS Retriever broadcast, pulls a registration code from a successful message and
 * feeds it into the registration flow. Each nested check, on the intent, its action, its extras
 * and its status, returns silently when it fails. Only the SUCCESS status code is handled; any
 * other code falls through the switch with no effect. The code is the trimmed first capture group
 * of a configurable regex. A non-empty code starts phase two in RegistrationManager, and an
 * SMS_RECEIVED funnel report is sent whether parsing worked or not.
 */
package com.veldetia.smpl.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.pojo.RFReport;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsRetrieverReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The retriever puts its result status as a Status object under EXTRA_STATUS.
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    if (status != null) {
                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                String sms = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                RegistrationManager manager = RegistrationManager.getInstance(context);

                                String code = "";
                                if (sms != null) {
                                    // The pattern is not fixed here: it is read through
                                    // ConfigManager under the sms_registration_regex resource id.
                                    String regexString = (String) ConfigManager.getInstance(manager.context).getResourceValue(R.string.sms_registration_regex, ConfigManager.ConfigType.string);
                                    Pattern pattern = Pattern.compile(regexString);
                                    Matcher matcher = pattern.matcher(sms);
                                    // find matches anywhere in the message, and the pattern must
                                    // define capture group 1. For example, with a pattern "code:
                                    // (\d+)", the SMS "Your code: 1234" yields "1234".
                                    if (matcher.find()) {
                                        code = matcher.group(1).trim();
                                    }
                                }

                                // A null SMS or a message the pattern does not match leaves the
                                // code empty, so phase two is not started.
                                if (!code.isEmpty()) {
                                    RegistrationManager.getInstance(context).startPhaseTwo(code);
                                }

                                // The funnel forwards only the first SMS_RECEIVED report, because
                                // process marks the type as set.
                                RegistrationFunnel.getInstance(context).process(new RFReport(RFReport.Type.SMS_RECEIVED));
                                Log.w("SMSBroadcastReceiver", (code.isEmpty() ? "Unsuccessfully" : "Successfully") + " parsed code from SMS message");
                                break;
                        }
                    }
                }
            }
        }
    }

}
