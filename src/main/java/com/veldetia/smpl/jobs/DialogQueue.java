package com.veldetia.smpl.jobs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.veldetia.smpl.dialog.BaseOverlayLayout;
import com.veldetia.smpl.dialog.PurchaseDialogView;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels.ToggleState;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.support.NetworkHelper;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles a queue where Quick Buy Dialog Views are stored.
 * Only the first dialog of the queue is added to the window; when it is dismissed the next one
 * is shown.
 */

public class DialogQueue {

	/**
	 * volatile lets the double-checked locking in getInstance see only a fully constructed
	 * instance.
	 */
	private static volatile DialogQueue instance;

	private final Context appContext;

	private LinkedList<BaseOverlayLayout> dialogQueue;

	private BaseEvent currentEvent;

	private WindowManager windowManager;

	private Handler handler;

	private boolean drawerEnabled;

	private DialogQueue(final Context context) {
		// Only the application context is kept, so this long-lived singleton holds no reference to
		// the caller's context.
		appContext = context.getApplicationContext();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// Window additions and removals are posted to the main looper, whatever thread enqueues.
		handler = new Handler(Looper.getMainLooper());
		windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		dialogQueue = new LinkedList<>();
		// Read once here; later changes arrive through onDrawerSettingChanged.
		drawerEnabled = SettingsActivity.readBooleanPreference(appContext, SettingsActivity.PREF_KEY_DRAWER);
	}

	/**
	 * The context is only used by the first call that creates the instance; later calls ignore it.
	 */
	public static DialogQueue getInstance(Context context) {
		DialogQueue value = instance;
		if (value == null) {
			synchronized (DialogQueue.class) {
				value = instance;
				if (value == null) {
					instance = value = new DialogQueue(context);
				}
			}
		}
		return value;
	}


	/**
	 * If dialogQueue is not empty, removes the first dialog, without notifying
	 * the user listeners.
	 */
	public final void dismissFirstIfPending() {
		if (!dialogQueue.isEmpty()) {
			animateOutFirst();
		}
	}

	/**
	 * If dialog queue is not empty, removes the first dialog, and removes
	 * event listener.
	 */
	public final void release() {
		dismissFirstIfPending();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		windowManager = null;
		// Clearing the instance makes the next getInstance call build a new queue and register
		// with the bus again.
		instance = null;
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCommandEvent(final AppEvent event) {
		//when user is restricted or drawer is disabled, dialogs are not shown at all
		if (Account.getInstance(appContext).isRestricted()
			|| !drawerEnabled) {
			return;
		}

		// Assumes every AppEvent carries an AppEventType; any other type fails the cast.
		switch ((AppEvent.AppEventType) event.type) {
			case QUICK_BUY_CONFIGURATION_CHANGED :
				//rebuild the shown dialog for the current event
				if (!dialogQueue.isEmpty()) {
					dismissFirstIfPending();
					// dismissFirstIfPending removes the old dialog only when its animation ends,
					// so the queue is not empty here and the new dialog is appended; it reaches
					// the window once the old one is gone.
					enqueue(currentEvent, false);
				}
				break;
			case DATA_REQ :
				{
					//a purchase dialog is already first in the queue
					if (!dialogQueue.isEmpty()
						&& dialogQueue.get(0) instanceof PurchaseDialogView) break;

					// Stored so QUICK_BUY_CONFIGURATION_CHANGED can rebuild the dialog for the
					// same event.
					currentEvent = event;

					PurchaseDialogView.refreshController();

					//dismiss the current first dialog
					dismissFirstIfPending();
					//enqueue a reset purchase dialog
					enqueue(currentEvent, true);
					break;
				}
			case CLOSE_PURCHASE_DIALOG :
				dismissFirstIfPending();
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeviceEvent(final DeviceStateEvent event) {
		if (DeviceStateEvent.DeviceStateEventType.CONNECTIVITY_CHANGED.equals(event.type)) {
			if (NetworkHelper.isWifiConnected(appContext)) {
				//on wifi hide dialog
				dismissFirstIfPending();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDrawerSettingChanged(ToggleState event) {
		drawerEnabled = event.enabled;
	}

	public final void enqueue(final BaseEvent event, final boolean reset) {
		// Only DATA_REQ events produce a dialog; any other event is ignored.
		if (AppEvent.AppEventType.DATA_REQ.equals(event.type)) {
			final BaseOverlayLayout dialog = new PurchaseDialogView(appContext);
			if (reset) dialog.reset();
			// Only a dialog entering an empty queue is added to the window at once; later ones are
			// added by animateOutFirst when their predecessor leaves.
			if (dialogQueue.isEmpty()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A failing addView is swallowed; the dialog is still queued below.
							windowManager.addView(dialog, dialog.createLayoutParams());
						} catch (Exception ignore) {
						}
					}
				});
			}
			dialogQueue.add(dialog);
		}
	}

	//removes the first added element from the queue, and starts the next
	//meaningless call if dialogQueue is empty
	private void animateOutFirst() {
		// Callers check isEmpty first, since getFirst throws on an empty LinkedList.
		final BaseOverlayLayout dialog = dialogQueue.getFirst();
		// Captured so the posted removal still has a window manager after release() nulls the
		// field.
		final WindowManager dialogWindowManager = windowManager;

		dialog.show();

		dialog.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				//remove the animated out overlay
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialogWindowManager.removeView(dialog);
						dialog.hide();
					}
				});

				//remove this from the queue
				dialogQueue.removeFirst();

				//show next in the queue if any
				if (!dialogQueue.isEmpty()) {
					final BaseOverlayLayout first = dialogQueue.getFirst();
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								windowManager.addView(first, first.createLayoutParams());
							} catch (Exception ignore) {
							}
						}
					});

					// With more than one dialog left, the newly shown first is animated out at
					// once, so only the last queued dialog stays visible.
					if (dialogQueue.size() > 1) {
						//start next removal
						animateOutFirst();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}
}
