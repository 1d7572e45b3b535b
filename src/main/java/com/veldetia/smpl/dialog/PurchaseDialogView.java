/*
 * Full-screen overlay around the packet drawer. It wires the drawer's callbacks to EventBus events
 * and the DialogQueue, and chooses enter and exit animations from the shared controller's state.
 * The constructor either starts the static controller fresh after a dismissal or has it
 * re-announce its current state to the new view. reset plays the entry animation and
 * setAnimationListener the exit one; when the exit ends after a packet became unavailable, a new
 * data request is queued. Every dismissal goes through dismissDrawer.
 */
package com.veldetia.smpl.dialog;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.event.QuickBuyEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.jobs.DialogQueue;
import com.veldetia.smpl.layout.PacketDrawerController;
import com.veldetia.smpl.layout.PacketDrawerView;

import org.greenrobot.eventbus.EventBus;

/**
 * Full screen overlay showing the packet drawer for purchasing packets.
 * The drawer controller is kept statically, so its state is shared between instances;
 * use {@link #refreshController()} to reset it.
 */
@SuppressWarnings("ConstantConditions")
public final class PurchaseDialogView extends FullScreenOverlay {

    private PacketDrawerView drawerView;
    private static PacketDrawerController controller;
    private Animation showAnimation, hideAnimation, idleAnimation;
    private final Context context;

    public PurchaseDialogView(Context ctx) {
        super(ctx);

        // The application context is stored and passed to the static controller, so the controller
        // keeps no reference to an Activity.
        context = ctx.getApplicationContext();
        if (controller == null) {
            controller = new PacketDrawerController(context);
        }
        drawerView = (PacketDrawerView) findViewById(R.id.packet_drawer_view_dialog_purchase_packets);
        drawerView.setController(controller);
        drawerView.setOnStateListener(new PacketDrawerView.OnStateListener() {
            // Posted as sticky, so an EventBus subscriber that registers after this point still
            // receives the most recent purchase request.
            @Override
            public void onPurchaseRequested() {
                // start purchase:
                EventBus.getDefault().postSticky(new PurchaseRequestEvent(PurchaseRequestEvent.PurchaseRequestEventType.PURCHASE_REQUEST_FROM_DRAWER));
            }

            @Override
            public void onDrawerPurchase() {
                EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.DRAWER_PURCHASE));
            }

            @Override

            public void onCloseRequested() {
                dismissDrawer();
            }
        });
        drawerView.setOutsideOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps outside the drawer close it the same way as the drawer's own close request.
                dismissDrawer();
            }
        });
        drawerView.initialize();
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.appear_upward);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The drawer is disabled while it slides up, so taps during the animation are not
                // handled.
                drawerView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                drawerView.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        idleAnimation = AnimationUtils.loadAnimation(context, R.anim.do_nothing);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.disappear_downward);
        // A dismissed controller is reset so the new view starts clean; otherwise reannounceState
        // passes the state left by an earlier instance to this view.
        if (controller.isDismissed()) {
            controller.resetState();
        } else {
            controller.reannounceState();
        }
    }

    public static void refreshController() {
        if (controller != null) {
            controller.resetState();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_purchase;
    }

    @Override
    public void show() {
        drawerView.onShow();
    }

    @Override
    public void hide() {
        drawerView.onHide();
        // After hide the view reference is gone, so show, reset and setAnimationListener must not
        // be called on this instance afterwards.
        drawerView = null;
    }

    @Override
    public void reset() {
        // The drawer only slides in when the controller is purchasable; otherwise the do-nothing
        // animation runs.
        Animation animation = controller.isPurchasable() ? showAnimation : idleAnimation;
        drawerView.startAnimation(animation);
    }

    @Override
    public void setAnimationListener(final Animation.AnimationListener listener) {
        // The downward exit plays only for a dismissed controller; in any other state the idle
        // animation still drives the caller's listener.
        Animation animation = controller.isDismissed() ? hideAnimation : idleAnimation;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onAnimationEnd(animation);
                // the packet is gone, so the data has to be requested again
                if (controller.isDismissed() && (context.getString(R.string.err_packet_deleted).equals(controller.message)
                        || context.getString(R.string.err_packet_not_available).equals(controller.message))) {
                    // Runs after the caller's listener; the message is matched by text against
                    // both error strings.
                    DialogQueue.getInstance(context).enqueue(new AppEvent(AppEvent.AppEventType.DATA_REQ), true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });
        drawerView.startAnimation(animation);
    }

    @Override
    protected void dismissOverlay() {
        // While the controller is confirming, a dismiss request on the overlay is ignored and the
        // drawer stays open.
        if (!controller.isConfirming()) {
            dismissDrawer();
        }
    }

    private void dismissDrawer() {
        // Shared by the close callback, outside taps and dismissOverlay: it removes the pending
        // queue entry and then posts QUICK_BUY_DISMISSED.
        DialogQueue.getInstance(context).dismissFirstIfPending();
        EventBus.getDefault().post(new QuickBuyEvent(QuickBuyEvent.QuickBuyEventType.QUICK_BUY_DISMISSED));
    }
}
