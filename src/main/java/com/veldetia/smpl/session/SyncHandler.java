/*
 * Applies a server sync response to local storage and in-memory state, then reports completion.
 * sync rebuilds the packet table from the response's packets and saves free packets, pokes,
 * config, share-and-reward data, roaming rate and properties through DatabaseHelper. It then
 * pushes config and properties to their caches and packet data to PacketManager, and records the
 * sync time both in memory and in the database. Finally it either schedules a balance job or
 * routes a Balance event, and then passes a COMPLETE result to NetworkRequests. Every step runs in
 * order on the calling thread.
 */
package com.veldetia.smpl.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.config.FeatureCache;
import com.veldetia.smpl.database.AvailabilityListType;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.database.DatabaseHelper.PacketColumns;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.EventRouter;
import com.veldetia.smpl.interaction.PacketBundle;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.NetworkRequests;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;

import java.util.ArrayList;
import java.util.List;

public final class SyncHandler {

    private final Context context;

    public SyncHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Result passed to NetworkRequests.onSyncEvent, carrying the request's message and data
     * unchanged.
     */
    public static final class SyncResult {

        public enum SyncStatus {
            COMPLETE,
            ERROR
        }

        public final SyncStatus status;

        public final String message;

        public final Object data;

        SyncResult(SyncStatus status, String message, Object data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    public static final class SyncRequest {

        final SyncInfo syncInfo;

        final String message;

        final Object data;

        public SyncRequest(SyncInfo syncInfo, String message, Object data) {
            this.syncInfo = syncInfo;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * The request's syncInfo must be non-null. No ERROR status is produced here.
     */
    public final void sync(SyncRequest request, NetworkRequests networkRequests, EventRouter eventRouter) {
        final SyncInfo syncInfo = request.syncInfo;

        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        final List<Packet> packets = syncInfo.getPackets();
        final List<Packet> freePackets = syncInfo.getFreePackets();
        final List<Poke> pokes = syncInfo.getPokes();
        final ClientConfig config = syncInfo.getClientConfig();
        final ClientProperties properties = syncInfo.getClientProperties();

        // When the response has no packets, the existing packet rows are kept rather than cleared.
        if (packets != null && !packets.isEmpty()) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Deleting every row first makes sure packets missing from the response do not survive
            // the sync.
            db.delete(PacketColumns.getTableName(), null, null);

            // One ContentValues instance is reused; each pass writes the same full set of keys, so
            // no value from an earlier packet carries into the next row.
            final ContentValues values = new ContentValues();
            for (Packet packet : packets) {
                values.put(PacketColumns.id.name(), packet.getId());
                values.put(PacketColumns.title.name(), packet.getTitle());
                values.put(PacketColumns.type.name(), packet.getType());
                values.put(PacketColumns.cost.name(), packet.getCost());
                values.put(PacketColumns.fuq.name(), packet.getFuq());
                values.put(PacketColumns.fup.name(), packet.getFup());
                // SQLite has no boolean type, so the flag is stored as 1 or 0.
                values.put(PacketColumns.extensible.name(), packet.isExtensible() ? 1 : 0);
                values.put(PacketColumns.originalcost.name(), packet.getOriginalCost());
                values.put(PacketColumns.rewards.name(), packet.getRewards());
                values.put(PacketColumns.refunds.name(), packet.getRefunds());
                values.put(PacketColumns.duration.name(), packet.getDuration());
                values.put(PacketColumns.created.name(), packet.getCreated());
                values.put(PacketColumns.units.name(), packet.getUnits());
                values.put(PacketColumns.paid.name(), packet.getPaid());
                values.put(PacketColumns.displayTitle.name(), packet.getDisplayTitle());

                String availabilityStr;
                // If serializing the availability fails, an empty list's JSON is stored instead,
                // so the packet row is still written.
                try {
                    availabilityStr = GsonHelper.toJson(dbHelper.gson, packet.getAvailability(), new AvailabilityListType(dbHelper).getType());
                } catch (JsonParseException ex) {
                    final List<Integer> empty = new ArrayList<>();
                    availabilityStr = dbHelper.gson.toJson(empty, new AvailabilityListType(dbHelper).getType());
                }
                values.put(PacketColumns.availability.name(), availabilityStr);

                // CONFLICT_REPLACE makes a later packet with the same key overwrite an earlier row
                // instead of failing the insert.
                db.insertWithOnConflict(PacketColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        dbHelper.savePackets(freePackets);

        dbHelper.savePokes(pokes);

        dbHelper.saveConfig(config);

        dbHelper.saveShareAndReward(syncInfo.getShareAndReward());

        dbHelper.saveRoamingRate(syncInfo.getRoamingRate());

        dbHelper.saveProperties(properties);

        // The in-memory caches are updated only after the same data has been written to the
        // database.
        ConfigManager.getInstance(context).updateConfig(syncInfo.getClientConfig());

        FeatureCache.getInstance(context).updateProperties(syncInfo.getClientProperties());

        PacketManager.getInstance(context).setPacketState(PacketBundle.fromSyncInfo(syncInfo));

        PacketManager.getInstance(context).setPackets(syncInfo.getPackets(), syncInfo.getFreePackets(), syncInfo.getPokes());

        final Account account = Account.getInstance(context);
        // The same timestamp goes into the Account field and, as a decimal string, into the
        // database.
        final long syncUpdateTime = account.syncUpdateTime = System.currentTimeMillis();
        DatabaseHelper.getInstance(account.context).putValue("com.veldetia,smpl.interaction.Account.SYNC_UPDATE_KEY", String.valueOf(syncUpdateTime));

        final String balanceTime = syncInfo.getBalanceTimestamp();
        final float balance = syncInfo.getBalance();
        // A balance job is scheduled only when the timestamp is null and the account is neither
        // restricted nor postpaid. In every other case, such as a restricted account with a null
        // timestamp, a Balance event is sent with whatever timestamp and balance arrived.
        if (balanceTime == null && ! (Account.getInstance(context).isRestricted() || Account.getInstance(context).isFwdPostpaid())) {
            // scheduling a balance check because the balance time is null
            ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_BALANCE, null);

        } else {
            // balance event so UI reflects updated balance data
            final Balance balanceEvent = new Balance();
            balanceEvent.setTimestamp(balanceTime);
            balanceEvent.setBalance(balance);
            // Called directly on the current thread, not posted to the main thread.
            eventRouter.onEventMainThread(balanceEvent);
        }

        networkRequests.onSyncEvent(new SyncResult(SyncResult.SyncStatus.COMPLETE, request.message, request.data));
    }

}
