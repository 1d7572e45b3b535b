/*
 * Builds, posts and tracks the app's system notifications: one poke notification driven by a
 * persisted NotificationPoke, and several fixed-id general notifications (quick buy, top-up,
 * rewards, refunds, expiring, invalid SIM, roaming). Every notification gets a click and a delete
 * broadcast to EventReceiver that carry its id, and the delete intent uses a separate request code
 * taken from getPairedId. Per-id shown and interaction flags live in a private SharedPreferences
 * file, while the poke state is stored as JSON through PreferenceStore. The single instance loads
 * the poke state once on construction, and each change to it is followed by saveState.
 */
package com.veldetia.smpl.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.BidiFormatter;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.InvalidSimDialogFragment;
import com.veldetia.smpl.dialog.SwapSimDialogFragment;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.EventReceiver;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.prefs.PreferenceStore;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.veldetia.smpl.support.NetworkStatus;
import com.veldetia.smpl.pojo.NotificationPoke;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.pojo.PokeLang;
import com.google.gson.Gson;

/**
 * Process-wide singleton; obtain it through getInstance so that every caller shares the same
 * in-memory notification state.
 */
public class PokeNotifier {
    private final Gson gson;
    public final Context context;
    /**
     * Current poke state, read from preferences at construction and replaced or changed by
     * showPoke, onPokeReceived and markInteracted, each of which saves it again.
     */
    public NotificationPoke notification;
    /**
     * Only the application context is ever stored, so the static reference keeps no Activity
     * alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PokeNotifier instance;

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls cheap, and the
     * volatile field makes a fully built instance visible to other threads. Only the first
     * caller's context is used; later arguments are ignored.
     */
    public static PokeNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (PokeNotifier.class) {
                if (instance == null) {
                    instance = new PokeNotifier(context);
                }
            }
        }
        return instance;
    }

    private PokeNotifier(Context context) {

        // The application context outlives any Activity or Service that calls getInstance, so it
        // is safe to keep for the lifetime of the singleton.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        this.notification = loadState();  // Load from preferences on initialization
    }

    public void showPoke() {
        PokeLang lang = notification.getPoke().getLocalizedLang();

        // Nothing is posted, logged or saved when the poke has no text for the current language,
        // so the shown flag stays unchanged.
        if (lang.isEmpty())
            return;

        String title = lang.getTitle();
        String subtitle = lang.getSubtitle();
        NotificationCompat.Builder builder = createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_POKES");

        String pokeId = notification.getPoke().getId();
        builder.setSmallIcon(R.drawable.ic_stat_notify_connection_play)
                .setContentTitle(BidiFormatter.getInstance().unicodeWrap(title))
                .setContentText(BidiFormatter.getInstance().unicodeWrap(subtitle));
        builder.setTicker(title);

        // Click intent: the fixed poke notification id 66554433 is also its PendingIntent request
        // code. FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so a click
        // always reports the latest poke id.
        Intent clickIntent = new Intent(context, EventReceiver.class);
        clickIntent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED");
        clickIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", 66554433);
        clickIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.POKE_ID", pokeId);
        builder.setContentIntent(PendingIntent.getBroadcast(context, 66554433, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The delete intent needs a different request code from the click intent, which also
        // targets EventReceiver. Here it is 66554434, and getPairedId(66554434) maps back to
        // 66554433, so the extra carries the notification id itself.
        int deleteNotificationId = getPairedId(66554433);
        Intent deleteIntent = new Intent(context, EventReceiver.class);
        deleteIntent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE");
        deleteIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", getPairedId(deleteNotificationId));
        deleteIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.POKE_ID", pokeId);
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, deleteNotificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setChannelId("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_POKES");

        // Posting under the same id replaces any poke notification that is already showing.
        NotificationManagerCompat.from(context).notify(66554433, builder.build());
        // After posting, the shown event is logged and the shown flag is saved, so onPokeReceived
        // can later tell this poke was displayed.
        PokeEvent.logPokeEvent(context, pokeId, PokeEvent.SHOWN, PokeEvent.NOTIFICATION);
        notification.setShown(true);
        saveState();
    }

    /**
     * Runs only for a registered, unrestricted account. Abroad, the roaming notification is posted
     * once, until its shown flag is cleared. Back on the home network, both roaming ids (99775533
     * and 99887766) are cancelled and their flags reset. Abroad with the flag already set, nothing
     * happens.
     */
    public void notifyRoamingState() {
        if (Account.getInstance(context).isRegistered() && !Account.getInstance(context).isRestricted()) {
            NetworkStatus.isHomeNetwork(context);
            if (!NetworkStatus.isHomeNetwork(context) && !wasShown(99887766)) {
                showRoaming();
            } else if (NetworkStatus.isHomeNetwork(context)) {
                clearNotification(99775533);
                clearNotification(99887766);
            }
        }
    }

    public void showQuickBuyDisabled() {
        String title = context.getResources().getString(R.string.notification_disable_quick_buy_title);
        String body = context.getResources().getString(R.string.notification_disable_quick_buy_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_play, 12341234, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public void showTopUp() {
        String title = context.getResources().getString(R.string.notification_top_up_title);
        String body = context.getResources().getString(R.string.notification_top_up_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_attention, 45674567, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public void showRewards() {
        String title = context.getResources().getString(R.string.notification_rewards_title);
        String body = context.getResources().getString(R.string.notification_rewards_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_play, 22223333, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public void showRefunds() {
        String title = context.getResources().getString(R.string.notification_refunds_title);
        String body = context.getResources().getString(R.string.notification_refunds_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_play, 22223344, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public void showExpiring() {
        String title = context.getResources().getString(R.string.notification_expiring_title);
        String body = context.getResources().getString(R.string.notification_expiring_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_attention, 11223344, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    /**
     * For a registered, unrestricted account, posts the invalid-SIM notification (id 33221100)
     * while either SIM dialog wants to be shown, and otherwise cancels it and resets its flags.
     */
    public void checkInvalidSim() {
        if (Account.getInstance(context).isRegistered() && !Account.getInstance(context).isRestricted()) {
            if (InvalidSimDialogFragment.shouldShow(context) || SwapSimDialogFragment.shouldShow(context)) {
                showInvalidSim();
            } else {
                clearNotification(33221100);
            }
        }
    }

    public void showInvalidSim() {
        final String title = context.getString(R.string.dialog_default_title);
        final String body = context.getString(R.string.notification_invalid_sim_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_attention, 33221100, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public void showRoaming() {
        final String title = context.getString(R.string.notification_roaming_title);
        final String body = context.getString(R.string.notification_roaming_text);
        showNotification(createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                title, body, R.drawable.ic_stat_notify_connection_attention, 99887766, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    /**
     * Reads the per-id shown flag from the tracker preferences and defaults to false when it was
     * never written.
     */
    public boolean wasShown(int notificationId) {
        return getPrefs(context).getBoolean(getShownKey(notificationId), false);
    }

    /**
     * Reads the per-id interaction flag the same way and also defaults to false.
     */
    public boolean wasInteracted(int notificationId) {
        return getPrefs(context).getBoolean(getInteractionKey(notificationId), false);
    }

    /**
     * Resets the shown and interaction flags and cancels the system notification, so the next show
     * counts as a first appearance again. The preferences are written only when a flag was
     * actually true, but the cancel always runs.
     */
    public void clearNotification(int notificationId) {
        boolean clear = false;
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (wasShown(notificationId)) {
            editor.putBoolean(getShownKey(notificationId), false);
            clear = true;
        }
        if (wasInteracted(notificationId)) {
            editor.putBoolean(getInteractionKey(notificationId), false);
            clear = true;
        }
        if (clear) {
            editor.apply();
        }
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * Maps each known notification id to its shown-flag preference key. Ids not listed return an
     * empty string.
     */
    private static String getShownKey(int notificationId) {
        switch (notificationId) {
            case 11223344:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_PACKET_EXPIRING_SHOWN";
            case 12341234:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_DISABLE_QUICK_BUY_SHOWN";
            case 22223333:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REWARDS_SHOWN";
            case 22223344:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REFUNDS_SHOWN";
            case 22334455:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_PACKET_EXPIRED_SHOWN";
            case 33221100:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_APP_DISABLED_SHOWN";
            case 45674567:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_TOP_UP_SHOWN";
            case 99775533:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_EU_ROAM_SHOWN";
            case 99887766:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_ROAM_SHOWN";
        }
        return "";
    }

    /**
     * Same id mapping as getShownKey, but to the interaction-flag key. It is public, unlike
     * getShownKey.
     */
    public static String getInteractionKey(int notificationId) {
        switch (notificationId) {
            case 11223344:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_PACKET_EXPIRING_INTERACTION";
            case 12341234:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_DISABLE_QUICK_BUY_INTERACTION";
            case 22223333:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REWARDS_INTERACTION";
            case 22223344:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REFUNDS_INTERACTION";
            case 22334455:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_PACKET_EXPIRED_INTERACTION";
            case 33221100:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_APP_DISABLED_INTERACTION";
            case 45674567:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_TOP_UP_INTERACTION";
            case 99775533:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_EU_ROAM_INTERACTION";
            case 99887766:
                return "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_ROAM_INTERACTION";
        }
        return "";
    }

    /**
     * Shared path for all general notifications: it sets the icon and bidi-wrapped texts, attaches
     * the click and delete broadcasts, records the first appearance, and then posts. Posting again
     * with the same id replaces the notification that is showing.
     */
    public void showNotification(NotificationCompat.Builder builder, String title, String body, int iconRes, int notificationId, String channelID) {
        builder.setSmallIcon(iconRes)
                .setContentTitle(BidiFormatter.getInstance().unicodeWrap(title))
                .setContentText(BidiFormatter.getInstance().unicodeWrap(body));

        builder.setTicker(title);

        Intent clickIntent = new Intent(context, EventReceiver.class);
        clickIntent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED");
        clickIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", notificationId);

        // With flags 0, an existing PendingIntent that matches this action and request code keeps
        // its original extras. Because the request code is the notification id, each notification
        // still keeps its own intent.
        builder.setContentIntent(PendingIntent.getBroadcast(context, notificationId, clickIntent, 0));

        // For example, notification 11223344 gets delete request code 11223345, and
        // getPairedId(11223345) gives back 11223344 for the extra.
        int deleteNotificationId = getPairedId(notificationId);
        Intent deleteIntent = new Intent(context, EventReceiver.class);
        deleteIntent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE");
        deleteIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", getPairedId(deleteNotificationId));
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, deleteNotificationId, deleteIntent, 0));

        builder.setChannelId(channelID);

        // The shown flag is written only the first time, but the notification is posted every
        // time. notifyRoamingState checks this flag to avoid posting roaming again.
        boolean firstAppearance = !wasShown(notificationId);
        if (firstAppearance) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putBoolean(getShownKey(notificationId), true);
            editor.apply();
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Common builder settings: the notification is dismissed when tapped, uses the accent colour,
     * and shows its full content on the lock screen. The channel id is passed to the constructor
     * here and set again by the callers.
     */
    public NotificationCompat.Builder createChannelBuilder(String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(context, R.color.accent));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }

    // Maps a notification id to the request code of its delete intent and back.
    private static int getPairedId(int notificationId) {
        switch (notificationId) {
            case 11223344:
                return 11223345;
            case 11223345:
                return 11223344;
            case 12341234:
                return 12341235;
            case 12341235:
                return 12341234;
            case 22223333:
                return 22223334;
            case 22223334:
                return 22223333;
            case 22223344:
                return 22223345;
            case 22223345:
                return 22223344;
            case 22334455:
                return 22334456;
            case 22334456:
                return 22334455;
            case 33221100:
                return 33221101;
            case 33221101:
                return 33221100;
            case 45674567:
                return 45674568;
            case 45674568:
                return 45674567;
            case 66554433:
                return 66554434;
            case 66554434:
                return 66554433;
            case 99775533:
                return 99775534;
            case 99775534:
                return 99775533;
            case 99887766:
                return 99887767;
            case 99887767:
                return 99887766;
        }
        return 0;
    }

    /**
     * Flag storage is kept in its own file, named after the package plus ".NotificationTracker",
     * apart from the PreferenceStore data that holds the poke JSON.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".NotificationTracker", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing while no poke is stored. If the id matches the current poke and that poke was
     * shown but not yet interacted with, it only marks the interaction. For a different id, the
     * poke is looked up. When found, it becomes the current state, already shown and interacted,
     * and is saved through markInteracted. Otherwise the looked-up result replaces the state with
     * both flags false and is saved directly.
     */
    public void onPokeReceived(String newPokeId) {
        if (!notification.isEmpty()) {

            if (notification.getPoke().getId().equals(newPokeId)) {
                if (notification.isShown() && !notification.isInteracted()) {
                    markInteracted();
                }
            } else {
                Poke foundPoke = PacketManager.getInstance(context).findPokeById(newPokeId);
                if (!foundPoke.isEmpty()) {
                    notification = fromPoke(foundPoke);
                    notification.setShown(true);
                    markInteracted();
                } else {
                    notification = fromPoke(foundPoke);
                    saveState();
                }
            }
        }
    }

    /**
     * Sets the flag and persists the whole NotificationPoke at once. It assumes notification is
     * not null, which the constructor guarantees.
     */
    public void markInteracted() {
        notification.setInteracted(true);
        saveState();
    }

    public void saveState() {

        // If serialization fails, an empty string is stored, and loadState reads that back as a
        // fresh NotificationPoke.
        String jsonNotification = "";
        try {
            jsonNotification = GsonHelper.toJson(gson, notification, NotificationPoke.class);
        } catch (JsonParseException ignored) {
        }
        PreferenceStore.getInstance(context)
                .put(PreferenceStore.PreferenceType.STRING, "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_NOTIFICATION_STATUS", jsonNotification);
    }

    /**
     * Called only from the constructor. A missing-as-empty value or JSON that cannot be parsed
     * both yield a new default NotificationPoke, so the notification field is never left null by
     * this path.
     */
    private NotificationPoke loadState() {
        final String jsonNotification = (String) PreferenceStore.getInstance(context)
                .get(PreferenceStore.PreferenceType.STRING, "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_NOTIFICATION_STATUS");

        NotificationPoke notify;
        if ("".equals(jsonNotification)) {
            notify = new NotificationPoke();
        } else {
            try {
                notify = GsonHelper.fromJson(gson, jsonNotification, NotificationPoke.class);
            } catch (JsonParseException ignored) {
                notify = new NotificationPoke();
            }
        }
        return notify;
    }

    /**
     * Wraps a Poke in a new NotificationPoke with both boolean flags set to false. Callers such as
     * onPokeReceived set the shown and interacted flags afterwards as needed.
     */
    public static NotificationPoke fromPoke(Poke other) {
        return new NotificationPoke(other, false, false);
    }

}
