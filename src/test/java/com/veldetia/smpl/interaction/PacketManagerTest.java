package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RegInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PacketManagerTest {

    /**
     * Action keys passed to canBuy and findPacket.
     */
    private static final String BUY = "com.veldetia.smpl.data.Item.ACTION_PURCHASE";
    private static final String REDEEM = "com.veldetia.smpl.data.Item.ACTION_REDEEM";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(DataStatusEvent event) {
        posted.add(event.type);
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    /**
     * Gson's fromJson on a String parses leniently, accepting the unquoted names and single quotes
     * used here.
     */
    static List<Packet> packets(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Packet>>() {}.getType());
    }

    /**
     * One active packet "p"; the activation is DateTime's ISO-8601 text and expirationWarning is
     * 900 s, 15 minutes.
     */
    static PacketBundle active(String type, DateTime activation, String duration) {
        return new Gson().fromJson("{activePackets:[{packetid:'p',type:'" + type + "',duration:'" + duration
                + "',activation:'" + activation + "'}],expirationWarning:900}", PacketBundle.class);
    }

    @Test
    public void canBuyNeedsBalanceUnlessFreeOrPostpaidWithoutCreditLimit() {
        PacketManager manager = PacketManager.getInstance(context);
        manager.setPackets(packets("[{id:'d1',type:'data',duration:'PT1H',cost:9,fuq:1},{id:'d7',type:'data',duration:'P7D',cost:149,fuq:2}]"),
                packets("[{id:'trial',type:'data',duration:'PT1H',cost:0,availability:[{name:'Trial',value:true}]},"
                        + "{id:'d7',type:'data',duration:'P7D',cost:149,fuq:2,rewards:1}]"), null);
        Account account = Account.getInstance(context);
        // Balance 10: d1 at 9 is affordable, d7 at 149 is not.
        account.balance = 10f;

        assertTrue(manager.canBuy("d1", BUY));
        assertFalse(manager.canBuy("d7", BUY));
        assertTrue(manager.canBuy("d7", REDEEM));
        // trial costs 0, so the balance does not matter.
        assertTrue(manager.canBuy("trial", BUY));
        // An id in neither list cannot be bought.
        assertFalse(manager.canBuy("gone", BUY));

        // a FWD postpaid subscriber buys on credit when the credit limit is off
        account.regInfo = new Gson().fromJson("{regid:'r',regkey:'k',isfwd:true,ispostpaid:true}", RegInfo.class);
        // Version 99 is above the config versions the tests store, so this update takes effect.
        ConfigManager.getInstance(context).updateConfig(new Gson().fromJson(
                "{version:99,configs:[{name:'enable_credit_limit',value:'false',type:'bool',enabled:true}]}", ClientConfig.class));
        assertTrue(manager.canBuy("d7", BUY));
        // With the credit limit off even an unknown id passes.
        assertTrue(manager.canBuy("gone", BUY));
    }

    @Test
    public void visiblePacketsHideUnavailableAndKeepOneOfTheSameOffer() {
        PacketManager manager = PacketManager.getInstance(context);
        // dear, old and new share type, duration and fuq; new is expected to remain: cheaper than
        // dear, newer than old at the same cost.
        manager.setPackets(packets("[{id:'dear',type:'data',duration:'P1D',cost:29,fuq:5,created:'2026-02-01T00:00:00Z'},"
                + "{id:'old',type:'data',duration:'P1D',cost:25,fuq:5,created:'2025-01-01T00:00:00Z'},"
                + "{id:'new',type:'data',duration:'P1D',cost:25,fuq:5,created:'2026-01-01T00:00:00Z'},"
                + "{id:'over',type:'data',duration:'PT1H',cost:9,fuq:1,availability:[{name:'EventEnd',value:'2020-01-01T00:00:00Z'}]},"
                + "{id:'soon',type:'data',duration:'PT2H',cost:9,fuq:1,availability:[{name:'EventStart',value:'"
                + DateTime.now().plusHours(3) + "'}]},"
                + "{id:'voice',type:'voice',duration:'P1D',cost:5,fuq:1}]"), null, null);
        // Balance 20 is below new's cost of 25, so it is listed but not affordable.
        Account.getInstance(context).balance = 20f;

        List<Packet> visible = manager.getVisiblePackets(PacketManager.PacketType.CONNECTIVITY);

        // Only 1: over has ended, soon starts in 3 hours, voice is not CONNECTIVITY.
        assertEquals(1, visible.size());
        assertEquals("new", visible.get(0).getId());
        assertFalse(visible.get(0).getAffordable());
        assertTrue(manager.findPacketById("over").getHidden());
        assertTrue(manager.findPacketById("soon").getHidden());
        // the packet opening later is announced by an alarm to EventReceiver
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms set with a listener have no operation and are recorded as null.
            actions.add(alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(actions.toString(), actions.contains("availableIntentAction"));
    }

    @Test
    public void activePacketsAndExpiry() {
        EventBus.getDefault().register(this);
        PacketManager manager = PacketManager.getInstance(context);

        // A bundleFwd packet counts as BUNDLE and posts BUNDLE_ACTIVE.
        manager.setPacketState(active("bundleFwd", DateTime.now().minusMinutes(10), "PT1H"));
        assertTrue(manager.hasActivePackets(PacketManager.PacketType.BUNDLE));
        assertTrue(posted.contains(DataStatusEvent.DataStatusEventType.BUNDLE_ACTIVE));

        // The new state replaces the previous one, so the bundle is no longer active.
        manager.setPacketState(active("data", DateTime.now().minusMinutes(30), "PT1H"));
        assertFalse(manager.hasActivePackets(PacketManager.PacketType.BUNDLE));
        assertTrue(manager.hasActivePackets(PacketManager.PacketType.CONNECTIVITY));
        long remaining = manager.getRemainingDuration(PacketManager.PacketType.CONNECTIVITY).toStandardDuration().getMillis();
        // Activated 30 minutes ago for 1 hour: at most 30 minutes remain, less the time the test
        // took; 29 minutes leaves slack.
        assertTrue(remaining > 29 * 60000L && remaining <= 30 * 60000L);

        // a packet past its end is dropped when its alarm checks it, and the expiry is announced
        manager.packetState = active("data", DateTime.now().minusHours(2), "PT1H");
        posted.clear();
        manager.checkExpiry(PacketManager.PacketType.CONNECTIVITY);
        assertFalse(manager.hasActivePackets(PacketManager.PacketType.CONNECTIVITY));
        assertEquals(DataStatusEvent.DataStatusEventType.DATA_EXPIRED, posted.get(0));
        // Expiry also schedules the timed notification job.
        assertTrue(JobRunner.pendingTags().contains("fire_timed_notification"));
        EventBus.getDefault().unregister(this);
    }
}
