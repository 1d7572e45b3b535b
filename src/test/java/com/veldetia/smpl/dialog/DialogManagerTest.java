package com.veldetia.smpl.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.SubscriptionManager;

import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.event.DeviceStateEvent.DeviceStateEventType;
import com.veldetia.smpl.menu.TermsConditionsActivity;
import com.veldetia.smpl.net.JobRunner;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The warning dialogs DialogManager shows on the screen in front: one at a time, the next when one is dismissed,
 * and a queued or shown one dropped when it no longer applies.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    /**
     * Tags the dialogs are added under; findFragmentByTag shows which one is on screen.
     */
    private static final String NO_SIM = "com.veldetia.smpl.dialog.NoSimDialogFragment.TAG";
    private static final String INVALID_SIM = "com.veldetia.smpl.dialog.InvalidSimDialogFragment.TAG";
    private static final String SWAP_SIM = "com.veldetia.smpl.dialog.SwapSimDialogFragment.TAG";
    private static final String CONNECTED = "com.veldetia.smpl.dialog.ConnectedDialogFragment.TAG";
    private static final String ROAMING = "com.veldetia.smpl.dialog.RoamingDialogFragment.TAG";

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void showsTheSimAndConnectionWarningsThatApply() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The host activity only needs a support FragmentManager in front for DialogManager to
        // show dialogs in.
        FragmentManager fm = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get().getSupportFragmentManager();

        // no SIM: the no-SIM warning, the invalid-SIM one queued behind it until the first is dismissed
        post(DeviceStateEventType.SIM_CHANGED);
        assertNotNull(fm.findFragmentByTag(NO_SIM));
        assertNull(fm.findFragmentByTag(INVALID_SIM));
        ((DialogFragment) fm.findFragmentByTag(NO_SIM)).dismiss();
        // The dismissal is handled on the main looper; idling it lets the queued invalid-SIM
        // dialog come up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag(INVALID_SIM));

        // another operator's SIM: still no SIM of the operator, the invalid-SIM warning stays
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("470").setMnc("01").buildSubscriptionInfo());
        post(DeviceStateEventType.SIM_CHANGED);
        assertNotNull(fm.findFragmentByTag(INVALID_SIM));

        // the operator's SIM inserted: the shown warning no longer applies; the SIM is not the one registered with
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("470").setMnc("02").buildSubscriptionInfo());
        post(DeviceStateEventType.SIM_CHANGED);
        assertNull(fm.findFragmentByTag(INVALID_SIM));
        ((DialogFragment) fm.findFragmentByTag(SWAP_SIM)).dismiss();

        // no network: the connection warning after its delay; at home the roaming one is shown first, as the code decides
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        post(DeviceStateEventType.CONNECTIVITY_CHANGED);
        // idleFor moves the clock 2000 ms so the delayed warning runs; idle() alone runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotNull(fm.findFragmentByTag(ROAMING));
        ((DialogFragment) fm.findFragmentByTag(ROAMING)).dismiss();
        // Dismissing the roaming warning lets the connection warning queued behind it show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag(CONNECTED));
    }

    /**
     * Posts on the default bus, then drains the main looper so DialogManager has reacted before
     * the assertions.
     */
    private static void post(DeviceStateEventType type) {
        EventBus.getDefault().post(new DeviceStateEvent(type));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
