/*
 * Holds the display strings and flags for one packet row, built by PacketAdapter.buildItems. price
 * and originalPrice are already formatted. rewards, refunds and total are count texts capped at
 * 99, which getItemViewType compares with "0" and "1".
 */
package com.veldetia.smpl.layout;

import com.veldetia.smpl.pojo.Poke;

public final class PacketItem {
    final boolean affordable;
    final String duration;
    final String id;
    final String price;
    private final Poke poke;
    final String originalPrice;
    final String rewards;
    final String refunds;
    final String total;

    public PacketItem(String duration, String price, String id, boolean affordable, Poke poke, String originalPrice, String rewards, String refunds, String total) {
        this.duration = duration;
        this.price = price;
        this.id = id;
        this.affordable = affordable;
        this.poke = poke;
        this.originalPrice = originalPrice;
        this.rewards = rewards;
        this.refunds = refunds;
        this.total = total;
    }
}
