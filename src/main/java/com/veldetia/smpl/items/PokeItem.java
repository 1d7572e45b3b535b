/*
 * Immutable list entry for one poke: display texts, an icon, a kind code and, for packet pokes,
 * the PacketItem of the preferred packet; getKey returns the poke id.
 */
package com.veldetia.smpl.items;

public final class PokeItem extends CatalogItem {

    final int kind;

    final String title;
    final String subtitle;
    final String actionLabel;
    final String icon;
    /**
     * The factory sets this only for the four packet kinds and leaves it null otherwise.
     */
    final PacketItem packetItem;
    private final String id;

    /**
     * Kind codes start at 4, above PacketItem's state codes 0 to 3.
     */
    static final int KIND_DEFAULT = 4;
    static final int KIND_LINK = 5;
    static final int KIND_PACKET_REGULAR = 6;
    static final int KIND_PACKET_DISCOUNT = 7;
    static final int KIND_PACKET_FREE = 8;
    static final int KIND_PACKET_MULTI = 9;

    public PokeItem(final String id, final int kind, final String title, final String subtitle, final String actionLabel, final String icon, final PacketItem packetItem) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.actionLabel = actionLabel;
        this.icon = icon;
        this.packetItem = packetItem;
    }

    @Override
    public String getKey() { return id; }
}
