/*
 * Holds a timestamp and its date-time text, formatted once at construction through
 * DateFormatHelper; packet items reuse both through inheritance.
 */
package com.veldetia.smpl.menu;

import android.content.Context;

import com.veldetia.smpl.support.DateFormatHelper;

class HistoryHeaderItem extends HistoryItem {

    final String dateText;

    final long timestamp;

    public HistoryHeaderItem(Context context, long timestamp) {
        super();
        this.timestamp = timestamp;
        DateFormatHelper.getInstance(context);
        this.dateText = DateFormatHelper.formatDateTime(timestamp);
    }

}
