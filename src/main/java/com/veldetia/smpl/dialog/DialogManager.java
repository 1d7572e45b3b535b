/*
 * Central queue for warning dialogs. Event-bus events of the listed types become per-tag
 * decisions, sometimes after a delay, to show, queue or dismiss a WarningDialogFragment on the
 * first registered activity. Shown and waiting tags share the static pendingTags list. A dismissed
 * fragment reports its tag through dismissListener, which removes the tag and shows the next one.
 * getInstance must run before register, unregister or any event, because its constructor creates
 * the handler, lists and listener.
 */
package com.veldetia.smpl.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.AppEvent.AppEventType;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.event.DeviceStateEvent.DeviceStateEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogManager {
    /**
     * Only the application context is stored, so the singleton does not hold an activity through
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile DialogManager instance;
    /**
     * Created on the thread that first calls getInstance. The no-argument Handler binds to that
     * thread's Looper, so that thread must have one, and every scheduled warning runs there.
     */
    private static Handler handler;
    /**
     * Activities in registration order; dialogs are only ever shown on the one at index 0.
     */
    private static List<AppCompatActivity> activeActivities;
    /**
     * FIFO of tags that are waiting or currently shown, without duplicates; a tag leaves only
     * through removePending.
     */
    private static LinkedList<String> pendingTags;
    private static WarningDialogFragment.TagDismissListener dismissListener;
    public boolean enabled = true;
    /**
     * Event types that handleEvent reacts to; enable also schedules each of them once so the
     * current state is evaluated.
     */
    public static final List<? extends Enum> warningTypes = Arrays.asList(new Enum[] {
            DeviceStateEventType.CONNECTIVITY_CHANGED,
            DeviceStateEventType.SIM_CHANGED,
            AppEventType.SIM_CHECKED,
            AppEventType.SYNC_FAILED,
            AppEventType.BUY_FAILED,
            AppEventType.BALANCE_FAILED,
            AppEventType.DATA_PACKET_REPLACEMENT_DIALOG,
            AppEventType.TRIGGER_USER_FEEDBACK
    });
    private final Context appContext;

    private DialogManager(final Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler();
        // The guard matters because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        activeActivities = new ArrayList<>();
        pendingTags = new LinkedList<>();

        // Each dismissal frees its tag's place in the queue and immediately tries the next waiting
        // tag.
        dismissListener = new WarningDialogFragment.TagDismissListener() {

            @Override
            public void onDismissed(final String tag) {
                removePending(tag);
                showNextPending();
            }
        };
    }

    /**
     * Double-checked locking on the volatile field. The local copy avoids a second volatile read
     * on the fast path, and the check inside the lock stops two threads from both constructing.
     */
    public static DialogManager getInstance(final Context context) {
        DialogManager localInstance = instance;
        if (localInstance == null) {
            synchronized (DialogManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DialogManager(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Adds the activity once. If it already hosts a warning fragment, that fragment is dismissed
     * unless its tag is still queued, in which case it stays as the visible entry. With no warning
     * fragment, the head of the queue is shown.
     */
    public static void register(final AppCompatActivity activity) {
        if (!activeActivities.contains(activity)) {
            activeActivities.add(activity);
            final WarningDialogFragment warningFragment = findWarningFragment(activity);
            if (warningFragment != null) {
                if (!pendingTags.contains(warningFragment.getDialogTag())) { // not dismiss it while storing in pending
                    warningFragment.dismiss();
                }
            } else {
                showNextPending();
            }
        }
    }

    /**
     * Removing an activity leaves its dialogs in place; later shows go to whichever activity is
     * now at index 0.
     */
    public static void unregister(final AppCompatActivity activity) {
        if (activeActivities.contains(activity)) {
            activeActivities.remove(activity);
        }
    }

    /**
     * Acts only while enabled is true: it clears the flag and schedules every warning type, so
     * each dialog's shouldShow is evaluated against the current state.
     */
    public final void enable() {
        if (enabled) {
            enabled = false;
            for (Enum e : warningTypes) {
                scheduleWarning(e);
            }
        }
    }

    /**
     * Delivered on the main thread; device and app events both go through the same handling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEventMainThread(final DeviceStateEvent deviceStateEvent) {

        handleEvent(deviceStateEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommandEventMainThread(final AppEvent appEvent) {

        handleEvent(appEvent);
    }

    /**
     * Types not in warningTypes are ignored. For SIM_CHECKED the swap flags are reset here, before
     * scheduling, so the later SwapSimDialogFragment.shouldShow call in the posted runnable sees
     * the reset.
     */
    private void handleEvent(final BaseEvent baseEvent) {
        final Enum type = baseEvent.type;
        if (warningTypes.contains(type)) {
            if (AppEventType.SIM_CHECKED.equals(type)) {
                SwapSimDialogFragment.resetSwapFlags(appContext);
            }

            scheduleWarning(type);
        }
    }

    // This helper function can add artificial delay for a specified event type which appears in the config as an integer
    private void scheduleWarning(final Enum warningType) {
        // Example: on CONNECTIVITY_CHANGED, when the connected dialog would be needed, the
        // decision waits the configured milliseconds. shouldShow is asked again inside the
        // runnable, so a connection that returns within the delay yields no dialog. Every other
        // case posts with zero delay, which still defers the work to a later loop pass.
        final long delay;
        if (DeviceStateEventType.CONNECTIVITY_CHANGED.equals(warningType) && ConnectedDialogFragment.shouldShow(appContext)) { // special case here
            delay = appContext.getResources().getInteger(R.integer.connection_warning_artificial_delay_ms);
        } else {
            delay = 0L;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final PendingDialog[] pendingDialogs;

                // Maps the event type to the dialog tags it affects, each paired with its current
                // shouldShow result; an unknown type is logged and produces no work.
                if (DeviceStateEventType.CONNECTIVITY_CHANGED.equals(warningType)) {
                    pendingDialogs = new PendingDialog[] {
                            new PendingDialog("com.veldetia.smpl.dialog.RoamingDialogFragment.TAG", RoamingDialogFragment.shouldShow(appContext)),
                            new PendingDialog("com.veldetia.smpl.dialog.ConnectedDialogFragment.TAG", ConnectedDialogFragment.shouldShow(appContext))
                    };
                } else if (DeviceStateEventType.SIM_CHANGED.equals(warningType)) {
                    pendingDialogs = new PendingDialog[] {
                            new PendingDialog("com.veldetia.smpl.dialog.NoSimDialogFragment.TAG", NoSimDialogFragment.shouldShow(appContext)),
                            new PendingDialog("com.veldetia.smpl.dialog.InvalidSimDialogFragment.TAG", InvalidSimDialogFragment.shouldShow(appContext))
                    };
                } else if (AppEventType.SIM_CHECKED.equals(warningType)) {
                    pendingDialogs = new PendingDialog[] {
                            new PendingDialog("com.veldetia.smpl.dialog.SwapSimDialogFragment.TAG", SwapSimDialogFragment.shouldShow(appContext))
                    };
                } else if (AppEventType.SYNC_FAILED.equals(warningType) || AppEventType.BUY_FAILED.equals(warningType) || AppEventType.BALANCE_FAILED.equals(warningType)) {
                    pendingDialogs = new PendingDialog[] {
                            new PendingDialog("com.veldetia.smpl.dialog.UpgradeDialogFragment.TAG", UpgradeDialogFragment.shouldShow(appContext))
                    };
                } else if (AppEventType.DATA_PACKET_REPLACEMENT_DIALOG.equals(warningType)) {
                    pendingDialogs = new PendingDialog[] {
                            new PendingDialog("com.veldetia.smpl.dialog.DataPacketReplacementDialogFragment.TAG", DataPacketReplacementDialogFragment.shouldShow(appContext))
                    };
                } else if (AppEventType.TRIGGER_USER_FEEDBACK.equals(warningType)) {
                    pendingDialogs = new PendingDialog[] {
                            new PendingDialog("com.veldetia.smpl.dialog.UserFeedbackDialogFragment.TAG", UserFeedbackDialogFragment.shouldShow(appContext))
                    };
                } else {
                    Log.e("DialogManager", "Something went wrong in warningByType(): " + warningType);
                    pendingDialogs = new PendingDialog[0];
                }

                for (final PendingDialog pendingDialog : pendingDialogs) {
                    // A dialog that should show appears at once only if an activity is registered
                    // and the first one has no warning fragment. Otherwise its tag joins the queue
                    // and is shown after the current dialog is dismissed.
                    if (pendingDialog.immediate) {
                        final String tag = pendingDialog.tag;
                        if (!activeActivities.isEmpty() && (findWarningFragment(activeActivities.get(0)) == null)) {
                            // there is something in activeActivities and findWarningFragment(activeActivities.get(0)) == null
                            showDialogFragment(activeActivities.get(0), tag);
                        } else {
                            addPending(tag);
                        }
                    } else {
                        // A dialog that should no longer show is dismissed if it is visible on the
                        // first activity; through dismissListener this also removes its tag and
                        // shows the next one. If it is not visible, its queued tag is simply
                        // dropped.
                        final String tag = pendingDialog.tag;
                        if (!activeActivities.isEmpty()) {
                            // there is something in activeActivities
                            final Fragment fragment = activeActivities.get(0).getSupportFragmentManager().findFragmentByTag(tag);

                            if (fragment != null && !fragment.isHidden() && fragment.isAdded()) { // dialog is shown, dismiss it
                                final FragmentManager fm = activeActivities.get(0).getSupportFragmentManager();
                                final Fragment prev = fm.findFragmentByTag(tag);
                                if (prev != null && !prev.isHidden() && prev.isAdded()) {
                                    final DialogFragment dialog = (DialogFragment) prev;
                                    dialog.dismiss();

                                    // Applies the dismissal transaction now instead of leaving it
                                    // queued, so the fragment manager's state is current before
                                    // the next tag is processed.
                                    fm.executePendingTransactions();
                                }
                            } else {
                                removePending(tag);
                            }
                        } else {
                            removePending(tag); // there is nothing in activeActivities
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Does nothing if a fragment with this tag already exists in the activity, so a tag is never
     * shown twice there; an unknown tag is logged and nothing is shown.
     */
    private static void showDialogFragment(final AppCompatActivity activity, final String tag) {
        final FragmentManager fm = activity.getSupportFragmentManager();

        if (fm.findFragmentByTag(tag) == null) {
            final WarningDialogFragment fragment;

            if ("com.veldetia.smpl.dialog.RoamingDialogFragment.TAG".equals(tag)) {
                fragment = new RoamingDialogFragment();
            } else if ("com.veldetia.smpl.dialog.ConnectedDialogFragment.TAG".equals(tag)) {
                fragment = new ConnectedDialogFragment();
            } else if ("com.veldetia.smpl.dialog.UpgradeDialogFragment.TAG".equals(tag)) {
                fragment = new UpgradeDialogFragment();
            } else if ("com.veldetia.smpl.dialog.DataPacketReplacementDialogFragment.TAG".equals(tag)) {
                fragment = new DataPacketReplacementDialogFragment();
            } else if ("com.veldetia.smpl.dialog.InvalidSimDialogFragment.TAG".equals(tag)) {
                fragment = new InvalidSimDialogFragment();
            } else if ("com.veldetia.smpl.dialog.SwapSimDialogFragment.TAG".equals(tag)) {
                fragment = new SwapSimDialogFragment();
            } else if ("com.veldetia.smpl.dialog.NoSimDialogFragment.TAG".equals(tag)) {
                fragment = new NoSimDialogFragment();
            } else if ("com.veldetia.smpl.dialog.UserFeedbackDialogFragment.TAG".equals(tag)) {
                fragment = new UserFeedbackDialogFragment();
            } else {
                fragment = null;
                Log.e("DialogManager", "Something went wrong in createDialogFragment(): " + tag);
            }

            if (fragment != null) {
                // Attaching the listener is what lets this dialog's dismissal advance the queue.
                final WarningDialogFragment.TagDismissListener listener = dismissListener;
                if (listener != null) {
                    fragment.listener = listener; // register the dismiss listener
                }

                fragment.show(fm, tag);

                // Forces the show transaction to complete, so findFragmentByTag and
                // findWarningFragment see the dialog straight away.
                fm.executePendingTransactions();

                // this way every displayed fragment will be handled correctly
                addPending(tag);
            }
        }
    }

    /**
     * Returns the first WarningDialogFragment in the activity's fragment list, or null if there is
     * none or the list itself is null.
     */
    private static WarningDialogFragment findWarningFragment(final AppCompatActivity activity) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        final List<Fragment> fragments = fm.getFragments();

        if (fragments != null) {
            for (final Fragment fragment : fragments) {
                if (fragment instanceof WarningDialogFragment) {
                    return (WarningDialogFragment) fragment;
                }
            }
        }

        return null;
    }

    /**
     * Appends only tags not yet present, so a tag that is both queued and shown keeps its original
     * position.
     */
    private static void addPending(final String tag) {
        if (!pendingTags.contains(tag)) {
            pendingTags.addLast(tag);
        }
    }

    private static void removePending(final String tag) {
        if (pendingTags.contains(tag)) {
            pendingTags.remove(tag);
        }
    }

    /**
     * Shows the head of the queue on the first activity; showDialogFragment skips it if that tag
     * is already on screen.
     */
    private static void showNextPending() {
        if (!activeActivities.isEmpty() && !pendingTags.isEmpty()) { // do not show it if there is nothing in pendingTags
            showDialogFragment(activeActivities.get(0), pendingTags.get(0));
        }
    }

    // tag of a warning dialog and whether it should be shown now
    private final class PendingDialog {
        public final String tag;
        public final boolean immediate;

        public PendingDialog(final String tag, final boolean immediate) {
            this.tag = tag;
            this.immediate = immediate;
        }
    }
}
