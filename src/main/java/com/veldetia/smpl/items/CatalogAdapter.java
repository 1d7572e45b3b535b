/*
 * Turns the catalog into a RecyclerView list of section headers, pokes and packets, and maps
 * clicks back to item keys and actions. The constructor and refresh both call buildItems, which
 * assembles one flat array from the poke list, the owned free packets and the connectivity
 * packets, each section preceded by a header. Every position-based query indexes that array.
 * getItemViewType reports each item's state, kind or 10; onCreateViewHolder turns that number into
 * a layout plus a matching holder subclass, and onBindViewHolder picks its binding branch by the
 * holder's class. The static duration separator is filled in by the constructor, so an adapter
 * must exist before any duration is formatted.
 */
package com.veldetia.smpl.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PacketManager.PacketType;
import com.veldetia.smpl.support.DisplayUtil;
import com.veldetia.smpl.support.ParseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter represents catalog items in the list and binds interactivity to them through the data set it manages.
 */
public final class CatalogAdapter extends RecyclerView.Adapter {

    /**
     * Holder for section titles. Because it extends ClickableHolder, a click on a header also
     * reaches the listener with its position.
     */
    static final class HeaderHolder extends ClickableHolder
    {
        final TextView title;

        HeaderHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.text_view_item_header_title);
        }
    }

    /**
     * Holder for view type PokeItem.KIND_PACKET_MULTI. It combines the shared poke ids (icon,
     * title, body) with the same packet ids FreeMultipleHolder looks up, so both layouts must
     * define them.
     */
    static final class FreeMultiplePokeHolder extends ClickableHolder
    {
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView remaining;
        final TextView type;

        /**
         * Each view is looked up once here, so binding does no searching. An id missing from the
         * inflated layout leaves its field null, and the first bind that touches that field
         * throws.
         */
        FreeMultiplePokeHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) itemView.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) itemView.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_free_multiple_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_price);
            remaining = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_remaining);
            type = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_type);
        }
    }

    /**
     * Same pattern for view type PokeItem.KIND_PACKET_FREE, reusing FreeSingleHolder's packet ids;
     * it has no remaining-count view.
     */
    static final class FreeSinglePokeHolder extends ClickableHolder
    {
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView type;

        FreeSinglePokeHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) itemView.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) itemView.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_free_single_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_price);
            type = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_type);
        }
    }

    /**
     * Holder for PokeItem.KIND_PACKET_DISCOUNT. Besides the discount packet ids it finds the
     * capsule text view, which binding fills only when the discount text is non-empty.
     */
    static final class DiscountPokeHolder extends ClickableHolder
    {
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;
        final TextView originalPrice;
        final TextView capsuleText;

        DiscountPokeHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) itemView.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) itemView.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_discount_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_price);
            currencyLeft = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_currency_left);
            currencyRight = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_currency_right);
            originalPrice = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_price_original);
            capsuleText = (TextView) itemView.findViewById(R.id.text_view_new_ui_discount_percentage_capsule_text);
        }
    }

    /**
     * Holder for PokeItem.KIND_PACKET_REGULAR. It keeps both currency views so that
     * setCurrencyVisibility can show exactly one of them.
     */
    static final class DefaultPokeHolder extends ClickableHolder
    {
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;

        DefaultPokeHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) itemView.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) itemView.findViewById(R.id.text_view_template_poke_body);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_default_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_price);
            currencyLeft = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_currency_left);
            currencyRight = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_currency_right);
        }
    }

    /**
     * Holder for PokeItem.KIND_LINK: the poke header plus one action text view, filled from the
     * item's action label.
     */
    static final class PokeActionHolder extends ClickableHolder
    {
        final ImageView icon;
        final TextView title;
        final TextView body;

        final TextView actionText;

        PokeActionHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) itemView.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) itemView.findViewById(R.id.text_view_template_poke_body);

            actionText = (TextView) itemView.findViewById(R.id.text_view_item_poke_action_action_text);
        }
    }

    /**
     * Holder for PokeItem.KIND_DEFAULT, showing only icon, title and body.
     */
    static final class PokeHolder extends ClickableHolder
    {
        final ImageView icon;
        final TextView title;
        final TextView body;

        PokeHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image_view_template_poke_icon);
            title = (TextView) itemView.findViewById(R.id.text_view_template_poke_title);
            body = (TextView) itemView.findViewById(R.id.text_view_template_poke_body);
        }
    }

    /**
     * Holder for packet rows with PacketItem.STATE_MULTI. Its remaining view shows the total
     * through the text_packet_remaining format string.
     */
    static final class FreeMultipleHolder extends ClickableHolder
    {
        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView remaining;
        final TextView type;

        FreeMultipleHolder(View itemView) {
            super(itemView);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_free_multiple_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_price);
            remaining = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_remaining);
            type = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_multiple_type);
        }
    }

    /**
     * Holder for PacketItem.STATE_FREE rows, which show a type label instead of currency views.
     */
    static final class FreeSingleHolder extends ClickableHolder
    {
        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView type;

        FreeSingleHolder(View itemView) {
            super(itemView);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_free_single_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_price);
            type = (TextView) itemView.findViewById(R.id.text_view_template_packet_free_single_type);
        }
    }

    /**
     * Holder for PacketItem.STATE_DISCOUNTED rows. It adds the original price and the discount
     * capsule to the regular packet views.
     */
    static final class DiscountHolder extends ClickableHolder
    {
        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;
        final TextView originalPrice;
        final TextView capsuleText;

        DiscountHolder(View itemView) {
            super(itemView);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_discount_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_price);
            currencyLeft = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_currency_left);
            currencyRight = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_currency_right);
            originalPrice = (TextView) itemView.findViewById(R.id.text_view_template_packet_discount_price_original);
            capsuleText = (TextView) itemView.findViewById(R.id.text_view_new_ui_discount_percentage_capsule_text);
        }
    }

    /**
     * Holder for PacketItem.STATE_REGULAR rows, and also the fallback for any view type that
     * onCreateViewHolder does not recognise.
     */
    static final class DefaultHolder extends ClickableHolder
    {
        final TextView durationValue;
        final TextView durationUnit;
        final ImageView watermark;
        final TextView price;
        final TextView currencyLeft;
        final TextView currencyRight;

        DefaultHolder(View itemView) {
            super(itemView);

            durationValue = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_duration_value);
            durationUnit = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_duration_unit);
            watermark = (ImageView) itemView.findViewById(R.id.image_view_template_packet_default_watermark);
            price = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_price);
            currencyLeft = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_currency_left);
            currencyRight = (TextView) itemView.findViewById(R.id.text_view_template_packet_default_currency_right);
        }
    }

    /**
     * Base of every holder. It registers itself as the row's click listener and forwards each
     * click as an adapter position, which the listener turns into data through getItemKey or
     * getActionLabel.
     */
    static class ClickableHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Copied from the adapter's clickListener when the holder is created. Assigning a new
         * clickListener later leaves existing holders with the old one.
         */
        OnItemClickListener listener;

        ClickableHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener simply drops the click.
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, so receivers should pass the position through isValidPosition before
                // indexing.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    /**
     * Static so that the static setDurationText can use it. Each constructor call overwrites it
     * with strings from its own context, so all adapters share the most recent value; it stays
     * null until the first adapter is built.
     */
    private static String durationSeparator;

    private int itemDividerMargin;

    /**
     * Flat list backing every position query. refresh replaces it as a whole and it is never
     * changed in place, so positions stay consistent with the last notifyDataSetChanged.
     */
    private CatalogItem[] items;

    /**
     * Holds the application context set by the constructor; it is used for string lookups, icon
     * drawables and rebuilding items.
     */
    protected Context context;

    /**
     * The listener that receives all click events.
     */
    public OnItemClickListener clickListener;

    /**
     * Initializes the adapter.
     *
     * @param context the context used to initialize resources.
     */
    public CatalogAdapter(Context context) {
        // Keeping the application context instead of the caller's means the adapter holds no
        // reference to an Activity or other short-lived context.
        this.context = context.getApplicationContext();
        items = buildItems(this.context);
        itemDividerMargin = DisplayUtil.getItemDividerMargin(this.context);
        // Built as space, separator string, space, so setDurationText produces e.g. "3" +
        // separator + "7" with spacing on both sides of the separator.
        durationSeparator = this.context.getString(R.string.space_str) + this.context.getString(R.string.packet_duration_multiplier_separator) + this.context.getString(R.string.space_str);

    }

    /**
     * Re-loads the list of packets and notifies the recyclerView.
     */
    public final void refresh() {
        // The array is swapped first and the whole list invalidated, because item counts and
        // sections can change. Like any RecyclerView notification, this belongs on the main
        // thread.
        items = buildItems(context);
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return items.length;
    }

    /**
     * Returns the index of a header item in the data set.
     *
     * @param packetType the type of interaction whose corresponding header needed.
     * @return the index of the desired header or 0 if not found.
     */
    public final int indexOfInteraction(PacketType packetType) {
        for (int i = 0; i < items.length; ++i) {
            final CatalogItem item = items[i];

            // Matching is by localized header text, so a header is found only when its text equals
            // the string from packetType's header resource. If two headers share that text, the
            // first one wins.
            if (item instanceof HeaderItem && ((HeaderItem) item).text.equals(context.getString(packetType.getHeaderRes()))) {
                return i;
            }
        }

        // A miss returns 0, the same value as a match at the first row, so callers cannot tell the
        // two apart.
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Both switches in onCreateViewHolder list every packet state, every poke kind and 10 as
        // case labels. Java rejects duplicate labels, so these values are guaranteed to be
        // distinct.
        if (isValidPosition(position)) {
            final CatalogItem item = items[position];

            if (item instanceof PacketItem) {
                // Packet rows use their state and poke rows use their kind directly as the view
                // type, so each distinct value gets its own pool of recycled holders.
                return ((PacketItem) item).state;
            } else if (item instanceof PokeItem) {
                return ((PokeItem) item).kind;
            } else if (item instanceof HeaderItem) {
                // 10 identifies headers; onCreateViewHolder's two case 10 labels must change
                // together with it.
                return 10;
            }
        }

        // Out-of-range positions and any other CatalogItem subclass report 0. onCreateViewHolder's
        // default case falls back to DefaultHolder for any value it does not list.
        return 0;
    }

    /**
     * Returns the key of an item at the specified position.
     *
     * @param position the position of the item within the list.
     * @return the key of the item on the given position.
     */
    public final String getItemKey(int position) {
        if (isValidPosition(position)) {
            return items[position].getKey();
        }

        // Same fallback string that CatalogItem.getKey returns, so callers cannot tell an invalid
        // position from an item without its own key.
        return "com.veldetia.smpl.data.Item.UNSET";
    }

    /**
     * The required action key for the selected item.
     *
     * @param position the position of the item within the list.
     * @return the redeem key if the packet has a positive total, the purchase key otherwise,
     * and empty string if there is no packet associated with the item.
     */
    public final String getActionLabel(int position) {

        // A poke without a packet leaves this null, which yields the empty string.
        PacketItem item = null;

        if (isPacket(position)) {
            item = (PacketItem) items[position];
        } else if (isPoke(position)) {
            item = ((PokeItem) items[position]).packetItem;
        }

        // The total is parsed with -1 as fallback: "3" gives 3 and the redeem key, while "0" or a
        // result of -1 gives the purchase key.
        return item != null
                ? ParseUtil.parseIntOrDefault(item.totalText, -1) > 0
                ? "com.veldetia.smpl.data.Item.ACTION_REDEEM"
                : "com.veldetia.smpl.data.Item.ACTION_PURCHASE"
                : "";
    }

    /**
     * Determines whether a packet is located at the given position.
     *
     * @param position the position of the item within the list.
     * @return true if there is a packet at that position, false otherwise.
     */
    public final boolean isPacket(int position) {
        return isValidPosition(position) && items[position] instanceof PacketItem;
    }

    /**
     * Determines whether a poke is located at the given position.
     *
     * @param position the position of the item within the list.
     * @return true if there is a poke at that position, false otherwise.
     */
    public final boolean isPoke(int position) {
        // Pokes and packets are separate item types, so a poke carrying a packet still answers
        // false to isPacket.
        return isValidPosition(position) && items[position] instanceof PokeItem;
    }

    // View types: 0 default packet, 1 discount, 2 free single, 3 free multiple, 4 poke, 5 poke with action,
    // 6-9 poke with default/discount/free single/free multiple packet, 10 header.
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int entityType) {
        // Starts at the default packet layout, so any view type not matched below, including
        // PacketItem.STATE_REGULAR, inflates it.
        @LayoutRes int layout = R.layout.item_packet_default;

        switch (entityType) {
            case PacketItem.STATE_DISCOUNTED:
                layout = R.layout.item_packet_discount;
                break;

            case PacketItem.STATE_FREE:
                layout = R.layout.item_packet_free_single;
                break;

            case PacketItem.STATE_MULTI:
                layout = R.layout.item_packet_free_multiple;
                break;

            case PokeItem.KIND_DEFAULT:
                layout = R.layout.item_poke_default;
                break;

            case PokeItem.KIND_LINK:
                layout = R.layout.item_poke_action;
                break;

            case PokeItem.KIND_PACKET_REGULAR:
                layout = R.layout.item_poke_packet_default;
                break;

            case PokeItem.KIND_PACKET_DISCOUNT:
                layout = R.layout.item_poke_packet_discount;
                break;

            case PokeItem.KIND_PACKET_FREE:
                layout = R.layout.item_poke_packet_free_single;
                break;

            case PokeItem.KIND_PACKET_MULTI:
                layout = R.layout.item_poke_packet_free_multiple;
                break;

            case 10:
                layout = R.layout.item_header;
                break;

            case PacketItem.STATE_REGULAR:
                // This is actually not needed, it is listed just to have it explicitly.
                break;
        }

        // Inflating with the parent but attachToRoot false applies the parent's layout params
        // without adding the view; RecyclerView attaches it itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        final ClickableHolder holder;

        // This switch must mirror the one above. Each holder looks up ids that exist only in its
        // own layout, so pairing a holder with another layout leaves its fields null.
        switch (entityType) {
            case PacketItem.STATE_FREE:
                holder = new FreeSingleHolder(view);
                break;

            case PacketItem.STATE_MULTI:
                holder = new FreeMultipleHolder(view);
                break;

            case PacketItem.STATE_DISCOUNTED:
                holder = new DiscountHolder(view);
                break;

            case PacketItem.STATE_REGULAR:
                holder = new DefaultHolder(view);
                break;

            case PokeItem.KIND_DEFAULT:
                holder = new PokeHolder(view);
                break;

            case PokeItem.KIND_LINK:
                holder = new PokeActionHolder(view);
                break;

            case PokeItem.KIND_PACKET_REGULAR:
                holder = new DefaultPokeHolder(view);
                break;

            case PokeItem.KIND_PACKET_DISCOUNT:
                holder = new DiscountPokeHolder(view);
                break;

            case PokeItem.KIND_PACKET_FREE:
                holder = new FreeSinglePokeHolder(view);
                break;

            case PokeItem.KIND_PACKET_MULTI:
                holder = new FreeMultiplePokeHolder(view);
                break;

            case 10:
                holder = new HeaderHolder(view);
                break;

            default:
                holder = new DefaultHolder(view);
        }

        // The listener is captured here, once per holder; see ClickableHolder.listener.
        holder.listener = clickListener;

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than by view type. The item at this position must
        // therefore be of the type that the holder's branch casts to, which holds as long as
        // getItemViewType and onCreateViewHolder agree.
        final ClickableHolder clickable = (ClickableHolder)holder;

        final CatalogItem item = items[position];

        // Packet branches set duration, unit and price on every bind, because a recycled holder
        // still shows the previous row's values.
        if (clickable instanceof DefaultHolder) {
            PacketItem packetItem = (PacketItem) item;
            DefaultHolder h = (DefaultHolder) clickable;

            // setDurationText may prefix the unit multiplier; see the example at that method.
            setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
            h.durationUnit.setText(packetItem.durationUnit);

            h.price.setText(packetItem.priceText);
            setCurrencyVisibility(h.currencyLeft, h.currencyRight, packetItem.currencyPosition);

        } else if (clickable instanceof DiscountHolder) {
            PacketItem packetItem = (PacketItem) item;
            DiscountHolder h = (DiscountHolder) clickable;

            setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
            h.durationUnit.setText(packetItem.durationUnit);

            h.price.setText(packetItem.priceText);
            setCurrencyVisibility(h.currencyLeft, h.currencyRight, packetItem.currencyPosition);

            h.originalPrice.setText(packetItem.originalPriceText);
            // An empty discount text leaves the capsule's previous content untouched.
            setTextIfNotEmpty(h.capsuleText, packetItem.discountText);

        } else if (clickable instanceof FreeSingleHolder) {
            PacketItem packetItem = (PacketItem) item;
            FreeSingleHolder h = (FreeSingleHolder) clickable;

            setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
            h.durationUnit.setText(packetItem.durationUnit);

            h.price.setText(packetItem.priceText);
            h.type.setText(packetItem.label);

        } else if (clickable instanceof FreeMultipleHolder) {
            PacketItem packetItem = (PacketItem) item;
            FreeMultipleHolder h = (FreeMultipleHolder) clickable;

            setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
            h.durationUnit.setText(packetItem.durationUnit);

            h.price.setText(packetItem.priceText);
            // The total text is passed as the argument to the text_packet_remaining format string.
            h.remaining.setText(context.getString(R.string.text_packet_remaining, packetItem.totalText));
            h.type.setText(packetItem.label);

        } else if (clickable instanceof PokeHolder) {
            PokeItem pokeItem = (PokeItem) item;
            PokeHolder h = (PokeHolder) clickable;

            // getIconDrawable maps the poke's icon key to a drawable and uses the info icon for
            // unknown keys.
            h.icon.setImageDrawable(getIconDrawable(pokeItem.icon));
            h.title.setText(pokeItem.title);
            h.body.setText(pokeItem.subtitle);

        } else if (clickable instanceof PokeActionHolder) {
            PokeItem pokeItem = (PokeItem) item;
            PokeActionHolder h = (PokeActionHolder) clickable;

            h.icon.setImageDrawable(getIconDrawable(pokeItem.icon));
            h.title.setText(pokeItem.title);
            h.body.setText(pokeItem.subtitle);
            h.actionText.setText(pokeItem.actionLabel);

        } else if (clickable instanceof DefaultPokeHolder) {
            PokeItem pokeItem = (PokeItem) item;
            DefaultPokeHolder h = (DefaultPokeHolder) clickable;

            h.icon.setImageDrawable(getIconDrawable(pokeItem.icon));
            h.title.setText(pokeItem.title);
            h.body.setText(pokeItem.subtitle);

            final PacketItem packetItem = pokeItem.packetItem;

            // A poke may carry no packet. In that case only the poke part is bound, and the packet
            // views keep whatever they showed before.
            if (packetItem != null) {
                setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
                h.durationUnit.setText(packetItem.durationUnit);

                h.price.setText(packetItem.priceText);
                setCurrencyVisibility(h.currencyLeft, h.currencyRight, packetItem.currencyPosition);
            }

        } else if (clickable instanceof DiscountPokeHolder) {
            PokeItem pokeItem = (PokeItem) item;
            DiscountPokeHolder h = (DiscountPokeHolder) clickable;

            h.icon.setImageDrawable(getIconDrawable(pokeItem.icon));
            h.title.setText(pokeItem.title);
            h.body.setText(pokeItem.subtitle);

            final PacketItem packetItem = pokeItem.packetItem;

            if (packetItem != null) {
                setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
                h.durationUnit.setText(packetItem.durationUnit);

                h.price.setText(packetItem.priceText);
                setCurrencyVisibility(h.currencyLeft, h.currencyRight, packetItem.currencyPosition);

                h.originalPrice.setText(packetItem.originalPriceText);
                setTextIfNotEmpty(h.capsuleText, packetItem.discountText);
            }

        } else if (clickable instanceof FreeSinglePokeHolder) {
            PokeItem pokeItem = (PokeItem) item;
            FreeSinglePokeHolder h = (FreeSinglePokeHolder) clickable;

            h.icon.setImageDrawable(getIconDrawable(pokeItem.icon));
            h.title.setText(pokeItem.title);
            h.body.setText(pokeItem.subtitle);

            final PacketItem packetItem = pokeItem.packetItem;

            if (packetItem != null) {
                setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
                h.durationUnit.setText(packetItem.durationUnit);

                h.price.setText(packetItem.priceText);
                h.type.setText(packetItem.label);
            }

        } else if (clickable instanceof FreeMultiplePokeHolder) {
            PokeItem pokeItem = (PokeItem) item;
            FreeMultiplePokeHolder h = (FreeMultiplePokeHolder) clickable;

            h.icon.setImageDrawable(getIconDrawable(pokeItem.icon));
            h.title.setText(pokeItem.title);
            h.body.setText(pokeItem.subtitle);

            final PacketItem packetItem = pokeItem.packetItem;

            if (packetItem != null) {
                setDurationText(h.durationValue, packetItem.durationText, packetItem.units, packetItem.totalText);
                h.durationUnit.setText(packetItem.durationUnit);

                h.price.setText(packetItem.priceText);
                h.remaining.setText(context.getString(R.string.text_packet_remaining, packetItem.totalText));
                h.type.setText(packetItem.label);
            }

        } else if (clickable instanceof HeaderHolder) {
            HeaderItem headerItem = (HeaderItem) item;
            HeaderHolder h = (HeaderHolder) clickable;
            // HeaderHolder holds only the title view, so that is all there is to bind.
            h.title.setText(headerItem.text);
        }
    }

    /**
     * Determines whether the position lies within the data set.
     *
     * @param position the position of the item within the list.
     * @return true if the position is valid, false otherwise.
     */
    public final boolean isValidPosition(int position) {
        // Every index into items goes through this check except onBindViewHolder, which relies on
        // RecyclerView passing positions below getItemCount.
        return position >= 0 && position < items.length;
    }

    private Drawable getIconDrawable(String icon)
    {
        // Switching on a String calls icon.hashCode, so a null icon key throws
        // NullPointerException. Unknown keys fall through to the info icon, the same one "info"
        // gets.
        switch (icon) {
            case "warn":
                return context.getResources().getDrawable(R.drawable.ic_poke_warning);
            case "topUp":
                return context.getResources().getDrawable(R.drawable.ic_poke_topup);
            case "discount":
                return context.getResources().getDrawable(R.drawable.ic_poke_sale);
            case "info":
                return context.getResources().getDrawable(R.drawable.ic_poke_info);
            default:
                return context.getResources().getDrawable(R.drawable.ic_poke_info);

        }
    }

    /**
     * Convenience setter for durations.
     *
     * @param durationText TextView of the duration.
     * @param durationValue the value of the duration.
     */
    private static void setDurationText(TextView durationText, String durationValue, int multiplier, String total) {
        // The multiplier is shown only when there is more than one unit and the total parses to
        // exactly 0. Units 3, total "0" and duration "7" give "3" + durationSeparator + "7"; total
        // "2" or units 1 give just "7".
        durationText.setText(multiplier > 1 && ParseUtil.parseIntOrDefault(total, -1) == 0 ? multiplier + durationSeparator + durationValue : durationValue);
    }

    /**
     * Convenience setter for currency watermarks.
     *
     * @param currencyLeft  TextView of the currency character on the left.
     * @param currencyRight TextView of the currency character on the right.
     * @param position      1 shows the currency on the left, any other value shows it on the right.
     */
    private static void setCurrencyVisibility(TextView currencyLeft,
                                               TextView currencyRight,
                                               int position) {
        // Position 1 means left; every other value, including 0 and negatives, puts the currency
        // on the right.
        final boolean isLeft = position == 1;

        // Both views are set on each call, because a recycled holder may still have the opposite
        // side visible from its previous row.
        currencyLeft.setVisibility(isLeft ? View.VISIBLE : View.GONE);
        currencyRight.setVisibility(isLeft ? View.GONE : View.VISIBLE);
    }

    /**
     * Convenience setter that only sets non-empty values.
     */
    private static void setTextIfNotEmpty(TextView textView, String text) {
        // The text must be non-null, since isEmpty is called on it directly.
        if (!text.isEmpty()) {
            textView.setText(text);
        }
    }

    /**
     * Builds the list items.
     *
     * @param context used to retrieve localized strings.
     * @return the items.
     */
    private static CatalogItem[] buildItems(Context context)
    {
        // Sections are appended in a fixed order: pokes, then owned free packets, then
        // connectivity packets. indexOfInteraction searches this same array for headers.
        final ArrayList<CatalogItem> items = new ArrayList<>();

        final List<PokeItem> pokes = PacketItemFactory.pokeItems(context);
        // An empty poke list adds neither header nor items, so with no pokes the next section
        // starts at index 0.
        if (!pokes.isEmpty()) {
            items.add(new HeaderItem(context.getString(R.string.text_header_pokes)));
            items.addAll(pokes);
        }

        // Whether the free section appears depends on PacketManager's pending packets, while its
        // rows come from PacketItemFactory.ownedPacketItems; the two sources are read separately.
        final boolean hasPending = PacketManager.getInstance(context).pendingPackets.size() > 0;
        if (hasPending) {
            items.add(new HeaderItem(context.getString(R.string.text_header_packets_free)));
            items.addAll(PacketItemFactory.ownedPacketItems(context));
        }

        // The connectivity header is added even when its packet list is empty, so the result
        // always holds at least one item. With no pokes and no pending packets, that header sits
        // at index 0, followed by its packets.
        final PacketType packetType = PacketType.CONNECTIVITY;
        items.add(new HeaderItem(context.getString(packetType.getHeaderRes())));
        items.addAll(PacketItemFactory.packetItemsByType(context, PacketType.CONNECTIVITY));

        // Passing a zero-length array lets toArray allocate one of the exact size.
        return items.toArray(new CatalogItem[0]);
    }

    /**
     * A callback to be invoked when an item in this adapter has been clicked.
     *
     * @see CatalogAdapter#getItemKey(int)
     */
    public interface OnItemClickListener {

        /**
         * Indicates that an item in the adapter has been clicked.
         *
         * @param position the index of the item's view that was clicked
         */
        void onItemClick(int position);
    }
}
