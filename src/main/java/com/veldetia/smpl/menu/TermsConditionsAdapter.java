/*
 * Shows terms and conditions as a RecyclerView of title-and-body rows taken from a fixed array.
 * Each body is converted from HTML to spanned text and its links are made clickable. The last row
 * gets an extra bottom margin equal to the title's top margin, which is read from the first
 * inflated row.
 */
package com.veldetia.smpl.menu;

import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.support.HtmlUtil;

public final class TermsConditionsAdapter  extends RecyclerView.Adapter {

    private final TermsItem[] terms;

    /**
     * Bottom margin for the last row. It stays zero until onCreateViewHolder reads it, and
     * RecyclerView always creates a holder before binding one.
     */
    private int lastItemMargin;

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TermsConditionsViewHolder termsViewHolder = (TermsConditionsViewHolder) viewHolder;

        // Holders are recycled, so every bind resets the margin. With three terms, position 2 gets
        // lastItemMargin and positions 0 and 1 get 0, which clears any margin left over from an
        // earlier last-row bind.
        int lastItemMargin = (position == terms.length - 1) ? this.lastItemMargin : 0;
        TextView bodyView = termsViewHolder.bodyView;
        RelativeLayout.LayoutParams bodyLayoutParams = (RelativeLayout.LayoutParams) bodyView.getLayoutParams();
        bodyLayoutParams.bottomMargin = lastItemMargin;
        bodyView.setLayoutParams(bodyLayoutParams);

        TermsItem item = terms[position];
        termsViewHolder.titleView.setText(item.title);
        termsViewHolder.bodyView.setText(HtmlUtil.toSpanned(item.body));
        // LinkMovementMethod makes the links in the spanned body respond to taps.
        termsViewHolder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.terms_conditions_item, parent, false);
        TermsConditionsViewHolder viewHolder = new TermsConditionsViewHolder(view);
        // Zero also means "not read yet", so if the title's top margin is itself zero, the lookup
        // repeats for each new holder.
        if (lastItemMargin == 0) {
            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
            lastItemMargin = titleLayoutParams.topMargin;
        }
        return viewHolder;
    }

    public TermsConditionsAdapter(TermsItem[] terms) {
        this.terms = terms;
        this.lastItemMargin = 0;
    }

    @Override public final int getItemCount() {
        // An empty array gives zero rows and no binds.
        return terms.length;
    }

    public static final class TermsConditionsViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;

        public final TextView bodyView;

        public TermsConditionsViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_view_terms_conditions_item_title);
            bodyView = (TextView) itemView.findViewById(R.id.text_view_terms_conditions_item_body);
        }

    }

}
