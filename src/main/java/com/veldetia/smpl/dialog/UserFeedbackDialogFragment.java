/*
 * Asks the user for feedback once enough purchases have been counted, and changes UserBehaviour's
 * counting according to the answer. Rating on Google Play or declining disables buy counting and
 * resets the count. Postponing resets the count and lowers the threshold to half the configured
 * value, both in memory and in the database, so the question can come back sooner. Each button
 * also posts an analytics event for its choice. shouldShow compares the count with the current
 * threshold and holds back while a purchase request is pending.
 */
package com.veldetia.smpl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.intelligence.UserBehaviour;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;

public final class UserFeedbackDialogFragment extends WarningDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_feedback_title)
                .setMessage(R.string.dialog_feedback_body)
                .setPositiveButton(R.string.dialog_feedback_button_pos, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        if(activity != null) {
                            NavigationHelper.openPlayStore(activity, activity.getPackageName());
                            // The same two UserBehaviour calls as the decline button; only the
                            // store visit and the analytics type differ.
                            UserBehaviour.getInstance(activity).disableBuyCounting();
                            UserBehaviour.getInstance(activity).resetBuyCount();
                            EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.FEEDBACK_GPLAY));
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_feedback_button_neg, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            UserBehaviour.getInstance(activity).disableBuyCounting();
                            UserBehaviour.getInstance(activity).resetBuyCount();
                            EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.FEEDBACK_NEVER));
                        }
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_feedback_button_neu, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            // ask again after half of the configured number of purchases
                            UserBehaviour behaviour = UserBehaviour.getInstance(activity);
                            // Integer division: a configured 10 gives 5 and a configured 7 gives
                            // 3. The result is assigned to feedbackBuyThreshold for the running
                            // process and is also stored below.
                            int threshold = behaviour.feedbackBuyThreshold = ((Integer) ConfigManager.getInstance(activity)
                                    .getResourceValue(R.integer.buy_count_to_trigger_feedback, ConfigManager.ConfigType.integer)).intValue()
                                    / 2;
                            // Stored as a string under a fixed key, using the application context
                            // held by UserBehaviour, so the lowered threshold is kept beyond the
                            // in-memory field.
                            DatabaseHelper.getInstance(behaviour.appContext)
                                    .putValue("com.veldetia.smpl.intelligence.UserBehaviour.MAX_BUY_COUNT_TO_TRIGGER_FEEDBACK",
                                            String.valueOf(threshold));
                            // The count is reset after the threshold is lowered. Example: with a
                            // configured 10, shouldShow stays false until buyCount climbs from its
                            // reset value to 5.
                            UserBehaviour.getInstance(activity).resetBuyCount();
                            EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.FEEDBACK_NOT_NOW));
                        }
                        dismiss();
                    }
                });
        return configureDialog(builder.create());
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.UserFeedbackDialogFragment.TAG";
    }

    public static boolean shouldShow(Context context) {
        UserBehaviour behaviour = UserBehaviour.getInstance(context);
        // A pending purchase request holds the dialog back even when the count has reached the
        // threshold.
        return behaviour.buyCount >= behaviour.feedbackBuyThreshold && !behaviour.purchaseRequested;
    }
}
