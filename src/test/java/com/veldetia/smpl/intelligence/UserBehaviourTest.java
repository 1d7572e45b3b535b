package com.veldetia.smpl.intelligence;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.QuickBuyEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.Packet;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserBehaviourTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(AppEvent event) {
        posted.add(event.type);
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    private void dismiss(int times) {
        for (int i = 0; i < times; i++) {
            EventBus.getDefault().post(new QuickBuyEvent(QuickBuyEvent.QuickBuyEventType.QUICK_BUY_DISMISSED));
        }
    }

    @Test
    public void dismissalsSuggestATopUpOnLowBalanceElseTurnQuickBuyOff() {
        // Obtained first so its subscriber is in place before any dismissal is posted.
        UserBehaviour.getInstance(context);
        EventBus.getDefault().register(this);
        // One one-hour data packet costing 9; with no balance set it is not affordable.
        List<Packet> packets = new Gson().fromJson("[{id:'d1',type:'data',duration:'PT1H',cost:9,fuq:1}]",
                new TypeToken<List<Packet>>() {}.getType());
        PacketManager.getInstance(context).setPackets(packets, null, null);

        // nothing affordable: every 2nd dismissal (low_balance_quick_buy_dismiss_count) suggests a top up
        dismiss(4);
        // 4 dismissals, a suggestion on every 2nd, give 2 top-up events.
        assertEquals(2, posted.size());
        assertEquals(AppEvent.AppEventType.TOP_UP_AFTER_QUICK_BUY_DISMISSAL, posted.get(0));

        // affordable: the 3rd dismissal (quick_buy_dismiss_count) turns quick buy off, once
        posted.clear();
        // Balance 10 covers the cost 9, so dismissals now count toward switching quick buy off.
        Account.getInstance(context).balance = 10f;
        dismiss(5);
        // 5 dismissals give only 1 event: after the 3rd turns quick buy off, the 4th and 5th post
        // nothing.
        assertEquals(1, posted.size());
        assertEquals(AppEvent.AppEventType.DISABLE_QUICK_BUY, posted.get(0));
        EventBus.getDefault().unregister(this);
    }
}
