/*
 * Runs the app's server calls for registration, sync, purchase, log upload, history, share code,
 * top-up and device info, using blocking execute() calls on RequestAPI. Results become EventBus
 * events or are handed to SyncHandler and RegistrationHandler. Methods that serve a
 * ClientNetworkJob type finish by passing that type to markDone. Phase-two registration goes from
 * registerPhaseTwo through RegistrationHandler to onRegistrationEvent, which starts a sync. Sync
 * and purchase results come back to onSyncEvent, matched by the message string sent with each
 * request, and PurchaseCounters carries the reward and refund counts taken before a sync so
 * onSyncEvent can tell which ones grew.
 */
package com.veldetia.smpl.net;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.config.FeatureCache;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.OneTimeFlags;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.EventPoster;
import com.veldetia.smpl.interaction.EventRouter;
import com.veldetia.smpl.interaction.InteractionModels.DeviceInfoHolder;
import com.veldetia.smpl.interaction.InteractionModels.DeviceStringHolder;
import com.veldetia.smpl.interaction.InteractionModels.IntHolder;
import com.veldetia.smpl.interaction.InteractionModels.IntStringHolder;
import com.veldetia.smpl.interaction.InteractionModels.MetaInfoHolder;
import com.veldetia.smpl.interaction.InteractionModels.PacketMetaHolder;
import com.veldetia.smpl.interaction.InteractionModels.StringPairHolder;
import com.veldetia.smpl.interaction.PacketBundle;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PacketManager.PacketType;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.NotificationPoke;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.PacketCommon;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.UselessEmptyPojo;
import com.veldetia.smpl.registration.RegistrationFunnel;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.session.RegistrationHandler;
import com.veldetia.smpl.session.SyncHandler;
import com.veldetia.smpl.support.IsoDateUtils;
import com.veldetia.smpl.support.LogFiles;
import com.veldetia.smpl.support.NavigationHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

public class NetworkRequests {

    /**
     * Pairs the RegInfo and SyncInfo from one phase-two response, so that once registration
     * completes the callback can start a sync with that same response's SyncInfo.
     */
    final class RegSyncPair {
        final RegInfo reg;
        final SyncInfo sync;

        private RegSyncPair(RegInfo reg, SyncInfo sync) {
            this.reg = reg;
            this.sync = sync;
        }
    }

    /**
     * Snapshot of each known packet's reward and refund counts, keyed by packet duration, taken
     * before a sync or purchase so onSyncEvent can compare them with the counts after it.
     */
    final class PurchaseCounters {
        final Map<String, Integer> rewards;
        final Map<String, Integer> refunds;
        final String code;

        /**
         * A null code becomes "", which onSyncEvent reads as no purchase, and a null packet list
         * gives empty maps. When two packets share a duration, the later one's counts overwrite
         * the earlier one's in both maps.
         */
        private PurchaseCounters(String code, List<Packet> packets) {
            int packetCount = (packets == null) ? 0 : packets.size();
            this.code = (code == null) ? "" : code;
            rewards = new HashMap<>(packetCount);
            refunds = new HashMap<>(packetCount);
            if (packets != null) {
                for (Packet p : packets) {
                    rewards.put(p.getDuration(), p.getRewards());
                    refunds.put(p.getDuration(), p.getRefunds());
                }
            }
        }
    }

    /**
     * Handlers are created once in the constructor with the application context and are reused for
     * every request.
     */
    SyncHandler syncHandler;
    RegistrationHandler registrationHandler;
    EventRouter eventRouter;
    final Context context;
    /**
     * Declared volatile so that the double-checked locking in getInstance never sees a partly
     * constructed object.
     */
    static volatile NetworkRequests instance;

    public static NetworkRequests getInstance(Context context) {
        // Reads the field once into a local, so the fast path costs a single volatile read. Only
        // the first caller's context is used; once the instance exists, later arguments are
        // ignored.
        NetworkRequests instance = NetworkRequests.instance;
        if (instance == null) {
            synchronized (NetworkRequests.class) {
                instance = NetworkRequests.instance;
                if (instance == null) {
                    NetworkRequests.instance = instance =
                            new NetworkRequests(context);
                }
            }
        }
        return instance;
    }

    private NetworkRequests(Context context) {
        // Keeps the application context rather than the caller's, since this singleton outlives
        // any Activity or Service that asks for it.
        this.context = context.getApplicationContext();
        this.syncHandler = new SyncHandler(this.context);
        this.registrationHandler = new RegistrationHandler(this.context);
        this.eventRouter = new EventRouter(this.context);
    }

    public static void registerPhaseOne(final RequestAPI api,
                                        final String productId,
                                        final DeviceStringHolder regRequest) {
        // Success here means only that execute() returned without throwing; the response itself is
        // not inspected. The label travels with both outcomes so that listeners can match it.
        try {
            api.registerPhaseOne(productId, regRequest.deviceInfo, regRequest.label).execute();
            EventPoster.post(new IntStringHolder(IntStringHolder.IntStringConstants.SUCCESS, regRequest.label));
        } catch (Exception e) {
            EventPoster.post(new IntStringHolder(IntStringHolder.IntStringConstants.FAILURE, regRequest.label));
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_REG_PHASE_ONE);
    }

    public final void registerPhaseTwo(final RequestAPI api,
                                       final String productId,
                                       final StringPairHolder codeMsisdn) {
        RegisterPhaseTwoResponse response;
        try {
            // The referrer comes from Account preferences under the registration manager's key,
            // and null is sent when none is stored.
            String referrer = Account.getInstance(context).prefs.getString("com.veldetia.smpl.registration.RegistrationManager.REFERRER_KEY", null);
            response = api.registerPhaseTwo(productId, new UselessEmptyPojo(), codeMsisdn.second, referrer).execute().body();
        } catch (Exception e) {
            response = null;
        }
        // Both reginfo and syncinfo must be present: the first is registered, and the second seeds
        // the first sync in onRegistrationEvent. An exception or a partial response posts the
        // FAILURE IntHolder instead.
        if (response != null && response.getReginfo() != null && response.getSyncinfo() != null) {
            RegInfo reg = response.getReginfo();
            try {
                // regid and regkey are kept encrypted with the phone number
                String salt = RegInfoCrypto.generateSalt();
                reg.setSalt(salt);
                // codeMsisdn.second, the same value sent to the server above, is the msisdn used
                // for key derivation. Decrypting later needs that value and the stored salt.
                reg.setRegid(RegInfoCrypto.encrypt(reg.getRegid(), salt, codeMsisdn.second));
                reg.setRegkey(RegInfoCrypto.encrypt(reg.getRegkey(), salt, codeMsisdn.second));
            } catch (NetworkException e) {
                // If making the salt or either encryption fails, registration goes ahead with the
                // RegInfo object taken from the response.
                reg = response.getReginfo();
            }
            RegInfoHolder.reset();
            // This message string is the one onRegistrationEvent switches on, and the RegSyncPair
            // travels along as the result's data.
            registrationHandler.register(registrationHandler.new RegistrationRequest(reg,
                    "com.veldetia.smpl.net.NetworkRequestHandler.REGISTER_PHASE_TWO_CODE",
                    new RegSyncPair(reg, response.getSyncinfo())), this);
        } else {
            EventPoster.post(new IntHolder(IntHolder.IntConstants.FAILURE));
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_REG_PHASE_TWO);
    }

    public final void onRegistrationEvent(RegistrationHandler.RegistrationResult event) {
        switch (event.message) {
            case "com.veldetia.smpl.net.NetworkRequestHandler.REGISTER_PHASE_TWO_CODE":
                // Only a COMPLETE result with data starts the sync; any other status or message
                // falls through without action.
                if (RegistrationHandler.RegistrationResult.ResultStatus.COMPLETE.equals(event.status)
                        && event.data != null) {
                    RegSyncPair data = (RegSyncPair) event.data;
                    // Null data makes onSyncEvent skip the reward and refund comparison for this
                    // first sync, because there is no earlier snapshot.
                    SyncHandler.SyncRequest req = new SyncHandler.SyncRequest(data.sync,
                            "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE", null);
                    syncHandler.sync(req, instance, eventRouter);
                    AppEvent regKeyStored = new AppEvent(AppEvent.AppEventType.REG_KEY_STORED);
                    org.greenrobot.eventbus.EventBus.getDefault().post(regKeyStored);
                    data.reg.getTchash();
                }
                break;
            default:
                break;
        }
    }

    public final com.evernote.android.job.Job.Result syncData(final RequestAPI api,
                                                         final String productId,
                                                         final boolean isFullSyncRequest) {
        // An unregistered client gets FAILURE without any network call, and its job type is still
        // marked done.
        if (!Account.getInstance(context).isRegistered()) {
            ClientNetworkJob.markDone(isFullSyncRequest ? ClientNetworkJob.TYPE_FULL_SYNC
                    : ClientNetworkJob.TYPE_SYNC);
            return com.evernote.android.job.Job.Result.FAILURE;
        }
        SyncInfo syncInfo;
        String errorName = "";
        try {
            // Sends the stored config version and client hash with the request. isFullSyncRequest
            // also decides which job type is marked done.
            syncInfo = api.sync(productId, isFullSyncRequest, DatabaseHelper.getInstance(context).getConfigVersion(), DatabaseHelper.getInstance(context).getClientHash()).execute().body();
        } catch (Exception e) {
            // the error message carries the name of a string resource
            errorName = e.getMessage();
            syncInfo = null;
        }
        // A response with a null or empty packet list counts as a failed sync, the same as an
        // exception.
        boolean syncSuccess = syncInfo != null && syncInfo.getPackets() != null
                && !syncInfo.getPackets().isEmpty();
        if (!syncSuccess) {
            ClientNetworkJob.markDone(isFullSyncRequest ? ClientNetworkJob.TYPE_FULL_SYNC
                    : ClientNetworkJob.TYPE_SYNC);
            // getMessage() may be null, hence the null check. getIdentifier returns 0 for a name
            // that is not a string resource, which matches no case and yields FAILURE.
            if (errorName != null && !errorName.isEmpty()) {
                int errResId = context.getResources().getIdentifier(errorName, "string", context.getPackageName());
                // Only these four errors ask the scheduler to retry. For example, a message naming
                // err_refused resolves to that resource id and returns RESCHEDULE, while any other
                // name returns FAILURE.
                switch (errResId) {
                    case R.string.err_internal_server:
                    case R.string.err_refused:
                    case R.string.err_service_unavailable:
                    case R.string.err_unknown:
                        return com.evernote.android.job.Job.Result.RESCHEDULE;
                }
            }
            return com.evernote.android.job.Job.Result.FAILURE;
        }
        // The counters are built from the packets held before this sync is applied. Their code is
        // null, so onSyncEvent makes no purchase adjustment.
        SyncHandler.SyncRequest req = new SyncHandler.SyncRequest(syncInfo,
                "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE",
                new PurchaseCounters(null, PacketManager.getInstance(context).getAllPackets()));
        syncHandler.sync(req, instance, eventRouter);
        ClientNetworkJob.markDone(isFullSyncRequest ? ClientNetworkJob.TYPE_FULL_SYNC
                : ClientNetworkJob.TYPE_SYNC);
        return com.evernote.android.job.Job.Result.SUCCESS;
    }

    public final void purchase(final RequestAPI api, final String productId, final PacketMetaHolder purchase) {
        SyncInfo syncInfo;
        try {
            syncInfo = api.purchase(productId, purchase.m, purchase.p.getId(), PacketManager.hasValue(purchase.p)).execute().body();
        } catch (Exception e) {
            syncInfo = null;
        }
        // Unlike syncData, this accepts any non-null SyncInfo, even one without packets. A null
        // body or an exception posts BUY_FAILED.
        if (syncInfo != null) {
            // The counters use the duration of purchase.p as their code, so onSyncEvent can
            // discount the one reward or refund this purchase is expected to use.
            SyncHandler.SyncRequest req = new SyncHandler.SyncRequest(syncInfo,
                    "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE",
                    new PurchaseCounters(purchase.p.getDuration(), PacketManager.getInstance(context).getAllPackets()));
            syncHandler.sync(req, instance, eventRouter);
        } else {
            EventPoster.post(new AppEvent(AppEvent.AppEventType.BUY_FAILED));
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_PURCHASE);
    }

    public final void onSyncEvent(SyncHandler.SyncResult event) {
        // Within this class, data is null for the registration sync and is a PurchaseCounters for
        // syncData and purchase.
        if (event.data != null) {
            List<Packet> packets = PacketManager.getInstance(context).getAllPackets();
            PurchaseCounters counters = (PurchaseCounters) event.data;
            boolean rewardsPending = false;
            boolean refundsPending = false;
            if ("com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE".equals(event.message) &&
                    SyncHandler.SyncResult.SyncStatus.COMPLETE.equals(event.status)) {
                String code = counters.code;
                Map<String, Integer> rewardsMap = counters.rewards;
                Map<String, Integer> refundsMap = counters.refunds;
                // Takes one reward for the purchased duration if any remain, otherwise one refund,
                // so that expected drop is not counted. Example: snapshot rewards {X=2} with code
                // X becomes {X=1}; if the synced packet X still reports 2 rewards, then 2 > 1
                // marks rewards as pending.
                if (!code.isEmpty()) {
                    Integer rewards = rewardsMap.get(code);
                    Integer refunds = refundsMap.get(code);
                    if (rewards != null && rewards > 0) {
                        rewardsMap.put(code, --rewards);
                    } else if (refunds != null && refunds > 0) {
                        refundsMap.put(code, --refunds);
                    }
                }
            }
            // Compares each current packet with the snapshot by duration. Durations missing from
            // the snapshot are skipped, and only increases count, so a packet going from 3 rewards
            // to 1 sets nothing.
            for (Packet p : packets) {
                Integer rewardCount = counters.rewards.get(p.getDuration());
                Integer refundCount = counters.refunds.get(p.getDuration());
                if (rewardCount != null && p.getRewards() > rewardCount) {
                    rewardsPending = true;
                }
                if (refundCount != null && p.getRefunds() > refundCount) {
                    refundsPending = true;
                }
            }
            // Each flag schedules its notification id at most once per event, however many packets
            // changed.
            if (rewardsPending) {
                TimedNotificationJob.scheduleNotification(context, 22223333);
            }
            if (refundsPending) {
                TimedNotificationJob.scheduleNotification(context, 22223344);
            }
        }
        switch (event.message) {
            case "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE":
                if (SyncHandler.SyncResult.SyncStatus.COMPLETE.equals(event.status)) {
                    PacketManager mgr = PacketManager.getInstance(context);
                    // PacketManager.purchasedPacket must be non-null here, because its type is
                    // read directly.
                    PacketType ptype = PacketType.fromTypeName(mgr.purchasedPacket.getType());

                    if (PacketType.CONNECTIVITY.equals(ptype) || PacketType.BUNDLE.equals(ptype)) {
                        List<ActivePacket> ps = mgr.getActivePacketsOf(ptype);
                        // The last active packet of the bought type is tallied. An empty list, or
                        // a duration that parses to zero or less, skips the tally.
                        PacketCommon latest = ps.isEmpty() ? null : ps.get(ps.size() - 1);
                        long purchasedPackDuration = latest == null ? -1L : IsoDateUtils.parsePeriodMillis(latest.getDuration());
                        if (purchasedPackDuration > 0) {
                            if (PacketType.CONNECTIVITY.equals(ptype) || PacketType.BUNDLE.equals(ptype)) {
                                Long key = purchasedPackDuration;
                                // mostBought maps a duration in milliseconds to the number of
                                // purchases with that duration. A missing key starts at 0, so the
                                // first purchase stores 1.
                                Integer freq = mgr.mostBought.get(key);
                                int initVal = (freq != null) ? freq : 0;
                                mgr.mostBought.put(key, initVal + 1);

                                // keep at most 50 durations, dropping the least bought one
                                if (mgr.mostBought.size() > 50) {
                                    // Scans for the smallest count and skips null counts. On a
                                    // tie, the first entry in the map's iteration order is
                                    // removed, and the entry just added at count 1 can itself be
                                    // the one removed.
                                    int minOcc = Integer.MAX_VALUE;
                                    long minKey = 0;
                                    for (Map.Entry<Long, Integer> entry : mgr.mostBought.entrySet()) {
                                        Integer occ = entry.getValue();
                                        if (occ != null && occ < minOcc) {
                                            minKey = entry.getKey();
                                            minOcc = occ;
                                        }
                                    }
                                    mgr.mostBought.remove(minKey);
                                }
                                // Saved after every tally, whether or not an entry was removed.
                                mgr.saveMostBought();
                            }
                        }
                    }
                    // A completed purchase is also a completed sync, so it posts SYNC_SUCCESS and
                    // clears the consumed pokes, as the SYNC_CODE case does, before the
                    // purchase-specific steps.
                    AppEvent syncSuccess = new AppEvent(AppEvent.AppEventType.SYNC_SUCCESS);
                    org.greenrobot.eventbus.EventBus.getDefault().post(syncSuccess);
                    PokeTracker.getInstance(context).consumed.clear();

                    AppEvent purchSuccess = new AppEvent(AppEvent.AppEventType.BUY_SUCCESS);
                    org.greenrobot.eventbus.EventBus.getDefault().post(purchSuccess);
                    PokeNotifier.getInstance(context).clearNotification(11223344);
                    if (FeatureCache.getInstance(context).isEnabled(R.bool.notify_expired)) {
                        PokeNotifier.getInstance(context).clearNotification(22334455);
                    }
                    // Here 66554433 is scheduled only for a completed purchase, while the sync
                    // case below schedules it whatever the status.
                    TimedNotificationJob.scheduleNotification(context, 66554433);
                }
                break;
            case "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE":
                if (SyncHandler.SyncResult.SyncStatus.COMPLETE.equals(event.status)) {
                    AppEvent syncSuccess = new AppEvent(AppEvent.AppEventType.SYNC_SUCCESS);
                    org.greenrobot.eventbus.EventBus.getDefault().post(syncSuccess);
                    PokeTracker.getInstance(context).consumed.clear();
                }
                TimedNotificationJob.scheduleNotification(context, 66554433);
                break;
            default:
                break;
        }
    }

    static boolean hasConnectivity(SyncInfo info) {
        // Null-safe: a missing SyncInfo reports no connectivity packets instead of throwing.
        return info != null && PacketBundle.fromSyncInfo(info).hasPackets(PacketType.CONNECTIVITY);
    }

    public static com.evernote.android.job.Job.Result uploadLogs(final Context context,
                                               final RequestAPI api,
                                               final String productId,
                                               final boolean flush) {
        final Context appContext = context.getApplicationContext();
        boolean registered = Account.getInstance(context).isRegistered();
        // getLogs picks the files from the registered state and the flush flag. Registered clients
        // send through upload and others through preRegUpload.
        for (File log : EventLogger.getInstance(appContext).getLogs(registered, flush)) {
            // A null entry stops the loop and asks for a retry; files handled before it have
            // already been uploaded and deleted.
            if (log == null) {
                ClientNetworkJob.markDone(flush ? ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW
                        : ClientNetworkJob.TYPE_UPLOAD_LOGS);
                return com.evernote.android.job.Job.Result.RESCHEDULE;
            }
            // Any call that returns without throwing counts as uploaded, and the response status
            // is not checked.
            try {
                if (registered) {
                    RequestBody body = LogFiles.toRequestBody(log);
                    api.upload(productId, body).execute();
                } else {
                    RequestBody body = LogFiles.toRequestBody(log);
                    api.preRegUpload(productId, body).execute();
                }
            } catch (Exception e) {
                ClientNetworkJob.markDone(flush ? ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW
                        : ClientNetworkJob.TYPE_UPLOAD_LOGS);
                return com.evernote.android.job.Job.Result.RESCHEDULE;
            }
            // A file is deleted only after its upload succeeds, so one that fails is still there
            // for the next run.
            LogFiles.deleteQuietly(log);
        }
        // An empty log list comes straight here and returns SUCCESS.
        ClientNetworkJob.markDone(flush ? ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW
                : ClientNetworkJob.TYPE_UPLOAD_LOGS);
        return com.evernote.android.job.Job.Result.SUCCESS;
    }

    /**
     * No request is sent; the flag only chooses which reset job type is marked done.
     */
    public static void resetPurchases(boolean purchases) {
        ClientNetworkJob.markDone(purchases ? ClientNetworkJob.TYPE_RESET_PURCHASES
                : ClientNetworkJob.TYPE_RESET_SOFT);
    }

    public static void resetHard() {
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_RESET_HARD);
    }

    /**
     * Unregisters locally, with no RequestAPI call. It clears the account, sets a one-time flag,
     * posts UNREG_CLIENT_SUCCESS and resets the funnel, then removes the leftover notifications.
     */
    public final void unregisterClient() {
        RegistrationManager manager = RegistrationManager.getInstance(context);
        Account.getInstance(manager.context).clear();
        OneTimeFlags.setFlag(manager.context, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT");
        AppEvent unregSuccess = new AppEvent(AppEvent.AppEventType.UNREG_CLIENT_SUCCESS);
        org.greenrobot.eventbus.EventBus.getDefault().post(unregSuccess);
        RegistrationFunnel.getInstance(manager.context).reset();
        // remove every notification left over from the registered state
        PokeNotifier pokeNotifier = PokeNotifier.getInstance(manager.context);
        if (pokeNotifier.wasShown(33221100)) {
            pokeNotifier.clearNotification(33221100);
        }
        if (pokeNotifier.wasShown(11223344)) {
            pokeNotifier.clearNotification(11223344);
        }
        if (pokeNotifier.wasShown(22334455)) {
            pokeNotifier.clearNotification(22334455);
        }
        if (pokeNotifier.wasShown(99775533)) {
            pokeNotifier.clearNotification(99775533);
        }
        if (pokeNotifier.wasShown(99887766)) {
            pokeNotifier.clearNotification(99887766);
        }
        if (pokeNotifier.wasShown(12341234)) {
            pokeNotifier.clearNotification(12341234);
        }
        if (pokeNotifier.wasShown(45674567)) {
            pokeNotifier.clearNotification(45674567);
        }
        if (pokeNotifier.wasShown(22223333)) {
            pokeNotifier.clearNotification(22223333);
        }
        if (pokeNotifier.wasShown(22223344)) {
            pokeNotifier.clearNotification(22223344);
        }
        // The shown poke is replaced by an empty NotificationPoke and saved before notification
        // 66554433 is cancelled, so the saved state no longer points at a shown poke.
        if (!pokeNotifier.notification.isEmpty() && pokeNotifier.notification.isShown()) {
            pokeNotifier.notification = new NotificationPoke();
            pokeNotifier.saveState();
            NotificationManagerCompat.from(pokeNotifier.context).cancel(66554433);
        }
        // The start screen is opened only while the app is in the foreground.
        if (MainApplication.ForegroundTracker.isForeground(manager.context)) {
            NavigationHelper.openStartScreen(manager.context);
        }
        // Pending client jobs are cancelled before this job type is marked done.
        ClientNetworkJob.cancelAll();
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_UNREG_CLIENT);
    }

    public static void updateDeviceInfo(final RequestAPI api, final String productId, DeviceInfoHolder deviceInfo) {
        try {
            // Failures are swallowed: no event is posted either way, and the job is marked done,
            // so nothing here retries it.
            api.deviceInfoUpdate(productId, deviceInfo.deviceInfo).execute();
        } catch (Exception e) {
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE);
    }

    public static void fetchHistory(final RequestAPI api, final String productId) {
        HistoryPackets history;
        try {
            // A null body is treated like an exception and posts HISTORY_FAILED.
            history = api.history(productId).execute().body();
        } catch (Exception e) {
            history = null;
        }
        if (history != null) {
            EventPoster.post(history);
        } else {
            EventPoster.post(new AppEvent(AppEvent.AppEventType.HISTORY_FAILED));
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_HISTORY);
    }

    public static void fetchShareCode(final RequestAPI api, final String productId) {
        ShareCode code;
        try {
            // Posts the ShareCode itself on success, or SHARE_CODE_FAILED for an exception or a
            // null body.
            code = api.share(productId).execute().body();
        } catch (Exception e) {
            code = null;
        }
        if (code != null) {
            EventPoster.post(code);
        } else {
            EventPoster.post(new AppEvent(AppEvent.AppEventType.SHARE_CODE_FAILED));
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_GET_SHARE_CODE);
    }

    public static void topUp(final RequestAPI api, final String productId, MetaInfoHolder topupCode) {
        Balance balance;
        try {
            // topupCode.m, s1 and s2 are passed as given. On success the Balance is posted first,
            // then TOP_UP_SUCCESS.
            balance = api.topUp(productId, topupCode.m, topupCode.s1, topupCode.s2).execute().body();
        } catch (Exception e) {
            balance = null;
        }
        if (balance != null) {
            EventPoster.post(balance);
            EventPoster.post(new AppEvent(AppEvent.AppEventType.TOP_UP_SUCCESS));
        } else {
            EventPoster.post(new AppEvent(AppEvent.AppEventType.TOP_UP_FAILED));
        }
        ClientNetworkJob.markDone(ClientNetworkJob.TYPE_TOP_UP);
    }
}
