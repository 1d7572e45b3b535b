/*
 * Holds the display-ready values of one packet: a state code, duration text and unit, price
 * strings, counts, a type enum and a label, all fixed at construction. The package-private
 * constructor is called by PacketItemFactory.toPacketItem, which derives every string and picks
 * the state, and getKey returns the packet id.
 */
package com.veldetia.smpl.items;

import com.veldetia.smpl.interaction.PacketManager;

public final class PacketItem extends CatalogItem {

    /**
     * State codes 0 to 3; the factory tests them in the order MULTI, FREE, DISCOUNTED, REGULAR, so
     * the first matching condition wins.
     */
    public static final int STATE_REGULAR = 0;
    public static final int STATE_DISCOUNTED = 1;
    public static final int STATE_FREE = 2;
    public static final int STATE_MULTI = 3;

    public final String id;
    public final int state;
    /**
     * Ends with a trailing space so it can be joined directly to durationUnit.
     */
    public final String durationText;
    public final String durationUnit;
    public final int units;
    public final int currencyPosition;

    public final String priceText;
    public final String originalPriceText;
    public final String discountText;
    public final String totalText;

    public final PacketManager.PacketType packetType;

    /**
     * Empty unless the packet has refunds, is a trial, has rewards or has paid copies, checked in
     * that order.
     */
    final String label;

    private final String currency;
    private final String rewardsText;
    private final String refundsText;
    /**
     * Receives the icon resource id of the packet's PacketManager.PacketType.
     */
    private final int typeCode;
    private final boolean affordable;

    PacketItem(String id, int state, String durationText, String durationUnit,
                      int units, String currency, int currencyPosition,
                      String priceText, String originalPriceText, String discountText,
                      String rewardsText, String refundsText, String totalText,
                      boolean affordable, PacketManager.PacketType packetType,
                      int typeCode, String label) {
        this.id = id;
        this.state = state;
        this.durationText = durationText;
        this.durationUnit = durationUnit;
        this.units = units;
        this.currency = currency;
        this.currencyPosition = currencyPosition;
        this.priceText = priceText;
        this.originalPriceText = originalPriceText;
        this.discountText = discountText;
        this.rewardsText = rewardsText;
        this.refundsText = refundsText;
        this.totalText = totalText;
        this.affordable = affordable;
        this.packetType = packetType;
        this.typeCode = typeCode;
        this.label = label;
    }

    @Override
    public String getKey() { return id; }
}
