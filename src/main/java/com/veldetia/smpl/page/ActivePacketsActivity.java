/*
 * Shows the active packets in a list, reloading the adapter's data every time the screen resumes
 * and switching between the list views and an empty-state message. The views are held in Lazy
 * wrappers and are first read only after setContentView in onCreate. The adapter is created once
 * in onCreate and refilled in each onResume.
 */
package com.veldetia.smpl.page;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldetia.smpl.support.ViewBindings;

import bd.com.robi.comptelfwd.smpl.R;

import kotlin.Lazy;

public final class ActivePacketsActivity extends AppCompatActivity {
    private final Lazy<TextView>     mMsg         = ViewBindings.findViewOf(this, R.id.text_view_activity_active_packets_msg);
    private final Lazy<View>         mDivider     = ViewBindings.findViewOf(this, R.id.view_activity_active_packets_divider);
    private final Lazy<RecyclerView> mRecycleView = ViewBindings.findViewOf(this, R.id.recycler_view_activity_active_packets_items);
    private final Lazy<TextView>     mNoItemsMsg  = ViewBindings.findViewOf(this, R.id.text_view_activity_active_packets_no_items_msg);

    private ActivePacketAdapter mAdapter;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_packets);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists from API 21 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_active_packets_toolbar);
        toolbar.setTitle(getString(R.string.action_active_packets));
        setSupportActionBar(toolbar);

        // Tells RecyclerView that adapter content changes do not alter its own size, which lets it
        // skip a relayout of itself.
        mRecycleView.getValue().setHasFixedSize(true);
        mRecycleView.getValue().setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new ActivePacketAdapter(this);
        mRecycleView.getValue().setAdapter(mAdapter);
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // Reloading here rather than in onCreate picks up changes made while another screen was in
        // front; notifyDataSetChanged then rebinds every row.
        mAdapter.packets = mAdapter.loadPackets();
        mAdapter.notifyDataSetChanged();

        int itemCount = mAdapter.getItemCount();
        // With zero packets, the message, divider and list become INVISIBLE and the no-items text
        // VISIBLE. INVISIBLE, unlike GONE, keeps each view's layout space.
        int visibilityForItems = itemCount > 0 ? View.VISIBLE : View.INVISIBLE;
        int visibilityForEmptyMsg = itemCount > 0 ? View.INVISIBLE : View.VISIBLE;

        mMsg.getValue().setVisibility(visibilityForItems);
        mDivider.getValue().setVisibility(visibilityForItems);
        mRecycleView.getValue().setVisibility(visibilityForItems);
        mNoItemsMsg.getValue().setVisibility(visibilityForEmptyMsg);
    }
}
