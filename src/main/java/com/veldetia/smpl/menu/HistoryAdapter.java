/*
 * Turns a flat list of history packets into a RecyclerView list in which a date header comes
 * before a packet whenever that packet's formatted date differs from the packet before it.
 * buildItems produces the mixed HistoryItem list, both at construction and in replaceItems.
 * getItemViewType picks a layout ID from the item's exact class, onCreateViewHolder inflates the
 * matching holder from that ID, and onBindViewHolder fills it according to the holder type.
 * Headers show a relative day label for today and yesterday and a formatted date otherwise. Packet
 * rows show the length, date-time text and price stored on the item.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.support.DateFormatHelper;

import java.util.ArrayList;

import org.joda.time.LocalDate;

final class HistoryAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Headers and packets interleaved in display order; adapter positions index directly into this
     * list.
     */
    private final ArrayList<HistoryItem> items;

    /**
     * Application context taken from the constructor argument; it is used for the DateFormatHelper
     * calls and for building header items.
     */
    private Context context;

    public HistoryAdapter(Context context, ArrayList<HistoryPacketItem> packets) {
        this.context = context.getApplicationContext();
        this.items = buildItems(packets);
    }

    /**
     * The old size is captured before clear(), because the removal notice needs the old count.
     * Removal is reported before insertion, so the RecyclerView sees the count go from the old
     * size to zero and then to the new size.
     */
    public final void replaceItems(ArrayList<HistoryPacketItem> packets) {
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
        ArrayList<HistoryItem> newItems = buildItems(packets);
        items.addAll(0, newItems);
        notifyItemRangeInserted(0, newItems.size());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The view type is a layout resource ID returned by getItemViewType; any value other than
        // the header layout produces a packet row.
        if (viewType == R.layout.history_packet_header) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_packet_header, parent, false);
            viewHolder = new HistoryHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_packet_item, parent, false);
            viewHolder = new HistoryPacketViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatching on the holder class matches the type chosen in getItemViewType, so the cast
        // of items.get(position) agrees with the holder created for that position.
        if (viewHolder instanceof HistoryHeaderViewHolder) {
            HistoryHeaderItem item = (HistoryHeaderItem)items.get(position);
            TextView view = ((HistoryHeaderViewHolder)viewHolder).dateView;
            DateFormatHelper.getInstance(context);
            String text;
            long timestamp = item.timestamp;
            // LocalDate drops the time of day in the default time zone, so any timestamp from
            // midnight onward counts as today. The comparison runs at bind time, so a header
            // rebound after midnight can change its label.
            LocalDate date = new LocalDate(timestamp);
            LocalDate today = new LocalDate();
            LocalDate yesterday = today.minusDays(1);
            // Today and yesterday get an abbreviated relative label at day resolution; any other
            // date, including a future one, uses DateFormatHelper.formatDate.
            if (date.equals(today) || date.equals(yesterday)) {
                text = DateUtils
                        .getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE)
                        .toString();
            } else {
                text = DateFormatHelper.formatDate(timestamp);
            }
            view.setText(text);
        } else {
            HistoryPacketItem item = (HistoryPacketItem)items.get(position);
            HistoryPacketViewHolder packetHolder = (HistoryPacketViewHolder)viewHolder;
            // Packet rows show the strings stored on the item; dateText is the date-time text
            // formatted when the item was constructed.
            packetHolder.lengthView.setText(item.length);
            packetHolder.dateView.setText(item.dateText);
            packetHolder.priceView.setText(item.price);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // The exact class comparison is needed because HistoryPacketItem extends
        // HistoryHeaderItem, so an instanceof test for headers would also match packets.
        return items.get(position).getClass().equals(HistoryPacketItem.class) ? R.layout.history_packet_item : R.layout.history_packet_header;
    }

    /**
     * Only neighbouring packets are compared, by their formatted date strings, so a day that
     * reappears after another day gets a second header. An empty list yields no items, and a null
     * list throws NullPointerException on size(). Example: packets at Mon 10:00, Mon 15:00 and Tue
     * 09:00 give header(Mon), P1, P2, header(Tue), P3.
     */
    private ArrayList<HistoryItem> buildItems(ArrayList<HistoryPacketItem> packets) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            HistoryPacketItem item = packets.get(i);
            // The first packet always opens a group, so any non-empty result begins with a header.
            if (i == 0) {
                items.add(new HistoryHeaderItem(context, item.timestamp));
                items.add(item);
            } else {
                HistoryPacketItem prevItem = packets.get(i - 1);
                DateFormatHelper.getInstance(context);
                String prevDate = DateFormatHelper.formatDate(prevItem.timestamp);
                DateFormatHelper.getInstance(context);
                String thisDate = DateFormatHelper.formatDate(item.timestamp);
                // The header carries the timestamp of the first packet of its day, which
                // onBindViewHolder later formats.
                if (!prevDate.equals(thisDate)) {
                    items.add(new HistoryHeaderItem(context, item.timestamp));
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Holds the three text views of a packet row so that binding does not search the layout again.
     */
    public static final class HistoryPacketViewHolder extends RecyclerView.ViewHolder {

        public final TextView lengthView;

        public final HistoryTextView dateView;

        public final TextView priceView;

        public HistoryPacketViewHolder(View itemView) {
            super(itemView);
            this.lengthView = (TextView)itemView.findViewById(R.id.text_view_history_packet_item_length);
            this.dateView = (HistoryTextView)itemView.findViewById(R.id.text_view_history_packet_item_date);
            this.priceView = (TextView)itemView.findViewById(R.id.text_view_history_packet_item_price);
        }

    }

    /**
     * Holds the single date view of a header row.
     */
    public static final class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView dateView;

        public HistoryHeaderViewHolder(View itemView) {
            super(itemView);
            this.dateView = (TextView)itemView.findViewById(R.id.text_view_history_packet_header_date);
        }

    }

}
