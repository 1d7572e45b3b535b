package com.veldetia.smpl.items;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.google.gson.Gson;
import com.veldetia.smpl.pojo.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacketItemFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private PacketItem item(String json) {
        return PacketItemFactory.toPacketItem(context, new Gson().fromJson(json, Packet.class));
    }

    @Test
    public void durationAndDiscount() {
        PacketItem discounted = item("{id:'d',type:'data',duration:'P1D',cost:29,originalcost:39,units:1}");
        assertEquals(PacketItem.STATE_DISCOUNTED, discounted.state);
        // The duration number keeps a trailing space; the unit is a separate field.
        assertEquals("1 ", discounted.durationText);
        assertEquals("day", discounted.durationUnit);
        // 29 of 39 saves 25.6 %, rounded
        assertEquals(context.getString(R.string.text_packet_discount_percentage, 26), discounted.discountText);

        PacketItem regular = item("{id:'r',type:'data',duration:'PT12H',cost:9,originalcost:9,units:1}");
        assertEquals(PacketItem.STATE_REGULAR, regular.state);
        assertEquals("12 ", regular.durationText);
        assertEquals("hours", regular.durationUnit);
        // With no discount, the text is empty.
        assertEquals("", regular.discountText);
    }

    @Test
    public void freeTrialAndHeldUnits() {
        PacketItem trial = item("{id:'t',type:'data',duration:'PT1H',cost:0,originalcost:0,units:1,"
                + "availability:[{name:'Trial',value:true}]}");
        assertEquals(PacketItem.STATE_FREE, trial.state);
        assertEquals(context.getString(R.string.packet_price_free), trial.priceText);
        // A Trial availability marks the packet as free, with the welcome label, even though it
        // costs 0 anyway.
        assertEquals(context.getString(R.string.free_packet_type_welcome), trial.label);

        PacketItem rewards = item("{id:'w',type:'data',duration:'P7D',cost:149,originalcost:149,units:1,rewards:2}");
        // Held reward units, here 2, make the item multi-unit, and their count is shown as the
        // total.
        assertEquals(PacketItem.STATE_MULTI, rewards.state);
        assertEquals("2", rewards.totalText);
        assertEquals(context.getString(R.string.free_packet_type_reward), rewards.label);

        PacketItem refund = item("{id:'f',type:'data',duration:'P7D',cost:149,originalcost:149,units:1,refunds:1}");
        // A held refund unit makes an item free even though it costs 149.
        assertEquals(PacketItem.STATE_FREE, refund.state);
        assertEquals(context.getString(R.string.free_packet_type_refund), refund.label);
    }
}
