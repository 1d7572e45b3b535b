package com.veldetia.smpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.SystemEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.items.CatalogAdapter;
import com.veldetia.smpl.layout.StatusPanel;
import com.veldetia.smpl.menu.HistoryActivity;
import com.veldetia.smpl.menu.TopUpActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.page.PurchasePacketActivity;
import com.veldetia.smpl.page.UpgradeInfoActivity;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.PokeAction;
import com.veldetia.smpl.prefs.PreferenceStore;
import com.veldetia.smpl.support.PriceFormatter;

import org.junit.Before;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import smplstub.TestBackend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class MainActivityTest {

    /**
     * Resets JobRunner after each test, since the tests queue their jobs through it.
     */
    @After
    public void tearDown() {
        JobRunner.reset();
    }

    private Context context;

    @Before
    public void setUp() {
        // Every test starts from a registered account that MainScreenFixture prepares.
        context = MainScreenFixture.registered();
    }

    private static void idle() {
        // Runs only tasks due now; the indicator's tick is delayed a second, so this does not
        // loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CatalogAdapter adapter(MainActivity main) {
        return (CatalogAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view_activity_main_items)).getAdapter();
    }

    private static List<String> keys(CatalogAdapter adapter) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            keys.add(adapter.getItemKey(i));
        }
        return keys;
    }

    /** Taps a row as its view holder does. */
    private static void tap(MainActivity main, String key) {
        CatalogAdapter adapter = adapter(main);
        // A key not in the list passes index -1 to the listener.
        adapter.clickListener.onItemClick(keys(adapter).indexOf(key));
        idle();
    }

    private static String snackbarText(Activity activity) {
        // Runs pending posts first, so a snackbar shown by the last step is found.
        idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    private List<String> activePacketIds() {
        List<String> ids = new ArrayList<>();
        for (ActivePacket packet : PacketManager.getInstance(context).getActivePackets()) {
            ids.add(packet.getPacketid());
        }
        return ids;
    }

    /** Opens the purchase screen the main screen started, presses its button and runs the purchase job. */
    private PurchasePacketActivity buy(MainActivity main, String expectedButton) {
        // Fails with a null pointer if the main screen started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PurchasePacketActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the very intent the main screen sent, so its extras are what is exercised.
        PurchasePacketActivity purchase = Robolectric.buildActivity(PurchasePacketActivity.class, started.intent).setup().get();
        Button button = purchase.findViewById(R.id.button_activity_purchase_packet_button);
        // Null skips the button label check.
        if (expectedButton != null) {
            assertEquals(expectedButton, button.getText().toString());
        }
        button.performClick();
        // The click queues the purchase as a job; it runs here, before the result is read.
        JobRunner.runPending(context);
        idle();
        // Hands the purchase screen's result back to the main screen, as on its finishing.
        shadowOf(main).receiveResult(started.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        idle();
        return purchase;
    }

    @Test
    public void listsTheCatalogueAndTheActivePacketAfterSync() {
        // Credit 20, less data_1h, leaves the balance of 11 checked below.
        TestBackend.credit(MainScreenFixture.MSISDN, 20);
        MainScreenFixture.sync(context);
        MainScreenFixture.buy(context, "data_1h");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        CatalogAdapter adapter = adapter(main);
        List<String> keys = keys(adapter);
        // Expected order: the poke, then the trial, then the packets header with the packets by
        // duration.
        int packetsHeader = adapter.indexOfInteraction(PacketManager.PacketType.CONNECTIVITY);
        assertTrue(adapter.isPoke(keys.indexOf("poke_day_discount")));
        assertTrue(keys.indexOf("trial_1h") > keys.indexOf("poke_day_discount"));
        assertTrue(keys.indexOf("trial_1h") < packetsHeader);
        assertEquals(keys.subList(packetsHeader + 1, keys.size()), java.util.Arrays.asList("data_1h", "data_1d", "data_7d", "data_30d"));

        StatusPanel panel = main.findViewById(R.id.relative_layout_activity_main_status_panel);
        assertTrue(panel.durationView.isIndicatorVisible());
        ProgressBar progress = panel.durationView.findViewById(R.id.progress_bar_duration_indicator_progress);
        // Just bought, so nearly the whole duration is left and progress is above 90.
        assertTrue(progress.getProgress() > 90);
        TextView balance = panel.findViewById(R.id.text_view_panel_balance_value);
        assertEquals(PriceFormatter.getInstance(context).formatCurrency(11f), balance.getText().toString());
        TextView phone = main.findViewById(R.id.text_view_nav_drawer_header_phone_number);
        assertTrue(phone.getText().toString().endsWith("1812345678"));
    }

    @Test
    public void purchaseWithEnoughCreditActivatesThePacketAndLowersTheBalance() {
        // Credit 50, less data_1d, leaves the 21 checked below.
        TestBackend.credit(MainScreenFixture.MSISDN, 50);
        MainScreenFixture.sync(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(main, "data_1d");
        PurchasePacketActivity purchase = buy(main, null);

        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(purchase.isFinishing());
        assertEquals(21f, Account.getInstance(context).balance, 0.001f);
        assertEquals(java.util.Collections.singletonList("data_1d"), activePacketIds());
        StatusPanel panel = main.findViewById(R.id.relative_layout_activity_main_status_panel);
        assertTrue(panel.durationView.isIndicatorVisible());
    }

    @Test
    public void purchaseWithTooLittleCreditIsRefusedAndTheScreenStaysUsable() {
        // No credit here: data_1h is not covered, while the trial is free.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the screen itself refuses what the balance does not cover
        tap(main, "data_1h");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(context.getString(R.string.text_dialog_not_enough_balance_title), snackbarText(main));

        // the backend refuses it too (here the screen's check is bypassed) and the purchase screen returns its message
        main.startActivityForResult(new Intent(main, PurchasePacketActivity.class)
                .putExtra(MainActivity.PACKET_PURCHASE_METADATA, "data_1h")
                .putExtra(MainActivity.PACKET_ACTION_TYPE, "com.veldetia.smpl.data.Item.ACTION_PURCHASE"), 1002);
        PurchasePacketActivity purchase = buy(main, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        String refusal = context.getString(R.string.err_not_balance);
        assertEquals(refusal, shadowOf(purchase).getResultIntent()
                .getStringExtra("com.veldetia.smpl.page.PurchasePacketActivity.RESULT_EXTRA_DATA"));
        assertEquals(refusal, snackbarText(main));
        assertTrue(activePacketIds().isEmpty());

        // After both refusals the screen still starts a purchase, here for the free trial.
        assertFalse(main.isFinishing());
        tap(main, "trial_1h");
        assertEquals(PurchasePacketActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void freePacketIsRedeemed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(main, "trial_1h");
        PurchasePacketActivity purchase = buy(main, context.getString(R.string.text_purchase_packet_button_redeem));

        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals(java.util.Collections.singletonList("trial_1h"), activePacketIds());
        // Free, so the balance stays 0; a redeemed trial leaves the catalogue.
        assertEquals(0f, Account.getInstance(context).balance, 0.001f);
        assertFalse(keys(adapter(main)).contains("trial_1h"));
    }

    @Test
    public void drawerOpensHistoryAndBackClosesItFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation_view_activity_main_menu);
        // For the fixture's account the drawer hides top-up and shows history.
        assertFalse(navigation.getMenu().findItem(R.id.action_top_up).isVisible());
        assertTrue(navigation.getMenu().findItem(R.id.action_history).isVisible());

        // Runs the same handler a tap on the history item runs.
        navigation.getMenu().performIdentifierAction(R.id.action_history, 0);
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout_activity_main_navigation_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back closes it rather than finishing the screen.
        main.onBackPressed();
        // the drawer slides while drawn; Robolectric does not draw, so its frames are stepped here
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            // 100 frames of 16 ms bound the wait at 1.6 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void upgradeFlagOpensTheUpgradeInfoWhichClearsIt() {
        String key = "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE";
        // Set before the screen is built, as the screen checks it on creation.
        PreferenceStore.getInstance(context).put(PreferenceStore.PreferenceType.BOOLEAN, key, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeInfoActivity.class.getName(), next.getComponent().getClassName());
        // Creating the upgrade info screen is enough to clear the flag.
        Robolectric.buildActivity(UpgradeInfoActivity.class, next).setup();
        assertFalse((Boolean) PreferenceStore.getInstance(context).get(PreferenceStore.PreferenceType.BOOLEAN, key));
    }

    @Test
    public void softResetDropsTheLocalPurchaseState() {
        // Credit 9 exactly covers data_1h, leaving 0.
        TestBackend.credit(MainScreenFixture.MSISDN, 9);
        MainScreenFixture.sync(context);
        MainScreenFixture.buy(context, "data_1h");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StatusPanel panel = main.findViewById(R.id.relative_layout_activity_main_status_panel);
        assertTrue(panel.durationView.isIndicatorVisible());

        // The reset arrives through EventBus; idle() lets the screen react before the checks.
        EventBus.getDefault().post(new SystemEvent(SystemEvent.SystemEventType.RESET_SOFT_SUCCESS));
        idle();

        assertTrue(activePacketIds().isEmpty());
        assertFalse(panel.durationView.isIndicatorVisible());
    }

    @Test
    public void deepLinksOpenTheNotifiedPacketAndTheTopUpWhoseResultShowsTheCredit() {
        TestBackend.credit(MainScreenFixture.MSISDN, 50);
        MainScreenFixture.sync(context);
        // The TOP_UP action makes the screen start the top-up screen for a result at creation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).setAction("TOP_UP")).setup();
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult topUp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TopUpActivity.class.getName(), topUp.intent.getComponent().getClassName());

        // a poke notification's packet, as EventReceiver sends it to the running screen
        controller.newIntent(new Intent(context, MainActivity.class)
                .putExtra("com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED", "data_1d"));
        Intent purchase = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PurchasePacketActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("data_1d", purchase.getStringExtra(MainActivity.PACKET_PURCHASE_METADATA));
        // A notification's packet carries the NOTIFICATION asset, where a tap in the list carries
        // APP.
        assertEquals("NOTIFICATION", purchase.getStringExtra(MainActivity.POKE_PURCHASE_METADATA_ASSET));

        // a voucher typed on the top-up screen while the main screen is away; its result brings the snackbar
        controller.pause().stop();
        TopUpActivity screen = Robolectric.buildActivity(TopUpActivity.class, topUp.intent).setup().get();
        View keypad = screen.findViewById(R.id.keypad_view_activity_top_up_keypad);
        // Types the voucher's digits, then 'c' for continue; each key acts on ACTION_DOWN.
        for (char digit : (TestBackend.issueVoucher(20) + "c").toCharArray()) {
            keypad.findViewWithTag(digit == 'c' ? "tag_action_continue" : "tag_num_" + digit)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        JobRunner.runPending(context);
        shadowOf(main).receiveResult(topUp.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The result comes in while stopped; the snackbar is checked after the screen returns.
        controller.restart().start().resume();
        // Advances 1.5 s so posts delayed on return run before the snackbar is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(context.getString(R.string.snackbar_top_up_msg, PriceFormatter.getInstance(context).formatCurrency(20f)),
                snackbarText(main));
    }

    @Test
    public void tappingAPokeOpensItsLinkOrBuysItsPacketAndItsEventsReachTheBackendOnce() {
        TestBackend.credit(MainScreenFixture.MSISDN, 50);
        MainScreenFixture.sync(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view_activity_main_items);
        // Down and back shows the poke row twice; it must still be reported SHOWN once.
        list.scrollBy(0, 1);
        list.scrollBy(0, -1);
        idle();

        tap(main, "poke_day_discount");
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The test backend's poke carries this link, so the first tap opens it.
        assertEquals("https://localhost/offers", link.getDataString());

        // a poke without a link buys its packet
        PacketManager.getInstance(context).findPokeById("poke_day_discount").setAction(new PokeAction());
        tap(main, "poke_day_discount");
        PurchasePacketActivity purchase = buy(main, null);
        assertEquals("APP", purchase.getIntent().getStringExtra(MainActivity.POKE_PURCHASE_METADATA_ASSET));
        assertEquals(java.util.Collections.singletonList("data_1d"), activePacketIds());

        // Lets the last second's posted work run before the events are sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        JobRunner.run(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
        // shown on every scroll but reported once; each tap reported (the notification's own events aside)
        String events = String.join("\n", TestBackend.events());
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts matches: two matches
        // give three pieces.
        assertEquals(1, events.split("\"SHOWN\",\"asset\":\"APP\"", -1).length - 1);
        // Two taps: one opened the link, one bought the packet.
        assertEquals(2, events.split("\"CLICKED\",\"asset\":\"APP\"", -1).length - 1);
        assertEquals(1, events.split("\"REDEEMED\",\"asset\":\"APP\"", -1).length - 1);
    }
}
