package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class TermsConditionsActivityTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void listsTheVersionThenTheMandatoryAndOptionalSections() {
        // Registered and synced so the packets are there for the optional section.
        MainScreenFixture.registered();
        TermsConditionsActivity activity = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_activity_terms_conditions_sections);

        // 5 rows = the version row + three mandatory sections + one optional section.
        assertEquals(1 + 3 + 1, list.getAdapter().getItemCount());
        assertEquals("Software version", row(list, 0).titleView.getText().toString());
        assertEquals("2.0.600 (98440eb05-d)", row(list, 0).bodyView.getText().toString());
        assertEquals("The service", row(list, 1).titleView.getText().toString());
        assertEquals("Your data", row(list, 3).titleView.getText().toString());
        // the optional section placeholder becomes the usage summary of the packets on offer
        TermsConditionsAdapter.TermsConditionsViewHolder optional = row(list, 4);
        assertEquals("Your packets", optional.titleView.getText().toString());
        // The body is passed as the message, so a failure shows what was actually rendered.
        assertTrue(optional.bodyView.getText().toString(), optional.bodyView.getText().toString().startsWith("1 hour: 1000 MB"));
    }

    /**
     * Binds a fresh holder at the position, so rows past the screen height can also be read.
     */
    private static TermsConditionsAdapter.TermsConditionsViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return (TermsConditionsAdapter.TermsConditionsViewHolder) holder;
    }
}
