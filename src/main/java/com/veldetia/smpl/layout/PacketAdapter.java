/*
 * Shows connectivity packets from PacketManager as a RecyclerView list with selectable rows,
 * choosing one of four item layouts per row. Packets with more than one unit and hidden packets
 * are dropped. The rest are turned into display-ready PacketItem strings, once in the constructor
 * and again on refresh. Selection is kept in selectedPosition (-1 for none) plus selectedHolder,
 * so a click can switch off the old frame directly instead of rebinding it. getItemViewType reads
 * the formatted strings, so it depends on how buildItems writes counts and prices.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.support.IsoDateUtils;
import com.veldetia.smpl.support.ParseUtil;
import com.veldetia.smpl.support.PriceFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PacketAdapter extends RecyclerView.Adapter {
    private static final int LAYOUT_ID_DEFAULT = R.layout.packet_item;
    private static final int LAYOUT_ID_DISCOUNT = R.layout.packet_item_discount;
    /**
     * Type 0, the fallback from getItemViewType, selects the plain packet layout.
     */
    private static final int TYPE_DISCOUNT = 1;
    private static final int LAYOUT_ID_DISCOUNT_MULTIPLE = R.layout.packet_item_discount_multiple;
    private static final int TYPE_DISCOUNT_MULTIPLE = 2;
    private static final int LAYOUT_ID_WELCOME = R.layout.packet_item_welcome;
    private static final int TYPE_WELCOME = 3;
    protected Context context;
    /**
     * Holder whose frame is drawn as selected. It is updated on click and whenever the selected
     * position is bound, and unhighlightSelected uses it to turn off the old frame without a
     * rebind.
     */
    BaseViewHolder selectedHolder;
    protected PacketItem[] items;
    /**
     * Optional outer listener, called after the adapter has updated its own selection; when it is
     * null, clicks only change the selection.
     */
    OnItemClickListener listener;
    /**
     * Index into items of the selected row, or -1 when nothing is selected.
     */
    int selectedPosition;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        int viewLayout;
        switch (itemType) {
            case TYPE_DISCOUNT:
                viewLayout = LAYOUT_ID_DISCOUNT;
                break;
            case TYPE_DISCOUNT_MULTIPLE:
                viewLayout = LAYOUT_ID_DISCOUNT_MULTIPLE;
                break;
            case TYPE_WELCOME:
                viewLayout = LAYOUT_ID_WELCOME;
                break;
            default:
                viewLayout = LAYOUT_ID_DEFAULT;
                break;
        }

        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewLayout, viewGroup, false);
        final BaseViewHolder holder;
        switch (itemType) {
            case TYPE_DISCOUNT:
                holder = new DiscountViewHolder(view);
                break;
            case TYPE_DISCOUNT_MULTIPLE:
                holder = new DiscountMultipleViewHolder(view);
                break;
            case TYPE_WELCOME:
                holder = new WelcomeViewHolder(view);
                break;
            default:
                holder = new PacketViewHolder(view);
                break;
        }

        // Each holder gets its own listener that captures that holder, so a click can record which
        // holder now shows the selection.
        holder.clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicking the selected row deselects it. Clicking another row first clears the
                // old frame, then selects the new row. The clicked view's selected state is set
                // directly rather than through notifyItemChanged.
                if (position == selectedPosition) {
                    clearSelection();
                    view.setSelected(false);
                } else {
                    unhighlightSelected();
                    selectedPosition = position;
                    selectedHolder = holder;
                    view.setSelected(true);
                }
                // The outer listener is called after the selection change, so getSelectedId called
                // inside it already reflects this click.
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            }
        };
        return holder;
    }

    public PacketAdapter(Context context) {
        this.selectedPosition = -1;
        this.selectedHolder = null;
        // The application context is stored and used for PacketManager, resource strings and price
        // formatting.
        this.context = context.getApplicationContext();
        this.items = buildItems(this.context, loadPackets());
    }

    public void refresh() {
        // The id must be read before items is replaced, because getSelectedId indexes the old
        // array. Selection follows the packet id rather than the index: if that packet is still
        // listed, it stays selected at its new position.
        String selectedId = getSelectedId();
        this.items = buildItems(this.context, loadPackets());
        this.selectedPosition = positionOfId(selectedId);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Each branch fills only the views that its layout has, matching the holder type created
        // for this position's view type.
        BaseViewHolder holder = (BaseViewHolder) viewHolder;
        PacketItem item = this.items[position];
        if (holder instanceof PacketViewHolder) {
            PacketViewHolder packetHolder = (PacketViewHolder) holder;
            packetHolder.duration.setText(item.duration);
            packetHolder.price.setText(item.price);
            packetHolder.setFrameSelected(position == selectedPosition);
        } else if (holder instanceof DiscountViewHolder) {
            DiscountViewHolder discountHolder = (DiscountViewHolder) holder;
            discountHolder.duration.setText(item.duration);
            discountHolder.offerPrice.setText(item.price);
            // Only the discount layout tags its offer price with the packet id.
            discountHolder.offerPrice.setTag(item.id);
            discountHolder.originalPrice.setText(item.originalPrice);
            discountHolder.setFrameSelected(position == selectedPosition);
        } else if (holder instanceof DiscountMultipleViewHolder) {
            DiscountMultipleViewHolder multipleHolder = (DiscountMultipleViewHolder) holder;
            multipleHolder.duration.setText(item.duration);
            multipleHolder.offerPrice.setText(item.price);
            multipleHolder.originalPrice.setText(item.originalPrice);
            multipleHolder.counter.setText(item.total);
            multipleHolder.setFrameSelected(position == selectedPosition);
        } else if (holder instanceof WelcomeViewHolder) {
            WelcomeViewHolder welcomeHolder = (WelcomeViewHolder) holder;
            welcomeHolder.duration.setText(item.duration);
            welcomeHolder.price.setText(item.price);
            welcomeHolder.setFrameSelected(position == selectedPosition);
        }
        // Rebinding the selected position records its holder, so a later click can un-highlight
        // it.
        if (position == this.selectedPosition) {
            selectedHolder = holder;
        }
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions fall through to type 0.
        if (position >= 0 && position < this.items.length) {
            PacketItem item = this.items[position];
            // total holds formatCount(rewards + refunds). Any text other than "0" or "1", such as
            // a combined count of 2 or more, selects the layout for multiple discounts. This check
            // runs before the single-discount check.
            boolean hasTotal = !"0".equals(item.total) && !"1".equals(item.total);
            if (hasTotal) {
                return TYPE_DISCOUNT_MULTIPLE;
            }
            // Exactly one reward or one refund marks a single discount. With neither, the row
            // still counts as discounted when its price differs from the original price and
            // contains the currency text, i.e. a reduced paid price.
            boolean hasDiscount = "1".equals(item.rewards) || "1".equals(item.refunds);
            if (!hasDiscount && "0".equals(item.rewards) && "0".equals(item.refunds)) {
                hasDiscount = !item.price.equals(item.originalPrice) && item.price.contains(this.context.getString(R.string.currency));
            }
            if (hasDiscount) {
                return TYPE_DISCOUNT;
            }
            // No rewards or refunds, and a price that differs from the original but lacks the
            // currency text. A zero-cost packet matches this when the free string has no currency
            // text, because its price is that string while originalPrice is a formatted amount.
            boolean isWelcome = "0".equals(item.rewards) && "0".equals(item.refunds) && !item.price.equals(item.originalPrice) && !item.price.contains(this.context.getString(R.string.currency));
            if (isWelcome) {
                return TYPE_WELCOME;
            }
        }
        // Everything else uses the plain layout, including rows whose price equals their original
        // price.
        return 0;
    }

    public boolean hasSelection() {
        return this.selectedPosition != -1;
    }

    public boolean isEmpty() {
        return this.items == null || this.items.length == 0;
    }

    /**
     * Stops at the first affordable item; returns false for an empty list.
     */
    public boolean hasAffordable() {
        boolean hasAffordable = false;
        for (PacketItem item : this.items) {
            if (item.affordable) {
                hasAffordable = true;
                break;
            }
        }
        return hasAffordable;
    }

    /**
     * Returns the first matching index, or -1. With duplicate ids the earlier index wins.
     */
    public int positionOfId(String packetId) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].id.equals(packetId)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < this.items.length;
    }

    public void selectItem(int position) {
        // Out-of-range positions, including -1, leave nothing selected. A valid position is
        // rebound so that onBindViewHolder draws its frame and records its holder.
        this.selectedPosition = position >= 0 && position < this.items.length ? position : -1;
        if (selectedPosition != -1) {
            notifyItemChanged(position);
        }
    }

    public String getSelectedId() {
        // Returns "" when nothing is selected.
        return this.selectedPosition == -1 ? "" : this.items[selectedPosition].id;
    }

    public void clearSelection() {
        // Un-highlighting must run before selectedHolder is set to null, since it works through
        // that holder.
        unhighlightSelected();
        selectedPosition = -1;
        selectedHolder = null;
    }

    /**
     * Each holder type declares its own setFrameSelected and BaseViewHolder has none, hence the
     * type checks.
     */
    void unhighlightSelected() {
        if (selectedHolder != null) {
            if (selectedHolder instanceof PacketViewHolder) {
                ((PacketViewHolder) selectedHolder).setFrameSelected(false);
            } else if (selectedHolder instanceof DiscountViewHolder) {
                ((DiscountViewHolder) selectedHolder).setFrameSelected(false);
            } else if (selectedHolder instanceof DiscountMultipleViewHolder) {
                ((DiscountMultipleViewHolder) selectedHolder).setFrameSelected(false);
            } else if (selectedHolder instanceof WelcomeViewHolder) {
                ((WelcomeViewHolder) selectedHolder).setFrameSelected(false);
            }
        }
    }

    private List<Packet> loadPackets() {
        List<Packet> packets = PacketManager.getInstance(this.context).getVisiblePackets(PacketManager.PacketType.CONNECTIVITY);
        Iterator<Packet> iterator = packets.iterator();
        while (iterator.hasNext()) {
            Packet packet = iterator.next();
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // loop is running.
            if (packet.getUnits() > 1) {
                iterator.remove();
            }
        }
        return packets;
    }

    private static PacketItem[] buildItems(Context context, List<Packet> packets) {
        List<PacketItem> items = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            Packet packet = packets.get(i);
            // Hidden packets are skipped, so item positions need not match indexes in the packet
            // list.
            if (!packet.getHidden()) {
                IsoDateUtils.PeriodDisplay periodDisplay = IsoDateUtils.formatPeriod(context, packet.getDuration());
                String duration = periodDisplay.value + " " + periodDisplay.shortUnit;
                // A missing poke is replaced by an empty one, so PacketItem never receives null.
                Poke poke = packet.getPoke() != null ? packet.getPoke() : new Poke();
                int rewards = packet.getRewards();
                int refunds = packet.getRefunds();
                String rewardsStr = formatCount(rewards);
                String refundsStr = formatCount(refunds);
                // The sum is capped as well: 80 rewards and 50 refunds are formatted as 99.
                String totalStr = formatCount(rewards + refunds);
                float cost = packet.getCost();
                float originalCost = packet.getOriginalCost();
                String[] priceText = new String[2];
                // A cost is shown only for paid packets with no rewards or refunds. Any reward or
                // refund, or a cost of zero or less, shows the free text, with the original cost
                // formatted as currency.
                if (rewards + refunds <= 0 && cost > 0.0F) {
                    // Costs below the integer_only_minimum_cost resource use formatCurrency, and
                    // larger ones use formatInteger. If that minimum were 10, a cost of 4.5 would
                    // use formatCurrency and 25 would use formatInteger.
                    if (cost < context.getResources().getInteger(R.integer.integer_only_minimum_cost)) {
                        priceText[0] = PriceFormatter.getInstance(context).formatCurrency(cost);
                        priceText[1] = PriceFormatter.getInstance(context).formatCurrency(originalCost);
                    } else {
                        priceText[0] = PriceFormatter.getInstance(context).formatInteger(cost);
                        priceText[1] = PriceFormatter.getInstance(context).formatInteger(originalCost);
                    }
                } else {
                    priceText[0] = context.getString(R.string.packet_price_free);
                    priceText[1] = PriceFormatter.getInstance(context).formatCurrency(originalCost);
                }
                String price = priceText[0];
                String originalPrice = priceText[1];
                items.add(new PacketItem(duration, price, packet.getId(), packet.getAffordable(), poke, originalPrice, rewardsStr, refundsStr, totalStr));
            }
        }
        // An empty packet list yields an empty array, not null.
        return items.toArray(new PacketItem[0]);
    }

    // Counts above 99 are shown as 99.
    private static String formatCount(int count) {
        // Negative counts are not capped and reach ParseUtil unchanged.
        return ParseUtil.intToStringOrDefault(count > 99 ? 99 : count, "0");
    }

    /**
     * Forwards a click on the item view to clickListener, which onCreateViewHolder sets.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener clickListener;

        public BaseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (this.clickListener != null) {
                // The position is read at click time, so it matches the row the holder is bound to
                // at that moment.
                this.clickListener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * Plain layout: duration and price only.
     */
    public static final class PacketViewHolder extends BaseViewHolder {
        private final RelativeLayout frame;
        public final TextView duration;
        public final TextView price;

        public PacketViewHolder(View itemView) {
            super(itemView);
            this.frame = (RelativeLayout) itemView.findViewById(R.id.relative_layout_packet_item_frame);
            this.duration = (TextView) itemView.findViewById(R.id.text_view_packet_item_duration);
            this.price = (TextView) itemView.findViewById(R.id.text_view_packet_item_price);
        }

        public void setFrameSelected(boolean selected) {
            this.frame.setSelected(selected);
        }
    }

    /**
     * Discount layout shows the original price beside the offer price.
     */
    public static final class DiscountViewHolder extends BaseViewHolder {
        private final RelativeLayout frame;
        public final TextView duration;
        public final TextView offerPrice;
        public final TextView originalPrice;

        public DiscountViewHolder(View itemView) {
            super(itemView);
            this.frame = (RelativeLayout) itemView.findViewById(R.id.relative_layout_packet_item_discount_frame);
            this.duration = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_duration);
            this.offerPrice = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_price_offer);
            this.originalPrice = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_price_original);
        }

        public void setFrameSelected(boolean selected) {
            this.frame.setSelected(selected);
        }
    }

    /**
     * Adds a counter that onBindViewHolder fills with the capped combined reward and refund count.
     */
    public static final class DiscountMultipleViewHolder extends BaseViewHolder {
        private final RelativeLayout frame;
        private final ImageView counterCircle;
        public final TextView duration;
        public final TextView offerPrice;
        public final TextView originalPrice;
        public final TextView counter;

        public DiscountMultipleViewHolder(View itemView) {
            super(itemView);
            this.frame = (RelativeLayout) itemView.findViewById(R.id.relative_layout_packet_item_discount_multiple_frame);
            this.duration = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_multiple_duration);
            this.offerPrice = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_multiple_price_offer);
            this.originalPrice = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_multiple_price_original);
            this.counter = (TextView) itemView.findViewById(R.id.text_view_packet_item_discount_multiple_counter);
            this.counterCircle = (ImageView) itemView.findViewById(R.id.image_view_packet_item_discount_multiple_counter_circle);
        }

        public void setFrameSelected(boolean selected) {
            this.frame.setSelected(selected);
        }
    }

    /**
     * Shows duration and price like the plain layout, but uses its own view ids.
     */
    public static final class WelcomeViewHolder extends BaseViewHolder {
        private final RelativeLayout frame;
        public final TextView duration;
        public final TextView price;

        public WelcomeViewHolder(final View itemView) {
            super(itemView);
            this.frame = (RelativeLayout) itemView.findViewById(R.id.relative_layout_packet_item_welcome_frame);
            this.duration = (TextView) itemView.findViewById(R.id.text_view_packet_item_welcome_duration);
            this.price = (TextView) itemView.findViewById(R.id.text_view_packet_item_welcome_price);
        }

        public void setFrameSelected(boolean selected) {
            this.frame.setSelected(selected);
        }
    }

    /**
     * Receives the clicked item view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
