/*
 * Shows the account balance and how long ago it was updated, and keeps itself hidden for postpaid
 * accounts. initialize inflates panel_balance into this view, binds the three text views, fills
 * them once and hides the panel for postpaid accounts. The setVisibility override then ignores
 * outside visibility changes for those accounts, so the panel stays GONE. Callers run
 * updateContent to refresh the text from the Account singleton.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.support.DateFormatHelper;
import com.veldetia.smpl.support.PriceFormatter;

public class BalancePanel extends LinearLayout {

    private Context context;

    private TextView titleView;

    private TextView valueView;

    private TextView updateTimeView;

    public BalancePanel(Context context) {
        super(context);
        initialize(context);
    }

    public BalancePanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context);
    }

    public BalancePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @Override
    public void setVisibility(int visibility) {
        // Postpaid accounts were hidden through super in initialize, and this guard keeps them
        // hidden.
        if (!Account.getInstance(context).isFwdPostpaid()) {
            super.setVisibility(visibility);
        }
    }

    /**
     * Does nothing for postpaid accounts, and it relies on the views bound in initialize, which
     * are bound only outside edit mode.
     */
    public final void updateContent() {
        if (!Account.getInstance(context).isFwdPostpaid()) {
            final String title = context.getString(R.string.text_panel_balance_title);
            final String value = PriceFormatter.getInstance(context).formatCurrency(Account.getInstance(context).balance);
            // The leading comma joins the update time onto the balance value shown beside it.
            final String updateTime = ", " + getUpdateTime();
            titleView.setText(title);
            valueView.setText(value);
            updateTimeView.setText(updateTime);
        }
    }

    /**
     * Picks one of three message formats by age: 2 days old gives a numeric date without year, 5
     * minutes old gives a time of day, and 30 seconds old gives the recent-update text. A
     * timestamp in the future has a negative elapsed time and also falls into the recent branch.
     * The result is lower-cased.
     */
    private String getUpdateTime() {
        final String updateTime;
        final long balanceUpdateTime = Account.getInstance(context).balanceUpdateTime;
        final long now = System.currentTimeMillis();
        final long elapsedTime = now - balanceUpdateTime;
        if (elapsedTime >= DateUtils.DAY_IN_MILLIS) {
            final int formatFlags = DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_NO_YEAR;
            final String formattedTime = DateUtils.formatDateTime(DateFormatHelper.getInstance(context).context, balanceUpdateTime, formatFlags);

            updateTime = context.getString(R.string.text_history_balance_msg_body, formattedTime);

        } else if (elapsedTime >= DateUtils.MINUTE_IN_MILLIS) {
            final String time = DateFormatHelper.getInstance(context).formatTime(balanceUpdateTime);

            updateTime = context.getString(R.string.text_history_balance_msg_body_time_of_day, time);

        } else {
            updateTime = context.getString(R.string.text_history_balance_msg_body_recent_update);
        }

        return updateTime.toLowerCase();
    }

    private void initialize(Context context) {
        this.context = context.getApplicationContext();

        // Inflating with this as the root attaches the layout's children directly to the panel.
        final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_balance, this);

        // In the layout editor's preview the account data is not available, so binding and filling
        // are skipped.
        if (!isInEditMode()) {
            titleView = (TextView) findViewById(R.id.text_view_panel_balance_title);
            valueView = (TextView) findViewById(R.id.text_view_panel_balance_value);
            updateTimeView = (TextView) findViewById(R.id.text_view_panel_balance_update_time);
            updateContent();
            if (Account.getInstance(this.context).isFwdPostpaid()) {
                // Goes through super because the overridden setVisibility would drop this call.
                super.setVisibility(GONE);
            }
        }
    }

}
