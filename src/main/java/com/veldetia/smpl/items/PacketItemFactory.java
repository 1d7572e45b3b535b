/*
 * Turns packet and poke data held by the PacketManager singleton into list items, formatting text
 * through the given Context. toPacketItem classifies one Packet into a state, formats its
 * duration, prices and counts, and picks a label. Each list builder reads a packet or poke list
 * from PacketManager, filters it, and calls toPacketItem for each packet it keeps. pokeItems keeps
 * client-targeted, active, consumable pokes and wraps each in a PokeItem whose kind follows its
 * preferred packet's state or its link action.
 */
package com.veldetia.smpl.items;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.support.FloatUtil;
import com.veldetia.smpl.support.IsoDateUtils;
import com.veldetia.smpl.support.ParseUtil;
import com.veldetia.smpl.support.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for building UI items from PacketManager state.
 */
public final class PacketItemFactory {

    /**
     * Does not check the hidden flag; every caller here filters hidden packets before calling.
     */
    public static PacketItem toPacketItem(Context ctx, Packet p) {
        String key = p.getId();
        // With n = rewards + refunds + paid: n > 1 gives MULTI; n == 1, a trial or a cost near
        // zero gives FREE; otherwise a non-negative cost below the original gives DISCOUNTED.
        // Example: counts all 0, cost 80, original 100 gives DISCOUNTED, but with rewards 1 the
        // same prices give FREE.
        int stateVal = (p.getRewards() + p.getRefunds() + p.getPaid()) > 1 ? PacketItem.STATE_MULTI :
                (p.getRewards() + p.getRefunds() + p.getPaid()) == 1 || p.isTrial() || FloatUtil.isNearZero(p.getCost()) ? PacketItem.STATE_FREE :
                        (p.getCost() >= 0 && p.getCost() < p.getOriginalCost()) ? PacketItem.STATE_DISCOUNTED :
                                PacketItem.STATE_REGULAR;

        // formatPeriod is called twice, once for the value and once for the unit.
        String durationText = IsoDateUtils.formatPeriod(ctx, p.getDuration()).value + " ";
        String durationUnit = IsoDateUtils.formatPeriod(ctx, p.getDuration()).unit;
        int units = p.getUnits();
        String currency = ctx.getString(R.string.currency);
        // Formatted only to find where the currency symbol sits, not shown itself.
        String currencySample = PriceFormatter.getInstance(ctx).formatCurrency(p.getCost());
        // 1 when the formatted price starts with the currency symbol, 2 otherwise
        int currencyPos = currencySample.startsWith(ctx.getString(R.string.currency)) ? 1 : 2;

        // FREE and MULTI show the free text; other states show the cost as a plain number without
        // the currency symbol.
        String priceText = (stateVal == PacketItem.STATE_FREE || stateVal == PacketItem.STATE_MULTI)
                ? ctx.getString(R.string.packet_price_free)
                : PriceFormatter.getInstance(ctx).formatNumber(p.getCost());

        // Computed with the currency symbol for every state, even when no discount applies.
        String originalPriceText = PriceFormatter.getInstance(ctx).formatCurrency(p.getOriginalCost());
        // Empty for every state except DISCOUNTED.
        String discountText = stateVal == PacketItem.STATE_DISCOUNTED ? ctx.getString(R.string.text_packet_discount_percentage,
                PriceFormatter.calculateDiscount(p.getCost(), p.getOriginalCost())) : "";

        String rewardsText = ParseUtil.intToStringOrDefault(p.getRewards(), "0");
        String refundsText = ParseUtil.intToStringOrDefault(p.getRefunds(), "0");
        // Uses the same sum that chose the state, so MULTI always has a total above 1.
        String totalText = ParseUtil.intToStringOrDefault(p.getRewards() + p.getRefunds() + p.getPaid(), "0");

        boolean affordable = p.getAffordable();
        PacketManager.PacketType packetTypeEnum = PacketManager.PacketType.fromTypeName(p.getType());
        int iconRes = packetTypeEnum.getIconRes();

        // Priority is refunds, trial, rewards, paid; for example refunds 1 and rewards 2 give the
        // refund label.
        String label = "";
        if (p.getRefunds() > 0) label = ctx.getString(R.string.free_packet_type_refund);
        else if (p.isTrial()) label = ctx.getString(R.string.free_packet_type_welcome);
        else if (p.getRewards() > 0) label = ctx.getString(R.string.free_packet_type_reward);
        else if (p.getPaid() > 0) label = ctx.getString(R.string.free_packet_type_multi_purchased);

        return new PacketItem(key, stateVal, durationText, durationUnit, units, currency, currencyPos,
                priceText, originalPriceText, discountText, rewardsText, refundsText, totalText,
                affordable, packetTypeEnum, iconRes, label);
    }


    static List<PokeItem> pokeItems(Context ctx) {
        PacketManager pm = PacketManager.getInstance(ctx);
        List<Poke> pokes = new ArrayList<>();
        // Keeps a poke only if it targets the client, is a poke type or references an available
        // packet, is active, and PokeTracker allows it; PokeTracker is consulted last because the
        // conditions short-circuit.
        for (Poke candidate : pm.pokes) {
            if (candidate.getTargets().contains("client")
                    && (PacketManager.isPokeType(candidate) || pm.anyPacketAvailable(candidate.getPacketids()))
                    && pm.isPokeActive(candidate)
                    && PokeTracker.getInstance(pm.appContext).canConsume(candidate.getId())) {
                pokes.add(candidate);
            }
        }

        List<PokeItem> items = new ArrayList<>();
        for (Poke p : pokes) {
            String id = p.getId();
            String title = p.getLocalizedLang().getTitle();
            String subtitle = p.getLocalizedLang().getSubtitle();
            String actionText = ctx.getString(R.string.text_poke_action);
            String icon = p.getIcon();

            String type = p.getType();
            int kind = PokeItem.KIND_DEFAULT;
            PacketItem packetItem = null;

            // Only packet pokes with packet ids look up their preferred packet; if it is missing
            // or hidden, the item stays KIND_DEFAULT with a null packetItem.
            if ("packets".equalsIgnoreCase(type) && !p.getPacketids().isEmpty()) {
                Packet pk = PacketManager.getInstance(ctx).findPacketById(p.getPreferredPacketId());
                if (pk != null && !pk.getHidden()) {
                    packetItem = toPacketItem(ctx, pk);
                    // Maps each packet state to the matching packet kind, falling back to
                    // KIND_PACKET_REGULAR.
                    kind = packetItem.state == PacketItem.STATE_REGULAR ? PokeItem.KIND_PACKET_REGULAR :
                            packetItem.state == PacketItem.STATE_DISCOUNTED ? PokeItem.KIND_PACKET_DISCOUNT :
                                      packetItem.state == PacketItem.STATE_FREE ? PokeItem.KIND_PACKET_FREE :
                                      packetItem.state == PacketItem.STATE_MULTI ? PokeItem.KIND_PACKET_MULTI : PokeItem.KIND_PACKET_REGULAR;
                }
            } else if ("poke".equalsIgnoreCase(type) && !p.getAction().isEmpty() && "openlink".equals(p.getAction().getType())) {
                // Poke-type entries whose action opens a link become link items; any other type
                // keeps KIND_DEFAULT.
                kind = PokeItem.KIND_LINK;
            }

            items.add(new PokeItem(id, kind, title, subtitle, actionText, icon, packetItem));
        }
        return items;

    }

    /**
     * Keeps visible, non-hidden packets of the given type that are not usable, the opposite of
     * ownedPacketItems.
     */
    static List<PacketItem> packetItemsByType(Context ctx, PacketManager.PacketType type) {
        PacketManager pm = PacketManager.getInstance(ctx);
        List<Packet> source = pm.getVisiblePackets(type);

        List<PacketItem> items = new ArrayList<>();
        for (Packet p : source) {
            if(!p.getHidden() && !PacketManager.getInstance(ctx).isUsable(p)) {items.add(toPacketItem(ctx, p));}
        }
        return items;
    }

    /**
     * Keeps available, non-hidden packets that are usable.
     */
    static List<PacketItem> ownedPacketItems(Context ctx) {
        PacketManager pm = PacketManager.getInstance(ctx);
        List<Packet> source = pm.getAvailablePackets();

        List<PacketItem> items = new ArrayList<>();
        for (Packet p : source) {
            if(!p.getHidden() && PacketManager.getInstance(ctx).isUsable(p)) {items.add(toPacketItem(ctx, p));}
        }
        return items;
    }

}
