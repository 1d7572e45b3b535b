package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.support.PriceFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import smplstub.TestBackend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class HistoryActivityTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void listsAPurchaseUnderItsDayWithItsPriceAndShowsTheBalance() {
        // A registered account is needed because the history and balance come from authenticated
        // jobs.
        Context context = MainScreenFixture.registered();
        // Credit 100, then data_1h at 9 and trial_1h free, leaves 100 - 9 = 91 for the balance
        // line.
        TestBackend.credit(MainScreenFixture.MSISDN, 100);
        // Synced first so the packets exist locally before they are bought.
        MainScreenFixture.sync(context);
        MainScreenFixture.buy(context, "data_1h");
        MainScreenFixture.buy(context, "trial_1h");

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Runs the jobs the screen queued on start; without this the list stays empty and the
        // no-data message shows.
        JobRunner.runPending(context);

        RecyclerView list = activity.findViewById(R.id.recycler_view_activity_history_packets);
        // one day header, then the newest purchase first
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_activity_history_no_data_msg).getVisibility());
        assertEquals("Today", text(list, 0, R.id.text_view_history_packet_header_date));
        assertEquals("1 hour Welcome gift", text(list, 1, R.id.text_view_history_packet_item_length));
        assertEquals("Free", text(list, 1, R.id.text_view_history_packet_item_price));
        assertEquals("1 hour Bought", text(list, 2, R.id.text_view_history_packet_item_length));
        PriceFormatter prices = PriceFormatter.getInstance(context);
        // Compared through the same formatter, so the test holds under any currency format.
        assertEquals(prices.formatCurrency(9f), text(list, 2, R.id.text_view_history_packet_item_price));

        assertEquals("Balance: " + prices.formatCurrency(91f),
                ((TextView) activity.findViewById(R.id.text_view_activity_history_balance_title)).getText().toString());
        assertEquals("Updated just now",
                ((TextView) activity.findViewById(R.id.text_view_activity_history_body)).getText().toString());
    }

    /**
     * Builds and binds a fresh holder for the position, so rows can be read without layout and
     * regardless of what is on screen.
     */
    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }
}
