package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.dialog.PurchaseDialogView;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.layout.PacketAdapter;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.Packet;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import smplstub.TestBackend;

/**
 * Both shadows together supply per-app mobile uplink bytes, which the service reads to notice
 * traffic in another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QuickBuyServiceTest.ShadowTraffic.class, QuickBuyServiceTest.ShadowNetworkStats.class})
public class QuickBuyServiceTest {

    private static final String APP = "com.example.browser";
    private static final int UID = 10123;

    /** Robolectric counts no traffic: the uplink bytes of UID on mobile data, as a test sets them. */
    @Implements(NetworkStatsManager.class)
    public static class ShadowTraffic {
        /**
         * Bytes reported for UID on mobile. Set to 0 before the service takes its snapshot, then
         * raised, so the service sees a difference.
         */
        static long uplink;

        @Implementation
        protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
            // The stats object is built with null services. Its shadow constructor does nothing,
            // so no binder is touched.
            NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class, ClassParameter.from(Context.class, null),
                    ClassParameter.from(NetworkTemplate.class, null), ClassParameter.from(int.class, 0),
                    ClassParameter.from(long.class, start), ClassParameter.from(long.class, end),
                    ClassParameter.from(INetworkStatsService.class, null));
            ((ShadowNetworkStats) Shadow.extract(stats)).tx = networkType == ConnectivityManager.TYPE_MOBILE && uid == UID ? uplink : -1;
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class ShadowNetworkStats {
        long tx = -1;

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end,
                                       INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            // -1 means empty. A query returns either one bucket or none.
            return tx >= 0;
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            // The bucket carries only the uplink bytes; every other field keeps its default.
            ReflectionHelpers.setField(bucket, "mTxBytes", tx);
            // Hands the bucket out once, so a reader looping on hasNextBucket stops after one.
            tx = -1;
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    @After
    public void tearDown() {
        // The dialog keeps its controller in a static field. Clearing it stops one test's drawer
        // from leaking into the next.
        ReflectionHelpers.setStaticField(PurchaseDialogView.class, "controller", null);
        JobRunner.reset();
    }

    private static void idle(QuickBuyService service) {
        // Three rounds alternate the service looper and the main looper, so work each posts to the
        // other also runs.
        for (int i = 0; i < 3; i++) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "looper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<View> overlays(Context context) {
        // Overlays are views added through the WindowManager; the shadow records them.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
    }

    // Depth-first search returning the first view of the type, the view itself included, or null.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Roaming on the operator's network with mobile data, quick buy allowed, another app in the foreground. */
    private static void device(Context context) {
        // A null-proxy stats binder lets the NetworkStatsManager be obtained, and the shadows
        // above answer its queries.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
        SubscriptionInfo sim = new SubscriptionInfo.Builder().setId(1).setMcc("470").setMnc("02").build();
        SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(sim);
        // Roaming is set for subscription id 1, the id of the only active SIM above.
        shadowOf(subscriptions).setNetworkRoamingStatus(1, true);
        shadowOf(context.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Usage-stats access lets the service see the foreground app; the overlay permission lets
        // it add the drawer.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PackageInfo browser = new PackageInfo();
        browser.packageName = APP;
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = APP;
        browser.applicationInfo.uid = UID;
        // Installing the package maps UID back to APP, so uid traffic can be attributed to it.
        shadowOf(context.getPackageManager()).installPackage(browser);
        // A foreground event timed now makes APP the current foreground app.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(APP, System.currentTimeMillis(),
                UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** The check job starts the service, then the browser sends data and the radio goes idle (the drawer setting as installed). */
    private static ServiceController<QuickBuyService> sendDataInTheBrowser(Context context) {
        device(context);
        // The snapshot must read 0, so that the later 4096 counts as new traffic.
        ShadowTraffic.uplink = 0;

        // the check job starts the service, which snapshots each app's uplink
        QuickBuyCheckJob.runCheckNow(context);
        JobRunner.run("quick_buy_check");
        // Robolectric only records the start request, so the test checks the target class and
        // builds the service itself.
        assertEquals(QuickBuyService.class.getName(), shadowOf((android.app.Application) context).getNextStartedService().getComponent().getClassName());
        ServiceController<QuickBuyService> controller = Robolectric.buildService(QuickBuyService.class).create();

        // 4096 bytes past the snapshot, then radio-down, is what makes the service look at the
        // traffic.
        ShadowTraffic.uplink = 4096;
        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.RADIO_DOWN));
        idle(controller.get());
        return controller;
    }

    @Test
    public void mobileDataInAnotherAppOpensTheQuickBuyDrawerAndBuysFromIt() {
        Context context = MainScreenFixture.registered();
        QuickBuyService service = sendDataInTheBrowser(context).get();

        // The app that sent the traffic is the one monitored.
        assertEquals(APP, QuickBuyService.getMonitoredApp());
        List<View> overlays = overlays(context);
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0) instanceof PurchaseDialogView);
        PacketAdapter drawer = (PacketAdapter) find(overlays.get(0), RecyclerView.class).getAdapter();
        List<Packet> offered = PacketManager.getInstance(context).getConnectivityPackets();
        assertEquals(offered.size(), drawer.getItemCount());
        // The drawer lists connectivity packets in PacketManager's order.
        assertEquals(0, drawer.positionOfId(offered.get(0).getId()));

        // bought from the drawer through the purchase job, charged by the backend
        TestBackend.credit(MainScreenFixture.MSISDN, 10);
        // A credit of 10, less the price of data_1h, must leave the balance of 1 asserted below.
        drawer.selectItem(drawer.positionOfId("data_1h"));
        // (the service thread waits while the job runs here on the test thread, which holds android-job's executor lock)
        Looper serviceLooper = ReflectionHelpers.getField(service, "looper");
        // Held until the purchase job has finished, then released and drained.
        shadowOf(serviceLooper).pause();
        find(overlays.get(0), Button.class).performClick();
        JobRunner.runPending(context);
        shadowOf(serviceLooper).unPause();
        idle(service);

        assertTrue(PacketManager.getInstance(context).hasActivePackets(PacketManager.PacketType.CONNECTIVITY));
        // 10 credited minus the packet's price.
        assertEquals(1f, Account.getInstance(context).balance, 0.001f);
        // After the purchase the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The same button, clicked after the purchase, dismisses the drawer.
        find(overlays.get(0), Button.class).performClick();
        idle(service);
        assertEquals(0, overlays(context).size());
    }

    @Test
    public void stoppingTheServiceWithTheDrawerUpRemovesTheDrawer() {
        Context context = MainScreenFixture.registered();
        ServiceController<QuickBuyService> controller = sendDataInTheBrowser(context);
        assertEquals(1, overlays(context).size());

        // e.g. wi-fi came: the drawer animates out after the service released its queue
        controller.destroy();
        // The overlay is removed only once the main looper runs the exit animation's work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlays(context).size());
    }
}
