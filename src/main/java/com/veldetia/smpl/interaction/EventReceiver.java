/*
 * Routes the broadcasts this receiver gets by their action string to EventBus events, scheduled
 * jobs, packet expiry checks and notification handling. A locale change posts an event and then
 * rebuilds every tracked notification that was shown but not yet interacted with, so its text is
 * built again from resources in the new locale. The roaming notification text is rebuilt inline:
 * the packet's FUP value is scaled into a short size string and combined with the roaming rate,
 * price and currency. Notification click and delete broadcasts are handled by notification id, and
 * the id is then marked as interacted in the PokeNotifier preferences. Boot and package-replace
 * broadcasts start the background services, and a package replace also reports device info and
 * stores the current version code.
 */
package com.veldetia.smpl.interaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.view.View;

import bd.com.robi.comptelfwd.smpl.R;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.prefs.PreferenceStore;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.support.DeviceInfoCollector;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.NetworkHelper;
import com.veldetia.smpl.support.PriceFormatter;
import com.veldetia.smpl.support.StorageUnitFormatter;

import org.greenrobot.eventbus.EventBus;

public class EventReceiver extends BroadcastReceiver {

    /**
     * Does nothing for a null intent or a null action, and any action not listed here reaches the
     * empty default case.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    // The locale event is posted before any notification is rebuilt. Each block
                    // below calls its show method only when wasShown is true and wasInteracted is
                    // false for that id, so dismissed or clicked notifications are not brought
                    // back.
                    case Intent.ACTION_LOCALE_CHANGED: {
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.LOCALE_CHANGED));

                        PokeNotifier pokeNotifier = PokeNotifier.getInstance(context);
                        //redisplay the notification with the updated locale
                        if (pokeNotifier.wasShown(33221100)
                                && !pokeNotifier.wasInteracted(33221100)) {
                            pokeNotifier.showInvalidSim();
                        }
                        if (pokeNotifier.wasShown(11223344)
                                && !pokeNotifier.wasInteracted(11223344)) {
                            pokeNotifier.showExpiring();
                        }
                        if (pokeNotifier.wasShown(22334455)
                                && !pokeNotifier.wasInteracted(22334455)) {
                            pokeNotifier.showExpiring();
                        }
                        if (pokeNotifier.wasShown(99775533)
                                && !pokeNotifier.wasInteracted(99775533)) {
                            // hasActivePacket picks the title. The text path below fetches the
                            // packet again, and if that fetch returns null the text is left empty
                            // and then replaced with the no-active-packet text.
                            boolean hasActivePacket = PacketManager.getInstance(pokeNotifier.context)
                                    .hasActivePackets(PacketManager.PacketType.CONNECTIVITY);
                            String title = hasActivePacket
                                    ? pokeNotifier.context.getString(R.string.notification_eu_roaming_active_packet_title)
                                    : pokeNotifier.context.getString(R.string.notification_eu_roaming_no_active_packet_title);
                            String text;
                            if (hasActivePacket) {
                                PacketManager packetManager = PacketManager.getInstance(pokeNotifier.context);
                                ActivePacket packet = packetManager.getActivePacket(PacketManager.PacketType.CONNECTIVITY);
                                if (packet != null) {
                                    String unit = StorageUnitFormatter.localizeUnit(
                                            DatabaseHelper.getInstance(packetManager.appContext).getRoamingRate().getUnit());
                                    // The localized unit is compared with this sentinel string. A
                                    // match leaves the text empty, which later selects the
                                    // fallback text instead of a half-filled template.
                                    if (!"com.veldetia.smpl.util.Formatter.UNDEF".equals(unit)) {
                                        String cost = PriceFormatter.getInstance(packetManager.appContext)
                                                .formatNumber(DatabaseHelper.getInstance(packetManager.appContext).getRoamingRate().getCost());
                                        String currency = packetManager.appContext.getString(R.string.currency);
                                        // The FUP value is multiplied by 1000 before it is
                                        // formatted. For example, 1500 becomes 1,500,000 and is
                                        // shown as "1.50 MB" in the branch below.
                                        long fupBytes = packet.getFup() * 1000L;
                                        Context ctx = packetManager.appContext;
                                        // format the packet's FUP volume as a short size string
                                        String fupSize;
                                        // Both branches build a short size string from Android's
                                        // own system unit strings. The branch on newer API levels
                                        // also tracks the sign and the multiplier.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                            // The magnitude is scaled and formatted, and the sign
                                            // is put back only when the number is turned into
                                            // text, so a negative value still climbs through the
                                            // units.
                                            boolean negative = fupBytes < 0L;
                                            float result = negative ? -fupBytes : fupBytes;
                                            // getIdentifier returns 0 when the system resource
                                            // does not exist. In that case the hard-coded unit
                                            // label after the colon is used.
                                            int unitId = Resources.getSystem().getIdentifier("byteShort", "string", "android");
                                            String units = unitId != 0 ? Resources.getSystem().getString(unitId) : "B";
                                            long multiplier = 1L;
                                            // Each step moves to the next unit only when the value
                                            // is above 900, dividing it by 1000. So 950 kB becomes
                                            // 0.95 MB, while 850 kB stays as 850 kB.
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("kilobyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "kB";
                                                multiplier = 1000L;
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("megabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "MB";
                                                multiplier = 1000000L;
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("gigabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "GB";
                                                multiplier = 1000000000L;
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("terabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "TB";
                                                multiplier = 1000000000000L;
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("petabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "PB";
                                                multiplier = 1000000000000000L;
                                                result /= 1000.0F;
                                            }
                                            // Scaled values below 100 get two decimals and all
                                            // others get none. Plain bytes, where multiplier is
                                            // still 1, never get decimals: 1,500,000 gives "1.50"
                                            // MB, 250,000 gives "250" kB, and 512 gives "512" B.
                                            String value = String.format(multiplier != 1L && result < 100.0F ? "%.2f" : "%.0f",
                                                    negative ? -result : result);
                                            StorageUnitFormatter.UnitPair parts = new StorageUnitFormatter.UnitPair(value, units, (byte) 0);
                                            // The system fileSizeSuffix template places the number
                                            // and unit in the locale's order. If the template is
                                            // missing, they are joined with a single space.
                                            int suffixId = Resources.getSystem().getIdentifier("fileSizeSuffix", "string", "android");
                                            if (suffixId != 0) {
                                                fupSize = Resources.getSystem().getString(suffixId, parts.key, parts.value);
                                            } else {
                                                fupSize = parts.key + " " + parts.value;
                                            }
                                            // In a right-to-left locale, the size string is
                                            // wrapped with bidi marks so the number and unit are
                                            // not reordered when placed inside the surrounding
                                            // text.
                                            if (TextUtils.getLayoutDirectionFromLocale(ctx.getResources()
                                                    .getConfiguration().locale) == View.LAYOUT_DIRECTION_RTL) {
                                                fupSize = BidiFormatter.getInstance(true).unicodeWrap(fupSize);
                                            }
                                        } else {
                                            // Older API levels use the same scaling at the 900
                                            // threshold but keep no multiplier. The sign is not
                                            // handled separately here.
                                            float result = fupBytes;
                                            int unitId = Resources.getSystem().getIdentifier("byteShort", "string", "android");
                                            String units = unitId != 0 ? Resources.getSystem().getString(unitId) : "B";
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("kilobyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "kB";
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("megabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "MB";
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("gigabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "GB";
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("terabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "TB";
                                                result /= 1000.0F;
                                            }
                                            if (result > 900.0F) {
                                                unitId = Resources.getSystem().getIdentifier("petabyteShort", "string", "android");
                                                units = unitId != 0 ? Resources.getSystem().getString(unitId) : "PB";
                                                result /= 1000.0F;
                                            }
                                            // Values below 100 are shown with two decimals in
                                            // every unit, including plain bytes, and larger values
                                            // with none. For example, 45 B gives "45.00" and 512 B
                                            // gives "512".
                                            String value;
                                            if (result < 1.0F) {
                                                value = String.format("%.2f", result);
                                            } else if (result < 10.0F) {
                                                value = String.format("%.2f", result);
                                            } else if (result < 100.0F) {
                                                value = String.format("%.2f", result);
                                            } else {
                                                value = String.format("%.0f", result);
                                            }
                                            int suffixId = Resources.getSystem().getIdentifier("fileSizeSuffix", "string", "android");
                                            if (suffixId != 0) {
                                                fupSize = Resources.getSystem().getString(suffixId, value, units);
                                            } else {
                                                fupSize = value + " " + units;
                                            }
                                        }
                                        // The template receives four arguments in this order: the
                                        // size string, the formatted roaming cost, the currency
                                        // and the localized unit.
                                        text = String.format(packetManager.appContext.getString(R.string.notification_eu_roaming_active_packet_text),
                                                fupSize, cost, currency, unit);
                                    } else {
                                        text = "";
                                    }
                                } else {
                                    text = "";
                                }
                                // An empty text (null packet or undefined unit) falls back to the
                                // same no-active-packet text used when no packet is active.
                                if (text.isEmpty()) {
                                    text = pokeNotifier.context.getString(R.string.notification_eu_roaming_no_active_packet_text);
                                }
                            } else {
                                text = pokeNotifier.context.getString(R.string.notification_eu_roaming_no_active_packet_text);
                            }
                            // The roaming notification is built here rather than through a show
                            // method. It uses the general channel id both for the builder and for
                            // posting, and the same id that wasShown checked.
                            pokeNotifier.showNotification(
                                    pokeNotifier.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                                    title, text, R.drawable.ic_stat_notify_connection_attention, 99775533,
                                    "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
                        }
                        if (pokeNotifier.wasShown(99887766)
                                && !pokeNotifier.wasInteracted(99887766)) {
                            pokeNotifier.showRoaming();
                        }
                        if (pokeNotifier.wasShown(12341234)
                                && !pokeNotifier.wasInteracted(12341234)) {
                            pokeNotifier.showQuickBuyDisabled();
                        }
                        if (pokeNotifier.wasShown(45674567)
                                && !pokeNotifier.wasInteracted(45674567)) {
                            pokeNotifier.showTopUp();
                        }
                        if (pokeNotifier.wasShown(22223333)
                                && !pokeNotifier.wasInteracted(22223333)) {
                            pokeNotifier.showRewards();
                        }
                        if (pokeNotifier.wasShown(22223344)
                                && !pokeNotifier.wasInteracted(22223344)) {
                            pokeNotifier.showRefunds();
                        }
                        // The poke notification is tracked in pokeNotifier.notification rather
                        // than by a fixed id. It is shown again only when it is non-empty, was
                        // shown and has not been interacted with.
                        if (!pokeNotifier.notification.isEmpty()
                                && pokeNotifier.notification.isShown()
                                && !pokeNotifier.notification.isInteracted()) {
                            pokeNotifier.showPoke();
                        }
                        break;
                    }

                    // Closing the system dialogs is passed on as a request to close the purchase
                    // dialog.
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS: {
                        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.CLOSE_PURCHASE_DIALOG));
                        break;
                    }

                    // Two events are posted in order: a generic connectivity change first, then a
                    // Wi-Fi connected or disconnected event based on the current Wi-Fi state.
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.CONNECTIVITY_CHANGED));
                        EventBus.getDefault().post(new DeviceStateEvent(NetworkHelper.isWifiConnected(context)
                                ? DeviceStateEvent.DeviceStateEventType.WIFI_CONNECTED : DeviceStateEvent.DeviceStateEventType.WIFI_DISCONNECTED));
                        break;

                    // Besides the data-expiring event, a timed notification is scheduled under the
                    // same id that the locale handler checks before calling showExpiring.
                    case "expiringDataIntentAction":
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_EXPIRING));
                        TimedNotificationJob.scheduleNotification(context, 11223344);
                        break;

                    // Each expiry action runs the same expiry check, and only the packet type
                    // differs between them.
                    case "expiredDataIntentAction":
                        PacketManager.getInstance(context).checkExpiry(PacketManager.PacketType.CONNECTIVITY);
                        break;

                    case "expiredBundleIntentAction":
                        PacketManager.getInstance(context).checkExpiry(PacketManager.PacketType.BUNDLE);
                        break;

                    case "expiredVoiceIntentAction":
                        PacketManager.getInstance(context).checkExpiry(PacketManager.PacketType.VOICE);
                        break;

                    case "expiredSmsIntentAction":
                        PacketManager.getInstance(context).checkExpiry(PacketManager.PacketType.SMS);
                        break;

                    // refreshMillis is set to -1 before the model-update event is posted, so any
                    // listener that reacts to the event already sees the reset value.
                    case "availableIntentAction":
                        PacketManager packetManager = PacketManager.getInstance(context);
                        packetManager.refreshMillis = -1L;
                        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.PACKET_MANAGER_MODEL_UPDATE));
                        TimedNotificationJob.scheduleNotification(packetManager.appContext, 66554433);
                        break;

                    case Intent.ACTION_SCREEN_ON:
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.SCREEN_ON));
                        break;

                    case Intent.ACTION_USER_PRESENT:
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.SCREEN_UNLOCK));
                        break;

                    // Both screen-off and power-connected schedule a log upload, using the job's
                    // backoff scheduling.
                    case Intent.ACTION_SCREEN_OFF:
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.SCREEN_OFF));
                        ClientNetworkJob.scheduleWithBackoff(context, ClientNetworkJob.TYPE_UPLOAD_LOGS);
                        break;

                    case "android.intent.action.SIM_STATE_CHANGED":
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.SIM_CHANGED));
                        break;

                    case Intent.ACTION_POWER_CONNECTED:
                        EventBus.getDefault().post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.POWER_PLUGGED));
                        ClientNetworkJob.scheduleWithBackoff(context, ClientNetworkJob.TYPE_UPLOAD_LOGS);
                        break;

                    // After an app update the services are started again, the freshly collected
                    // device info is uploaded through a job, and version data is checked.
                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                        initServices(context);

                        // report the updated device info
                        DeviceInfo deviceInfo = DeviceInfoCollector.collect(context);
                        ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE,
                                new InteractionModels.DeviceInfoHolder(deviceInfo));

                        PreferenceStore prefs = PreferenceStore.getInstance(context);
                        // The stored version code must be read before saveVersionCode runs below,
                        // because that call replaces it. A stored code below 500 sets the boolean
                        // flag under the upgrade key to true.
                        int latestSavedVersionCode = (int) prefs.get(PreferenceStore.PreferenceType.INT,
                                "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_VERSION_CODE");
                        if (latestSavedVersionCode < 500) {
                            prefs.put(PreferenceStore.PreferenceType.BOOLEAN,
                                    "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE", true);
                        }
                        VersionRecorder.saveVersionCode(context);
                        break;

                    // Boot only starts the services; it does not report device info or check the
                    // version.
                    case Intent.ACTION_BOOT_COMPLETED:
                        initServices(context);
                        break;

                    case "com.veldetia.smpl.notification.NotificationTracker.ACTION_NOTIFY_POKE_AFTER_DND":
                        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.NOTIFY_POKE_AFTER_DND));
                        break;

                    // Click and delete share this block. The inner switch separates them, and the
                    // interaction flag at the end is written for both.
                    case "com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED":
                    case "com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE":

                        // store which notification was interacted with
                        final PokeNotifier pokeNotifier = PokeNotifier.getInstance(context);
                        final String receivedAction = intent.getAction();
                        // A missing id extra gives 0, which matches no case below, so only the
                        // interaction flag for id 0 is written.
                        final int notificationId = intent.getIntExtra(
                                "com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", 0);
                        switch (receivedAction) {
                            case "com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED":
                                switch (notificationId) {
                                    case 12341234: {
                                        final Context appCtx = pokeNotifier.context.getApplicationContext();
                                        final Intent settingsIntent = new Intent(appCtx, SettingsActivity.class);
                                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        appCtx.startActivity(settingsIntent);
                                        // falls through to the poke handling
                                    }

                                    case 66554433: {
                                        final String pokeId = intent.getStringExtra(
                                                "com.veldetia.smpl.notification.NotificationTracker.POKE_ID");
                                        // The poke is taken from the notifier's current
                                        // notification and not looked up by pokeId. The pokeId
                                        // extra is used only for consuming, logging and
                                        // onPokeReceived.
                                        final Poke poke = pokeNotifier.notification.getPoke();
                                        if (!poke.isEmpty()) {
                                            // When the poke's own action succeeds, the poke is
                                            // marked consumed. Otherwise the main activity opens,
                                            // with the preferred packet preselected unless its id
                                            // is the unset sentinel.
                                            if (poke.execAction(pokeNotifier.context)) {
                                                PokeTracker.getInstance(pokeNotifier.context).markConsumed(pokeId);
                                            } else {
                                                final String packetId = poke.getPreferredPacketId();
                                                if ("com.veldetia.smpl.data.Item.UNSET".equals(packetId)) {
                                                    NavigationHelper.startMainActivity(pokeNotifier.context);
                                                } else {
                                                    // The activity is started from the application
                                                    // context. FLAG_ACTIVITY_NEW_TASK is required for
                                                    // that, because a broadcast receiver has no activity
                                                    // task of its own.
                                                    final Context appCtx = pokeNotifier.context.getApplicationContext();
                                                    final Intent intentActivity = new Intent(pokeNotifier.context, MainActivity.class);
                                                    intentActivity.putExtra(
                                                            "com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED",
                                                            packetId);
                                                    intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    appCtx.startActivity(intentActivity);
                                                }
                                            }
                                        }
                                        // The click is logged and onPokeReceived runs even when
                                        // the poke is empty, so tracking still happens for a
                                        // notification with no poke behind it.
                                        PokeEvent.logPokeEvent(pokeNotifier.context, pokeId, PokeEvent.CLICKED, PokeEvent.NOTIFICATION);
                                        pokeNotifier.onPokeReceived(pokeId);
                                        break;
                                    }

                                    case 11223344:
                                    case 22334455:
                                        NavigationHelper.restartMainActivity(pokeNotifier.context);
                                        break;

                                    case 22223333:
                                    case 22223344:
                                    case 33221100:
                                        NavigationHelper.startMainActivity(pokeNotifier.context);
                                        break;

                                    case 99775533:
                                        NavigationHelper.openBrowser(pokeNotifier.context, pokeNotifier.context.getString(R.string.eu_roam_url));
                                        break;

                                    case 45674567:
                                        NavigationHelper.openBrowser(pokeNotifier.context, pokeNotifier.context.getString(R.string.top_up_url));
                                        break;
                                }
                                break;
                            case "com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE":
                                switch (notificationId) {
                                    // Deleting the poke notification only calls onPokeReceived
                                    // with its poke id. A delete of any other id just records the
                                    // interaction below.
                                    case 66554433:
                                        final String pokeDeletedId = intent.getStringExtra(
                                                "com.veldetia.smpl.notification.NotificationTracker.POKE_ID");
                                        pokeNotifier.onPokeReceived(pokeDeletedId);
                                        break;
                                }
                                break;
                        }
                        // The flag is written only once per id, with an asynchronous apply. Later
                        // locale changes read it through wasInteracted and stop showing that
                        // notification again.
                        if (!pokeNotifier.wasInteracted(notificationId)) {
                            final SharedPreferences.Editor editor = PokeNotifier.getPrefs(pokeNotifier.context).edit();
                            editor.putBoolean(PokeNotifier.getInteractionKey(notificationId), true);
                            editor.apply();
                        }
                        break;

                    // The install referrer broadcast is first passed to the Adjust SDK's own
                    // receiver, and then the referrer is saved for registration.
                    case "com.android.vending.INSTALL_REFERRER":
                        AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
                        adjustReceiver.onReceive(context, intent);
                        RegistrationManager.saveReferrer(context);
                        break;


                    default:
                        break;
                }
            }
        }
    }

    /**
     * The two getInstance calls are made only for their side effects, and their results are
     * discarded. On API 26 and above the quick-buy check job runs, while older versions start the
     * data sensor service directly.
     */
    private static void initServices(Context context) {
        EventLogger.getInstance(context);
        PacketManager.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            QuickBuyCheckJob.runCheckNow(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, DataSensorService.class));
        }
    }
}
