/*
 * Packet history entry: adds display-ready length and price strings to the inherited timestamp and
 * date-time text.
 */
package com.veldetia.smpl.menu;

import android.content.Context;

class HistoryPacketItem extends HistoryHeaderItem {

    final String length;

    final String price;

    public HistoryPacketItem(Context context, String length, long timestamp, String price) {
        super(context, timestamp);
        this.length = length;
        this.price = price;
    }

}
