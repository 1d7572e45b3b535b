/*
 * Runs the purchase flow of a connectivity-packet drawer as a state machine over PurchaseState,
 * driven by EventBus events and by calls from the UI. The constructor registers with the default
 * EventBus and picks the start state: extend if a connectivity packet is active, otherwise
 * purchase. handleAction asks PacketManager to buy a packet, a PacketMetaHolder message then moves
 * the state to confirming, and BUY_SUCCESS or BUY_FAILED moves it to a result that dismissResult
 * clears. State changes are pushed to registered StateListeners; balance and packet-list updates
 * are forwarded to them separately.
 */
package com.veldetia.smpl.layout;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.IsoDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class PacketDrawerController {
    private final PacketManager packetManager;
    /**
     * Called in registration order. Duplicates are allowed, and each copy is called.
     */
    protected List<StateListener> stateListeners;
    protected PurchaseState state;
    /**
     * Set to -1 at construction and on every move to confirming or to a result.
     */
    int selectedIndex;
    /**
     * Cost of the packet last passed to purchase, set in showPacket.
     */
    float cost;
    /**
     * Result text of the last purchase: the ErrorCodeRegistry message after a failure, or a fixed
     * key after success.
     */
    public String message;
    private Context context;
    private String durationText;
    /**
     * Remaining time of the active connectivity packet, formatted when DATA_EXPIRING arrives.
     */
    private String expiringText;

    /**
     * The four *_CONNECTION states are idle states that accept a purchase. The CONFIRMING states
     * wait for the outcome. SUCCESSFUL and UNSUCCESSFUL wait for dismissal, though
     * NOT_ENOUGH_BALANCE still allows a retry.
     */
    public enum PurchaseState {
        PURCHASE_CONNECTION,
        PURCHASE_CONFIRMING,
        PURCHASE_CONFIRMING_DELAYED,
        PURCHASE_SUCCESSFUL,
        PURCHASE_UNSUCCESSFUL,
        PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE,
        DISMISSED,
        EXTEND_CONNECTION,
        EXPIRING_CONNECTION,
        EXPIRED_CONNECTION
    }

    public interface StateListener {
        void onBalanceChanged();

        void onPacketsChanged();

        void onStateChanged(PurchaseState newState);
    }

    public PacketDrawerController(Context context) {
        this.message = "";
        this.context = context.getApplicationContext();
        // EventBus throws when the same object registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.packetManager = PacketManager.getInstance(this.context);
        this.stateListeners = new ArrayList<>();
        // defaultState reads packetManager, so packetManager must be assigned before this line.
        this.state = defaultState();
        this.selectedIndex = -1;
    }

    public void addStateListener(StateListener stateListener) {
        if (stateListener != null) {
            this.stateListeners.add(stateListener);
        }
    }

    public void removeStateListener(StateListener stateListener) {
        if (stateListener != null) {
            // Removes only the first matching entry, so a listener added twice stays registered
            // once.
            int index = this.stateListeners.indexOf(stateListener);
            if (index >= 0) {
                this.stateListeners.remove(index);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(InteractionModels.PacketMetaHolder metaHolder) {
        // Outside a purchasable state the message is ignored, so a stray message while confirming
        // or showing a result changes nothing.
        if (isPurchasable()) {
            this.state = PurchaseState.PURCHASE_CONFIRMING;
            this.selectedIndex = -1;
            notifyListeners(this.state);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event) {
        if (event instanceof AppEvent) {
            switch (((AppEvent.AppEventType) event.type)) {
                case BUY_SUCCESS:
                    // Success is accepted only while confirming; in any other state BUY_SUCCESS
                    // leaves the state as it is.
                    if (PurchaseState.PURCHASE_CONFIRMING.equals(this.state) || PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(this.state)) {
                        this.message = "com.veldetia.smpl.layout.PacketDrawerController.PURCHASE_ERROR_NULL";
                        this.state = PurchaseState.PURCHASE_SUCCESSFUL;
                        this.selectedIndex = -1;
                        notifyListeners(this.state);
                        return;
                    }
                    return;
                case BUY_FAILED:
                    // Failure is accepted only in PURCHASE_CONFIRMING, not in the delayed variant.
                    // A message equal to the err_not_balance string gives NOT_ENOUGH_BALANCE,
                    // which stays purchasable; any other message gives plain UNSUCCESSFUL.
                    if (PurchaseState.PURCHASE_CONFIRMING.equals(this.state)) {
                        this.message = ErrorCodeRegistry.getInstance().getConfig().message;
                        this.state = this.context.getString(R.string.err_not_balance).equals(this.message) ? PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE : PurchaseState.PURCHASE_UNSUCCESSFUL;
                        this.selectedIndex = -1;
                        notifyListeners(this.state);
                        return;
                    }
                    return;
                case BALANCE_SUCCESS:
                    for (StateListener stateListener : this.stateListeners) {
                        stateListener.onBalanceChanged();
                    }
                    return;
                case SYNC_SUCCESS:
                // Both a sync and a packet-model update tell listeners to reload packets.
                case PACKET_MANAGER_MODEL_UPDATE:
                    for (StateListener stateListener : this.stateListeners) {
                        stateListener.onPacketsChanged();
                    }
                    return;
                case UNREG_SUCCESS:
                    // Resets to the default state without notifying listeners, unlike resetState.
                    this.state = defaultState();
                    return;
                default:
                    return;
            }
        } else if (event instanceof DataStatusEvent) {
            switch (((DataStatusEvent.DataStatusEventType) event.type)) {
                case DATA_EXPIRING:
                    // Expiry events are ignored while a purchase is pending or its result is
                    // shown, so they cannot replace that screen.
                    if (!isBusy()) {
                        this.expiringText = IsoDateUtils.formatPeriod(this.context, this.packetManager.getRemainingDuration(PacketManager.PacketType.CONNECTIVITY)).toString();
                        this.state = PurchaseState.EXPIRING_CONNECTION;
                        notifyListeners(this.state);
                        return;
                    }
                    return;
                case DATA_FALLBACK:
                // Fallback is handled the same way as expiry.
                case DATA_EXPIRED:
                    if (!isBusy()) {
                        this.state = PurchaseState.EXPIRED_CONNECTION;
                        notifyListeners(this.state);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (event instanceof DeviceStateEvent) {
            switch (((DeviceStateEvent.DeviceStateEventType) event.type)) {
                case LOCALE_CHANGED:
                    return;
                default:
                    return;
            }
        }
    }

    public void handleAction(boolean hasSelection, String activePacketId) {
        // Idle states start a purchase of the selected packet, result states are dismissed, and
        // confirming or dismissed states ignore the call. NOT_ENOUGH_BALANCE retries when a packet
        // is selected and is dismissed otherwise.
        switch (this.state) {
            case PURCHASE_CONNECTION:
            case EXTEND_CONNECTION:
            case EXPIRING_CONNECTION:
            case EXPIRED_CONNECTION:
                if (hasSelection) {
                    showPacket(activePacketId);
                    return;
                }
                return;
            case PURCHASE_CONFIRMING:
            case PURCHASE_CONFIRMING_DELAYED:
            case DISMISSED:
            default:
                return;
            case PURCHASE_SUCCESSFUL:
                dismissResult();
                return;
            case PURCHASE_UNSUCCESSFUL:
                dismissResult();
                return;
            case PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE:
                if (hasSelection) {
                    showPacket(activePacketId);
                    return;
                } else {
                    dismissResult();
                    return;
                }
        }
    }

    public void dismissResult() {
        // Only result states can be dismissed; in any other state nothing changes and no listener
        // is called.
        if (PurchaseState.PURCHASE_SUCCESSFUL.equals(this.state) || PurchaseState.PURCHASE_UNSUCCESSFUL.equals(this.state) || PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(this.state)) {
            this.state = PurchaseState.DISMISSED;
            notifyListeners(this.state);
        }
    }

    /**
     * Lets a listener added later receive the current state.
     */
    public void reannounceState() {
        notifyListeners(this.state);
    }

    public void resetState() {
        // Recomputes extend versus purchase from the active packets, and always notifies.
        this.state = defaultState();
        notifyListeners(this.state);
    }

    public boolean isPurchasable() {
        return PurchaseState.PURCHASE_CONNECTION.equals(this.state) || PurchaseState.EXTEND_CONNECTION.equals(this.state) || PurchaseState.EXPIRING_CONNECTION.equals(this.state) || PurchaseState.EXPIRED_CONNECTION.equals(this.state) || PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(this.state);
    }

    public boolean isConfirming() {
        return PurchaseState.PURCHASE_CONFIRMING.equals(this.state) || PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(this.state);
    }

    public boolean isDismissed() {
        return PurchaseState.DISMISSED.equals(this.state);
    }

    public boolean isUnsuccessful() {
        return PurchaseState.PURCHASE_UNSUCCESSFUL.equals(this.state) || PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(this.state);
    }

    public boolean isNotEnoughBalance() {
        return PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(this.state);
    }

    public boolean isPurchaseConnection() {
        return PurchaseState.PURCHASE_CONNECTION.equals(this.state);
    }

    public boolean isExtendable() {
        return PurchaseState.EXTEND_CONNECTION.equals(this.state) || PurchaseState.EXPIRING_CONNECTION.equals(this.state) || PurchaseState.EXPIRED_CONNECTION.equals(this.state);
    }

    /**
     * Pending and result states, during which expiry events are ignored.
     */
    private boolean isBusy() {
        return PurchaseState.PURCHASE_CONFIRMING.equals(this.state) || PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(this.state) || PurchaseState.PURCHASE_SUCCESSFUL.equals(this.state) || PurchaseState.PURCHASE_UNSUCCESSFUL.equals(this.state) || PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(this.state);
    }

    private void showPacket(String activePacketId) {
        // Records the duration text and cost, then requests the purchase. The state stays
        // unchanged until a PacketMetaHolder message arrives.
        Packet activePacket = this.packetManager.findPacketById(activePacketId);
        this.durationText = IsoDateUtils.formatPeriod(this.context, activePacket.getDuration()).toString();
        this.cost = activePacket.getCost();
        this.packetManager.purchase(activePacket, null);
    }

    private void notifyListeners(PurchaseState state) {
        // Listeners are called synchronously, in registration order.
        for (StateListener stateListener : this.stateListeners) {
            stateListener.onStateChanged(state);
        }
    }

    private PurchaseState defaultState() {
        // An active connectivity packet means the drawer offers to extend it; otherwise it offers
        // a new purchase.
        return this.packetManager.hasActivePackets(PacketManager.PacketType.CONNECTIVITY) ? PurchaseState.EXTEND_CONNECTION : PurchaseState.PURCHASE_CONNECTION;
    }
}
