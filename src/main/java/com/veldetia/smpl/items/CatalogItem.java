package com.veldetia.smpl.items;

/**
 * The class is an abstract base class for any item that may appear in the list.
 * The list may contain different kinds of items:
 *
 * <ul>
 * <li>{@link PacketItem} - Represents a packet</li>
 * <li>{@link HeaderItem} - Represents a section title</li>
 * <li>{@link PokeItem} - Represents a text only item that can be interactive</li>
 * </ul>
 *
 * @see PacketItem
 * @see PokeItem
 * @see HeaderItem
 * @see CatalogAdapter
 */
public abstract class CatalogItem {

    /**
     * Returns a key to identify the item.
     *
     * @return the key representing the object.
     */
    public String getKey() {
        // Default key for items with no identity of their own. CatalogAdapter.getItemKey returns
        // the same string for invalid positions.
        return "com.veldetia.smpl.data.Item.UNSET";
    }
}
