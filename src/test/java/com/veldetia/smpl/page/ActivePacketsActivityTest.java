package com.veldetia.smpl.page;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class ActivePacketsActivityTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void listsTheActivePacketsOrSaysThereAreNone() {
        Context context = MainScreenFixture.registered();
        ActivityController<ActivePacketsActivity> controller = Robolectric.buildActivity(ActivePacketsActivity.class).setup();
        ActivePacketsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_activity_active_packets_items);
        // Before anything is bought, the list is empty and the no-items text is shown.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_activity_active_packets_no_items_msg).getVisibility());

        MainScreenFixture.buy(context, "trial_1h");
        // The list is only seen to update after pause and resume, so the screen reloads when it
        // resumes.
        controller.pause().resume();

        assertEquals(1, list.getAdapter().getItemCount());
        // The row is created and bound by hand to read its text without waiting for a layout pass.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("1 Hour Free Trial", ((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The no-items text is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_view_activity_active_packets_no_items_msg).getVisibility());
    }
}
