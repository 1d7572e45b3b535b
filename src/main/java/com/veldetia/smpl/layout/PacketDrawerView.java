package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

/**
 * The drawer of the purchase overlay: the connectivity packets in a horizontal list, the controller's result
 * message and the button that buys the selected packet or dismisses the result.
 */
public class PacketDrawerView extends LinearLayout implements PacketDrawerController.StateListener {

    public interface OnStateListener {
        void onPurchaseRequested();

        void onDrawerPurchase();

        void onCloseRequested();
    }

    private PacketDrawerController controller;
    private OnStateListener stateListener;
    private PacketAdapter adapter;
    private TextView messageView;
    private Button actionButton;

    public PacketDrawerView(Context context) {
        super(context);
    }

    public PacketDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(PacketDrawerController controller) {
        this.controller = controller;
        controller.addStateListener(this);
    }

    public void setOnStateListener(OnStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setOutsideOnClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void initialize() {
        setOrientation(VERTICAL);
        adapter = new PacketAdapter(getContext());
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new PaddedLinearLayoutManager(getContext(), false));
        recyclerView.setAdapter(adapter);
        addView(recyclerView);
        messageView = new TextView(getContext());
        addView(messageView);
        actionButton = new Button(getContext());
        actionButton.setText(R.string.text_packet_drawer_button_buy);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean purchase = controller.isPurchasable() && adapter.hasSelection();
                controller.handleAction(adapter.hasSelection(), adapter.getSelectedId());
                if (purchase && stateListener != null) {
                    stateListener.onPurchaseRequested();
                    stateListener.onDrawerPurchase();
                }
            }
        });
        addView(actionButton);
    }

    public void onShow() {
        adapter.refresh();
    }

    public void onHide() {
        controller.removeStateListener(this);
    }

    @Override
    public void onBalanceChanged() {
        adapter.refresh();
    }

    @Override
    public void onPacketsChanged() {
        adapter.refresh();
    }

    @Override
    public void onStateChanged(PacketDrawerController.PurchaseState newState) {
        if (messageView == null) {
            return;
        }
        messageView.setText(controller.isUnsuccessful() ? controller.message : "");
        actionButton.setEnabled(!controller.isConfirming());
        actionButton.setText(controller.isPurchasable() ? R.string.text_packet_drawer_button_buy : android.R.string.ok);
        if (controller.isDismissed() && stateListener != null) {
            stateListener.onCloseRequested();
        }
    }
}
