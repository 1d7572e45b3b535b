package com.veldetia.smpl.jobs;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.support.DateFormatHelper;
import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.joda.time.DateTime;

/**
 * Shows the notification whose id is stored in the job extras.
 *
 * The do-not-disturb id keeps the queued poke while inside the dnd timeslot and schedules itself
 * again for the end of the timeslot. Outside the timeslot it cancels a shown dnd notification whose
 * packets are no longer available and shows the pending or queued poke.
 */
public final class TimedNotificationJob extends Job {
	/**
	 * Extras key of the notification id.
	 */
	private static final String NOTIFICATION_ID = "com.veldetia.smpl.jobs.FireTimedNotification.NOTIFICATION_ID";

	/**
	 * Used when the extras carry no notification id; matches no notification.
	 */
	private static final int DEFAULT_POKE_UPDATE = 0;

	/**
	 * Thirty minutes.
	 */
	private static long timedDelayMs = 30 * 60 * 1000;

	public TimedNotificationJob() {
		super();
	}

	@Override
	protected final Result onRunJob(Params jobParams) {
		PersistableBundleCompat params = jobParams.getExtras();
		// A missing or non-Integer id falls back to DEFAULT_POKE_UPDATE, which matches no case, so
		// the job just succeeds.
		Object storedId = params.get(NOTIFICATION_ID);
		int id = storedId instanceof Integer ? ((Integer) storedId).intValue() : DEFAULT_POKE_UPDATE;

		Context context = getContext().getApplicationContext();
		EventLogger.getInstance(context);
		// Restricted or unregistered accounts get nothing shown, yet the job still reports
		// success.
		if (!Account.getInstance(context).isRestricted() && Account.getInstance(context).isRegistered()) {
			// Each case handles one id as stored by scheduleNotification or by the reschedule
			// below.
			switch (id) {
				case 11223344 :
					PokeNotifier.getInstance(context).showExpiring();
					break;
				case 12341234 :
					PokeNotifier.getInstance(context).showQuickBuyDisabled();
					break;
				case 22223333 :
					PokeNotifier.getInstance(context).showRewards();
					break;
				case 22223344 :
					PokeNotifier.getInstance(context).showRefunds();
					break;
				case 45674567 :
					PokeNotifier.getInstance(context).showTopUp();
					break;
				case 22334455 : {
					PokeNotifier expiredNotifier = PokeNotifier.getInstance(context);
					String title = expiredNotifier.context.getResources().getString(R.string.notification_expired_title);
					String text = expiredNotifier.context.getResources().getString(R.string.notification_expired_text);
					// The case value is reused as the notification id passed to showNotification.
					expiredNotifier.showNotification(
						expiredNotifier.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
						title,
						text,
						R.drawable.ic_stat_notify_connection_attention,
						22334455,
						"com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
					break;
				}
				case 66554433 :
					PokeNotifier pokeNotifier = PokeNotifier.getInstance(context);
					Context notificationContext = pokeNotifier.context;

					String startTimeStr = (String) ConfigManager.getInstance(notificationContext)
						.getResourceValue(R.string.dnd_mode_start_time, ConfigManager.ConfigType.string);
					String endTimeStr = (String) ConfigManager.getInstance(notificationContext)
						.getResourceValue(R.string.dnd_mode_end_time, ConfigManager.ConfigType.string);
					int startTimeHour = DateFormatHelper.parseHour(startTimeStr);
					int startTimeMinute	= DateFormatHelper.parseMinute(startTimeStr);
					int endTimeHour = DateFormatHelper.parseHour(endTimeStr);
					int endTimeMinute = DateFormatHelper.parseMinute(endTimeStr);

					// if we're in dnd timeslot
					if (DateFormatHelper.isWithinWindow(DateTime.now(), startTimeHour, endTimeHour, startTimeMinute, endTimeMinute)) {
						// keep the queued poke as the pending notification
						Poke queued = PacketManager.getInstance(pokeNotifier.context).getNotificationPoke();
						if (!queued.isEmpty()) {
							pokeNotifier.notification = PokeNotifier.fromPoke(queued);
							pokeNotifier.saveState();
						}

						Context ctx = pokeNotifier.context;
						String endTimeStrCtx = (String) ConfigManager.getInstance(pokeNotifier.context)
							.getResourceValue(R.string.dnd_mode_end_time, ConfigManager.ConfigType.string);
						int endTimeHourCtx = DateFormatHelper.parseHour(endTimeStrCtx);
						int endTimeMinuteCtx = DateFormatHelper.parseMinute(endTimeStrCtx);

						// run this job again when the dnd timeslot ends
						long delay = DateFormatHelper.millisUntil(DateTime.now(), endTimeHourCtx, endTimeMinuteCtx, System.currentTimeMillis());
						PersistableBundleCompat extras = new PersistableBundleCompat();
						// The same id brings the next run back into this case.
						extras.putInt(NOTIFICATION_ID, 66554433);
						JobScheduling.getInstance(ctx);
						JobScheduling.scheduleWindow("fire_timed_notification", delay, delay + timedDelayMs, extras);
						// Returns here, so the cancel and show steps below run only on a run
						// outside the timeslot.
						return Result.SUCCESS;
					}

					// a shown dnd notification that the user has not acted on yet
					if (!pokeNotifier.notification.isEmpty()
						&& pokeNotifier.notification.isShown()
						&& !pokeNotifier.notification.isInteracted()) {
						Poke dndPoke = pokeNotifier.notification.getPoke();
						if (!dndPoke.isEmpty()) {
							PacketManager.getInstance(pokeNotifier.context);
							// Poke-type pokes are exempt from the packet availability check.
							if (!PacketManager.isPokeType(dndPoke)
								&& !PacketManager.getInstance(pokeNotifier.context).anyPacketAvailable(dndPoke.getPacketids())) {
								// its packets are no longer available, so cancel it
								pokeNotifier.markInteracted();
								NotificationManagerCompat.from(pokeNotifier.context).cancel(66554433);
							}
						}
					}

					// show the pending notification if not shown yet, else the queued poke
					Poke queued = PacketManager.getInstance(pokeNotifier.context).getNotificationPoke();
					// A pending notification not yet shown wins; the queued poke replaces it only
					// when it is empty or already shown.
					if (!pokeNotifier.notification.isEmpty()
						&& !pokeNotifier.notification.isShown()) {
						pokeNotifier.showPoke();
					} else if (!queued.isEmpty()) {
						pokeNotifier.notification = PokeNotifier.fromPoke(queued);
						pokeNotifier.showPoke();
					}
					break;
			}

		}
		return Result.SUCCESS;
	}

	public static void scheduleNotification(Context context, final int id) {
		PersistableBundleCompat extras = new PersistableBundleCompat();
		extras.putInt(NOTIFICATION_ID, id);
		JobScheduling.getInstance(context);
		// Fires about 1 ms after scheduling, with the id in the extras.
		JobScheduling.scheduleOnceWithExtras("fire_timed_notification", extras);
	}
}
