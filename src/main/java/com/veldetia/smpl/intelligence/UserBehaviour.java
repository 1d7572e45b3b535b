/*
 * Tracks purchase and quick buy dismissal habits in one app-wide instance, which registers itself
 * on the default EventBus when first built. The constructor loads counters and switches from
 * DatabaseHelper, and each change is written back as a string, so the values survive restarts.
 * Repeated dismissals lead to a top-up prompt or to quick buy being turned off. Counted purchases
 * lead to a delayed feedback request. Both outcomes are posted back as AppEvents.
 */
package com.veldetia.smpl.intelligence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent.PurchaseRequestEventType;
import com.veldetia.smpl.event.QuickBuyEvent;
import com.veldetia.smpl.event.QuickBuyEvent.QuickBuyEventType;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.pojo.Packet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserBehaviour
{
    /**
     * The limits start at Integer.MAX_VALUE and are then replaced from config in the constructor.
     */
    private int quickBuyDismissCount, lowBalanceDismissCount, quickBuyDismissLimit, lowBalanceDismissLimit;
    public int feedbackBuyThreshold;
    public volatile int buyCount;
    private boolean quickBuyDisabled;
    private boolean drawerEnabled;

    /**
     * Once disableBuyCounting clears this, BUY_SUCCESS leaves buyCount untouched, including after
     * a restart.
     */
    private volatile boolean countBuys;
    /**
     * Set true by a drawer purchase request and false by an app request; a wearable request keeps
     * the last value.
     */
    public boolean purchaseRequested;

    public final Context appContext;

    @SuppressLint("StaticFieldLeak")
    private static volatile UserBehaviour instance;

    private UserBehaviour (Context context)
    {
        quickBuyDismissCount = lowBalanceDismissCount = 0;
        quickBuyDismissLimit = lowBalanceDismissLimit = feedbackBuyThreshold = Integer.MAX_VALUE;
        buyCount = 0;
        quickBuyDisabled = false;

        drawerEnabled = false;

        countBuys = true;

        purchaseRequested = false;

        // The instance sits in a static field, so it keeps the application context rather than the
        // caller's.
        appContext = context.getApplicationContext();
        // EventBus throws if the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
             EventBus.getDefault().register(this);
        }

        quickBuyDismissLimit = (int) ConfigManager.getInstance(appContext).getResourceValue(R.integer.quick_buy_dismiss_count, ConfigManager.ConfigType.integer);
        lowBalanceDismissLimit = (int) ConfigManager.getInstance(appContext).getResourceValue(R.integer.low_balance_quick_buy_dismiss_count, ConfigManager.ConfigType.integer);
        final int DEFAULT_BUY_COUNT_LIMIT = (int) ConfigManager.getInstance(appContext).getResourceValue(R.integer.buy_count_to_trigger_feedback, ConfigManager.ConfigType.integer);
        // A threshold stored in the database overrides the config default.
        feedbackBuyThreshold = DatabaseHelper.getInstance(appContext).getInt("com.veldetia.smpl.intelligence.UserBehaviour.MAX_BUY_COUNT_TO_TRIGGER_FEEDBACK", DEFAULT_BUY_COUNT_LIMIT);

        quickBuyDismissCount = DatabaseHelper.getInstance(appContext).getInt("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT", 0);
        lowBalanceDismissCount = DatabaseHelper.getInstance(appContext).getInt("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT_WITH_LOW_BAL", 0);
        quickBuyDisabled = DatabaseHelper.getInstance(appContext).getInt("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISABLED_AUTOMATIC", 0) == 1;

        drawerEnabled = SettingsActivity.readBooleanPreference(appContext, SettingsActivity.PREF_KEY_DRAWER);

        buyCount = DatabaseHelper.getInstance(appContext).getInt("com.veldetia.smpl.intelligence.UserBehaviour.BUY_COUNT_TO_TRIGGER_FEEDBACK", 0);

        // Counting stays on when nothing is stored; any stored value other than 1 turns it off.
        countBuys = (1 == DatabaseHelper.getInstance(appContext).getInt("com.veldetia.smpl.intelligence.UserBehaviour.COUNT_BUY", 1));
    }

    /**
     * Double-checked locking on the volatile field builds a single instance. The first caller's
     * context decides which application context is kept.
     */
    public static UserBehaviour getInstance (Context context)
    {
        UserBehaviour result = instance;
        if (result == null) {
            synchronized (UserBehaviour.class) {
                result = instance;
                if (result == null) {
                    instance = result = new UserBehaviour(context);
                }
            }
        }

        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (QuickBuyEvent event)
    {
        switch ((QuickBuyEventType) event.getType()) {
            case TOP_UP_FAB_CLICK_ON_DRAWER:
            case QUICK_BUY_DISMISSED:
                // Dismissed while no packet is affordable: suggest a top up, otherwise turn quick buy off after enough dismissals
                boolean lowBalance = true;
                // lowBalance stays true only if no connectivity packet can be bought, and it also
                // stays true when the packet list is empty.
                for (Packet packet : PacketManager.getInstance(appContext).getConnectivityPackets()) {
                    lowBalance &= !PacketManager.getInstance(appContext).canBuy(packet.getId(), "com.veldetia.smpl.data.Item.ACTION_PURCHASE");
                }
                // Example with a limit of 3: the third low-balance dismissal posts the top-up
                // event and resets the counter to 0, so the sixth posts it again. This counter
                // moves only while the balance is low.
                if (lowBalance && ++lowBalanceDismissCount >= lowBalanceDismissLimit) {
                    lowBalanceDismissCount = 0;
                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.TOP_UP_AFTER_QUICK_BUY_DISMISSAL));
                } else if (!lowBalance && !quickBuyDisabled && ++quickBuyDismissCount >= quickBuyDismissLimit) {
                    quickBuyDisabled = true;
                    DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISABLED_AUTOMATIC", "1");
                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.DISABLE_QUICK_BUY));
                }
                DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT", String.valueOf(quickBuyDismissCount));
                DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT_WITH_LOW_BAL", String.valueOf(lowBalanceDismissCount));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (PurchaseRequestEvent event)
    {
        switch ((PurchaseRequestEventType) event.getType()) {
            case PURCHASE_REQUEST_FROM_DRAWER:
                purchaseRequested = true;
                break;
            case PURCHASE_REQUEST_FROM_APP:
                purchaseRequested = false;
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (AppEvent event)
    {
        switch ((AppEvent.AppEventType) event.getType()) {
            case BUY_SUCCESS:
                if (countBuys) {
                    // buyCount is not reset on reaching the threshold. With a threshold of 5, the
                    // fifth, sixth and every later counted purchase each qualify for feedback,
                    // until resetBuyCount or disableBuyCounting runs.
                    if (++buyCount >= feedbackBuyThreshold) {
                        // Ask for feedback only if the purchase was not requested from the drawer.
                        if (!purchaseRequested) {
                            // The Handler is created on the main thread (ThreadMode.MAIN), so the
                            // feedback event is posted from there 1200 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.TRIGGER_USER_FEEDBACK));
                                }
                            }, 1200L);
                        }
                    }
                    // The count is saved whether or not feedback was requested.
                    persistBuyCount(buyCount);
                }
                break;
            case SYNC_SUCCESS:
            case TOP_UP_SUCCESS:
            case BALANCE_SUCCESS:
                break;
        }
    }

    /**
     * No thread mode is given, so this runs on whichever thread posts the toggle.
     */
    @Subscribe
    public void onDrawerSettingChanged (InteractionModels.ToggleState event)
    {
        drawerEnabled = event.enabled;
    }

    /**
     * Zeroes the purchase count in memory and in the database, which restarts the count toward the
     * feedback threshold.
     */
    public final void resetBuyCount()
    {
        buyCount = 0;
        persistBuyCount(buyCount);
    }

    private void persistBuyCount(int buyCount)
    {
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.BUY_COUNT_TO_TRIGGER_FEEDBACK", String.valueOf(buyCount));
    }

    /**
     * Turns counting off and stores 0, which the constructor reads back as off; buyCount keeps its
     * last value.
     */
    public final void disableBuyCounting()
    {
        countBuys = false;
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.COUNT_BUY", "0");
    }

}
