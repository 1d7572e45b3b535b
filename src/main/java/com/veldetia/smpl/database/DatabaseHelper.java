/*
 * Keeps the app's local SQLite store: one process-wide helper creates nine tables, writes received
 * objects into them and reads rows back into the same object types, with nested lists and objects
 * held as JSON text through Gson. Most save methods delete a table's rows and insert the new set,
 * so each of those tables holds only the latest set; the key-value table is instead written one
 * row per key. Four values (config version, roaming version, client hash, share duration) are
 * cached in static fields, filled from the tables by the constructor or the matching getters, and
 * the save methods compare against some of them to decide whether to write. Callers reach the
 * helper only through getInstance, whose first call opens the database and builds or rebuilds the
 * schema.
 */
package com.veldetia.smpl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.veldetia.smpl.support.ParseUtil;
import com.veldetia.smpl.pojo.AvailabilityItem;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeAction;
import com.veldetia.smpl.pojo.PokeLang;
import com.veldetia.smpl.pojo.PropertyItem;
import com.veldetia.smpl.pojo.RoamingRate;
import com.veldetia.smpl.pojo.ShareAndReward;
import com.veldetia.smpl.pojo.TrafficPojo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton wrapper over one SQLite file; the constructor is private, so every caller shares the
 * one instance and the static caches below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile DatabaseHelper instance = null;
    private final long lastRowId = -1L;
    /**
     * One Gson instance reused for every JSON conversion of nested packet and poke data.
     */
    public final Gson gson;
    /**
     * Hash of the stored client property set, or the text "empty" when that table had no rows at
     * construction; saveProperties skips input whose hash equals this value.
     */
    private static String clientHash;
    /**
     * Duration text of the stored share-and-reward row, or "empty" when none was found at
     * construction; replaced by each saveShareAndReward call.
     */
    private static String shareDuration;
    /**
     * Cached roaming version, 0 at construction until getRoamingRate or saveRoamingRate sets it;
     * saveRoamingRate writes only for a higher version.
     */
    private static int roamingVersion;
    /**
     * Cached config version, 0 at construction until getConfigs or saveConfig sets it; saveConfig
     * writes only for a higher version.
     */
    private static int configVersion;
    /**
     * Set to true when onUpgrade rebuilt the tables in this process; nothing in this class sets it
     * back to false after construction.
     */
    public volatile boolean upgraded;


    private DatabaseHelper(Context context) {
        // Holds only the application context; the database file name and schema version 30 are
        // fixed here, and raising that version is what makes SQLiteOpenHelper call onUpgrade on
        // existing installs.
        super(context.getApplicationContext(), "smpldb", null, 30);
        gson = new Gson();
        configVersion = 0;
        roamingVersion = 0;
        // Assigned before the first getReadableDatabase call below, because that call may run
        // onUpgrade, and the true it sets must not be overwritten afterwards.
        upgraded = false;
        shareDuration = "empty";
        // This first getReadableDatabase call opens the file and, if needed, runs onCreate or
        // onUpgrade before the query; only the first row's duration is cached.
        Cursor cursor = getReadableDatabase().query(ShareRewardColumns.getTableName(), new String[]{ShareRewardColumns.duration.name()}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            shareDuration = cursor.getString(cursor.getColumnIndex(ShareRewardColumns.duration.name()));
        }
        cursor.close();
        // Same pattern for the client hash: the default "empty" stays when the property table has
        // no rows, for example straight after onCreate or onUpgrade.
        clientHash = "empty";
        cursor = getReadableDatabase().query(ClientPropertyColumns.getTableName(), new String[]{ClientPropertyColumns.hash.name()}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            clientHash = cursor.getString(cursor.getColumnIndex(ClientPropertyColumns.hash.name()));
        }
        cursor.close();
    }

    /**
     * Double-checked locking: the unsynchronized read covers the common case, and the second read
     * under the class lock stops two threads from both building a helper.
     */
    public static DatabaseHelper getInstance(Context context) {
        DatabaseHelper helper = instance;
        if (helper == null) {
            synchronized (DatabaseHelper.class) {
                helper = instance;
                if (helper == null) {
                    // Only the context of the very first call is used; later calls return the
                    // existing helper whatever context they pass.
                    helper = new DatabaseHelper(context);
                    instance = helper;
                }
            }
        }
        return helper;
    }

    /**
     * Builds the full packet list from the packets table just to test whether it has at least one
     * row.
     */
    public final boolean hasPackets() {
        return getPackets().size() > 0;
    }

    /**
     * Returns the cached value, which stays 0 until getConfigs or saveConfig has run in this
     * process.
     */
    public static int getConfigVersion() {
        return configVersion;
    }

    public static String getClientHash() {
        return clientHash;
    }

    public static String getShareDuration() {
        return shareDuration;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names come from the enum constants, whose toString is their name, so SQL text and
        // the name() lookups in the getters always agree; both packet tables share one layout.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PacketColumns.getTableName() + " ( " + PacketColumns.id + " TEXT , " + PacketColumns.title + " TEXT , " + PacketColumns.type + " TEXT , " + PacketColumns.availability + " TEXT , " + PacketColumns.cost + " REAL , " + PacketColumns.fuq + " INTEGER , " + PacketColumns.fup + " INTEGER , " + PacketColumns.extensible + " INTEGER , " + PacketColumns.originalcost + " REAL , " + PacketColumns.rewards + " INTEGER , " + PacketColumns.refunds + " INTEGER , " + PacketColumns.duration + " TEXT, " + PacketColumns.created + " TEXT, " + PacketColumns.units + " INTEGER, " + PacketColumns.paid + " INTEGER, " + PacketColumns.displayTitle + " TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FreePacketColumns.getTableName() + " ( " + FreePacketColumns.id + " TEXT , " + FreePacketColumns.title + " TEXT , " + FreePacketColumns.type + " TEXT , " + FreePacketColumns.availability + " TEXT , " + FreePacketColumns.cost + " REAL , " + FreePacketColumns.fuq + " INTEGER , " + FreePacketColumns.fup + " INTEGER , " + FreePacketColumns.extensible + " INTEGER , " + FreePacketColumns.originalcost + " REAL , " + FreePacketColumns.rewards + " INTEGER , " + FreePacketColumns.refunds + " INTEGER , " + FreePacketColumns.duration + " TEXT, " + FreePacketColumns.created + " TEXT, " + FreePacketColumns.units + " INTEGER, " + FreePacketColumns.paid + " INTEGER, "+ PacketColumns.displayTitle + " TEXT )");
        // usage defaults to 0 so a row inserted without usage still reads back as zero rather than
        // null.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TrafficColumns.getTableName()+ " ( " + TrafficColumns.appPackage + " TEXT , " + TrafficColumns.hour + " LONG , " + TrafficColumns.network + " TEXT , " + TrafficColumns.usage + " LONG DEFAULT 0 )");
        // Creates an index named "hour_idx" on traffic.hour, which serves the equality lookup in
        // getTraffic.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + TrafficColumns.hour.name().concat("_idx") + " ON " + TrafficColumns.getTableName() + "(" + TrafficColumns.hour + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PokeColumns.getTableName() + " ( " + PokeColumns.id + " TEXT , " + PokeColumns.title + " TEXT , " + PokeColumns.type + " TEXT , " + PokeColumns.globaldiscount + " INTEGER , " + PokeColumns.icon + " TEXT , " + PokeColumns.packetids + " TEXT , " + PokeColumns.target + " TEXT , " + PokeColumns.action + " TEXT , " + PokeColumns.priority + " INTEGER , " + PokeColumns.langs + " TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ConfigColumns.getTableName() + " ( " + ConfigColumns.version + " TEXT , " + ConfigColumns.name + " TEXT , " + ConfigColumns.value + " TEXT , " + ConfigColumns.type + " TEXT , " + ConfigColumns.enabled + " INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ClientPropertyColumns.getTableName() + " ( " + ClientPropertyColumns.hash + " TEXT , " + ClientPropertyColumns.name + " TEXT , " + ClientPropertyColumns.enabled + " INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + RoamingRateColumns.getTableName() + " ( " + RoamingRateColumns.cost + " REAL , " + RoamingRateColumns.unit + " TEXT , " + RoamingRateColumns.version + " INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ShareRewardColumns.getTableName() + " ( " + ShareRewardColumns.duration + " TEXT , " + ShareRewardColumns.title + " TEXT )");
        // The unique constraint on key is what lets putValue's CONFLICT_REPLACE overwrite an
        // existing entry instead of adding a second row for the same key.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KeyValueColumns.getTableName() + " ( " + KeyValueColumns.key + " TEXT unique, " + KeyValueColumns.value + " TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the schema version rises; lowering it falls to SQLiteOpenHelper's default
        // onDowngrade, which throws.
        if (newVersion > oldVersion) {
            // the key-value table is not dropped, so stored values survive an upgrade
            String dropTable = "DROP TABLE IF EXISTS ";
            db.execSQL((new StringBuilder(dropTable)).append(PacketColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(FreePacketColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(TrafficColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(PokeColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(ConfigColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(ClientPropertyColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(RoamingRateColumns.getTableName()).toString());
            db.execSQL((new StringBuilder(dropTable)).append(ShareRewardColumns.getTableName()).toString());
            // Recreates every dropped table empty; CREATE TABLE IF NOT EXISTS leaves the kept
            // key-value table as it is.
            onCreate(db);
            // Reached from the constructor's first database access, so the flag is already true by
            // the time getInstance returns.
            upgraded = true;
        }
    }

    /**
     * Null or empty input leaves the stored rows untouched; otherwise the freePackets table is
     * cleared and refilled with one row per packet, and getFreePackets reads those rows back.
     */
    public final void savePackets(List<Packet> packets) {
        if (packets != null && !packets.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(FreePacketColumns.getTableName(), null, null);
            // One ContentValues is reused for every row; each put overwrites the same key, so
            // every column is set again for each packet before its insert.
            ContentValues values = new ContentValues();
            Packet packet;
            // The insert sits in the loop's update clause, so it runs after each body has filled
            // the values, including for the last packet; with no unique column here,
            // CONFLICT_REPLACE acts as a plain insert.
            for (Iterator<Packet> iterator = packets.iterator(); iterator.hasNext(); db.insertWithOnConflict(FreePacketColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE)) {
                packet = iterator.next();
                values.put(FreePacketColumns.id.name(), packet.getId());
                values.put(FreePacketColumns.title.name(), packet.getTitle());
                values.put(FreePacketColumns.type.name(), packet.getType());
                values.put(FreePacketColumns.cost.name(), packet.getCost());
                values.put(FreePacketColumns.fuq.name(), packet.getFuq());
                values.put(FreePacketColumns.fup.name(), packet.getFup());
                values.put(FreePacketColumns.extensible.name(), packet.isExtensible() ? 1 : 0);
                values.put(FreePacketColumns.originalcost.name(), packet.getOriginalCost());
                values.put(FreePacketColumns.rewards.name(), packet.getRewards());
                values.put(FreePacketColumns.refunds.name(), packet.getRefunds());
                values.put(FreePacketColumns.duration.name(), packet.getDuration());
                values.put(FreePacketColumns.created.name(), packet.getCreated());
                values.put(FreePacketColumns.units.name(), packet.getUnits());
                values.put(FreePacketColumns.paid.name(), packet.getPaid());
                values.put(FreePacketColumns.displayTitle.name(), packet.getDisplayTitle());
                String availability;
                try {
                    // Availability is stored as JSON text of a List<AvailabilityItem> so the
                    // nested list fits one TEXT column.
                    availability = GsonHelper.toJson(gson, packet.getAvailability(), new TypeToken<List<AvailabilityItem>>() {
                    }.getType());
                } catch (JsonParseException ex) {
                    // If serializing fails, an empty JSON list is stored instead, so the row is
                    // still written and reads back as an empty availability list.
                    availability = gson.toJson(new ArrayList(), new TypeToken<List<AvailabilityItem>>() {
                    }.getType());
                }
                values.put(FreePacketColumns.availability.name(), availability);
            }

        }
    }

    /**
     * A null list leaves the table alone, but an empty list clears it, since the delete runs
     * before the loop finds nothing to insert.
     */
    public final void savePokes(List<Poke> list) {
        if (list != null) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete(PokeColumns.getTableName(), null, null);
            ContentValues values = new ContentValues();
            Poke poke;
            for (Iterator<Poke> iterator = list.iterator(); iterator.hasNext(); ) {
                poke = iterator.next();
                values.put(PokeColumns.id.name(), poke.getId());
                values.put(PokeColumns.title.name(), poke.getTitle());
                values.put(PokeColumns.type.name(), poke.getType());
                values.put(PokeColumns.globaldiscount.name(), poke.getGlobaldiscount());
                values.put(PokeColumns.icon.name(), poke.getIcon());
                values.put(PokeColumns.priority.name(), poke.getPriority());
                // The four nested fields are turned into JSON before the insert; if any conversion
                // throws, the insert is skipped and that poke is not stored, while the others
                // still are.
                try {
                    values.put(PokeColumns.packetids.name(), GsonHelper.toJson(gson, poke.getPacketids(), new TypeToken<List<String>>() {
                    }.getType()));
                    values.put(PokeColumns.target.name(), GsonHelper.toJson(gson, poke.getTargets(), new TypeToken<List<String>>() {
                    }.getType()));
                    values.put(PokeColumns.action.name(), GsonHelper.toJson(gson, poke.getAction(), new TypeToken<PokeAction>() {
                    }.getType()));
                    values.put(PokeColumns.langs.name(), GsonHelper.toJson(gson, poke.getPokeLangs(), new TypeToken<List<PokeLang>>() {
                    }.getType()));
                    // Inserted inside the try, so only pokes whose JSON fields all converted reach
                    // the table; there is no unique column, so every call adds a row.
                    database.insertWithOnConflict(PokeColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (JsonParseException ex) {
                    continue;
                }
            }
        }
    }

    /**
     * Writes only when the incoming version is above the cached one and the item list is
     * non-empty. Example: cached 4, incoming 5 with three items clears the table, stores three
     * rows and sets the cache to 5; incoming 4 or 3 changes nothing.
     */
    public final void saveConfig(ClientConfig clientconfig) {
        if (clientconfig != null && clientconfig.getVersion() > configVersion && clientconfig.getConfigs() != null && !clientconfig.getConfigs().isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(ConfigColumns.getTableName(), null, null);
            ContentValues values = new ContentValues();
            // The cache is updated before the loop so every inserted row carries the new version,
            // which getConfigs later reads back into the cache.
            configVersion = clientconfig.getVersion();
            for (Iterator<ConfigItem> iterator = clientconfig.getConfigs().iterator(); iterator.hasNext(); db.insertWithOnConflict(ConfigColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE)) {
                ConfigItem configitem = iterator.next();
                // The int version goes into a TEXT column; getConfigs reads it back with getInt.
                values.put(ConfigColumns.version.name(), configVersion);
                values.put(ConfigColumns.name.name(), configitem.getName());
                values.put(ConfigColumns.value.name(), configitem.getValue());
                values.put(ConfigColumns.type.name(), configitem.getType());
                // Booleans are stored as 1 or 0; getConfigs treats only 1 as enabled.
                values.put(ConfigColumns.enabled.name(), configitem.getEnabled() ? 1 : 0);
            }

        }
    }

    /**
     * Writes only for a non-null hash that differs from the cached one and a non-empty property
     * list. Example: cached "a1" and incoming "a1" does nothing; incoming "b2" replaces every row
     * and the cache becomes "b2".
     */
    public final void saveProperties(ClientProperties clientproperties) {
        if (clientproperties != null && clientproperties.getHash() != null && !clientproperties.getHash().equals(clientHash) && clientproperties.getProperties() != null && !clientproperties.getProperties().isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(ClientPropertyColumns.getTableName(), null, null);
            ContentValues values = new ContentValues();
            // Set before the loop so every row is stamped with the new hash, which is what the
            // constructor and getProperties read back from the first row.
            clientHash = clientproperties.getHash();
            for(Iterator<PropertyItem> iterator = clientproperties.getProperties().iterator(); iterator.hasNext(); db.insertWithOnConflict(ClientPropertyColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE)){
                PropertyItem propertyitem = iterator.next();
                values.put(ClientPropertyColumns.hash.name(), clientHash);
                values.put(ClientPropertyColumns.name.name(), propertyitem.getName());
                values.put(ClientPropertyColumns.enabled.name(), propertyitem.isEnabled() ? 1 : 0);
            }

        }
    }

    /**
     * Keeps a single row. Example: cached version 2 and incoming 2 writes nothing; incoming 3
     * replaces the row and the cache becomes 3. The cache starts at 0 each process until
     * getRoamingRate or a save sets it.
     */
    public final void saveRoamingRate(RoamingRate roamingRate) {
        if (roamingRate != null && roamingRate.getVersion() > roamingVersion) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(RoamingRateColumns.getTableName(), null, null);
            ContentValues values = new ContentValues();
            values.put(RoamingRateColumns.cost.name(), roamingRate.getCost());
            values.put(RoamingRateColumns.unit.name(), roamingRate.getUnit());
            values.put(RoamingRateColumns.version.name(), roamingRate.getVersion());
            db.insertWithOnConflict(RoamingRateColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The cache is updated only after the insert, so the next call compares against the
            // version just stored.
            roamingVersion = roamingRate.getVersion();
        }
    }

    /**
     * No version check: any non-null duration replaces the single stored row, the title may be
     * null, and the cached duration follows it.
     */
    public final void saveShareAndReward(ShareAndReward shareAndReward) {
        if (shareAndReward != null && shareAndReward.getDuration() != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(ShareRewardColumns.getTableName(), null, null);
            ContentValues values = new ContentValues();
            values.put(ShareRewardColumns.duration.name(), shareAndReward.getDuration());
            values.put(ShareRewardColumns.title.name(), shareAndReward.getTitle());
            db.insertWithOnConflict(ShareRewardColumns.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            shareDuration = shareAndReward.getDuration();
        }
    }

    /**
     * Reads every row of the packets table into Packet objects; an empty table gives an empty
     * list, never null.
     */
    public final List<Packet> getPackets() {
        ArrayList<Packet> list = new ArrayList();
        Cursor cursor = getReadableDatabase().query(PacketColumns.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Packet packet = new Packet();
                packet.setId(cursor.getString(cursor.getColumnIndex(PacketColumns.id.name())));
                packet.setTitle(cursor.getString(cursor.getColumnIndex(PacketColumns.title.name())));
                packet.setType(cursor.getString(cursor.getColumnIndex(PacketColumns.type.name())));
                try {
                    // Availability JSON that fails to parse becomes an empty list instead of
                    // dropping the whole packet.
                    packet.setAvailability(GsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PacketColumns.availability.name())), new TypeToken<List<AvailabilityItem>>() {
                    }.getType()));
                } catch (JsonParseException ex) {
                    packet.setAvailability(new ArrayList());
                }
                packet.setCost(cursor.getFloat(cursor.getColumnIndex(PacketColumns.cost.name())));
                packet.setFuq(cursor.getInt(cursor.getColumnIndex(PacketColumns.fuq.name())));
                packet.setFup(cursor.getInt(cursor.getColumnIndex(PacketColumns.fup.name())));
                boolean extensible = false;
                // Only a stored 1 maps to true; any other number reads as not extensible.
                if (cursor.getInt(cursor.getColumnIndex(PacketColumns.extensible.name())) == 1) {
                    extensible = true;
                }
                packet.setExtensible(extensible);
                packet.setOriginalcost(cursor.getFloat(cursor.getColumnIndex(PacketColumns.originalcost.name())));
                packet.setRewards(cursor.getInt(cursor.getColumnIndex(PacketColumns.rewards.name())));
                packet.setRefunds(cursor.getInt(cursor.getColumnIndex(PacketColumns.refunds.name())));
                packet.setDuration(cursor.getString(cursor.getColumnIndex(PacketColumns.duration.name())));
                packet.setCreated(cursor.getString(cursor.getColumnIndex(PacketColumns.created.name())));
                packet.setUnits(cursor.getInt(cursor.getColumnIndex(PacketColumns.units.name())));
                packet.setPaid(cursor.getInt(cursor.getColumnIndex(PacketColumns.paid.name())));
                packet.setDisplayTitle(cursor.getString(cursor.getColumnIndex(PacketColumns.displayTitle.name())));
                list.add(packet);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Same mapping as getPackets, applied to the freePackets table that savePackets fills.
     */
    public final List<Packet> getFreePackets() {
        ArrayList<Packet> list = new ArrayList();
        Cursor cursor = getReadableDatabase().query(FreePacketColumns.getTableName(), null, null, null, null, null,null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Packet packet = new Packet();
                packet.setId(cursor.getString(cursor.getColumnIndex(FreePacketColumns.id.name())));
                packet.setTitle(cursor.getString(cursor.getColumnIndex(FreePacketColumns.title.name())));
                packet.setType(cursor.getString(cursor.getColumnIndex(FreePacketColumns.type.name())));
                try {
                    packet.setAvailability(GsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(FreePacketColumns.availability.name())), new TypeToken<List<AvailabilityItem>>() {
                    }.getType()));
                } catch (JsonParseException ex) {
                    packet.setAvailability(new ArrayList());
                }
                packet.setCost(cursor.getFloat(cursor.getColumnIndex(FreePacketColumns.cost.name())));
                packet.setFuq(cursor.getInt(cursor.getColumnIndex(FreePacketColumns.fuq.name())));
                packet.setFup(cursor.getInt(cursor.getColumnIndex(FreePacketColumns.fup.name())));
                boolean extensible = false;
                if (cursor.getInt(cursor.getColumnIndex(FreePacketColumns.extensible.name())) == 1) {
                    extensible = true;
                }
                packet.setExtensible(extensible);
                packet.setOriginalcost(cursor.getFloat(cursor.getColumnIndex(FreePacketColumns.originalcost.name())));
                packet.setRewards(cursor.getInt(cursor.getColumnIndex(FreePacketColumns.rewards.name())));
                packet.setRefunds(cursor.getInt(cursor.getColumnIndex(FreePacketColumns.refunds.name())));
                packet.setDuration(cursor.getString(cursor.getColumnIndex(FreePacketColumns.duration.name())));
                packet.setCreated(cursor.getString(cursor.getColumnIndex(FreePacketColumns.created.name())));
                packet.setUnits(cursor.getInt(cursor.getColumnIndex(FreePacketColumns.units.name())));
                packet.setPaid(cursor.getInt(cursor.getColumnIndex(FreePacketColumns.paid.name())));
                packet.setDisplayTitle(cursor.getString(cursor.getColumnIndex(FreePacketColumns.displayTitle.name())));
                list.add(packet);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Rebuilds pokes from the table, parsing the four JSON columns back into lists and an action
     * object; rows whose JSON fails to parse are left out of the result.
     */
    public final List<Poke> getPokes() {
        ArrayList<Poke> pokes = new ArrayList();
        Cursor cursor = getReadableDatabase().query(PokeColumns.getTableName(), null, null, null, null, null,null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Poke poke = new Poke();
                poke.setId(cursor.getString(cursor.getColumnIndex(PokeColumns.id.name())));
                poke.setTitle(cursor.getString(cursor.getColumnIndex(PokeColumns.title.name())));
                poke.setType(cursor.getString(cursor.getColumnIndex(PokeColumns.type.name())));
                poke.setGlobaldiscount(cursor.getInt(cursor.getColumnIndex(PokeColumns.globaldiscount.name())));
                poke.setIcon(cursor.getString(cursor.getColumnIndex(PokeColumns.icon.name())));
                poke.setPriority(cursor.getInt(cursor.getColumnIndex(PokeColumns.priority.name())));
                try {
                    poke.setPacketids(GsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeColumns.packetids.name())), new TypeToken<List<String>>() {
                    }.getType()));
                    poke.setTargets(GsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeColumns.target.name())), new TypeToken<List<String>>() {
                    }.getType()));
                    poke.setAction(GsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeColumns.action.name())), new TypeToken<PokeAction>() {
                    }.getType()));
                    poke.setPokeLangs(GsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeColumns.langs.name())), new TypeToken<List<PokeLang>>() {
                    }.getType()));
                    pokes.add(poke);
                } catch (JsonParseException ex) {
                    // In a do-while, continue jumps to the moveToNext condition, so the cursor
                    // still advances past the bad row and the loop cannot repeat it.
                    continue;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pokes;
    }

    /**
     * Returns every stored config item and, as a side effect, reloads the cached config version
     * that saveConfig compares against.
     */
    public final List<ConfigItem> getConfigs() {
        ArrayList<ConfigItem> configitems = new ArrayList();
        Cursor cursor = getReadableDatabase().query(ConfigColumns.getTableName(), null, null, null, null, null,null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // every row carries the same version; take it from the first one
                if (cursor.isFirst()) {
                    // Only on the first row, so an empty table leaves the cache as it was.
                    configVersion = cursor.getInt(cursor.getColumnIndex(ConfigColumns.version.name()));
                }
                ConfigItem configitem = new ConfigItem();
                configitem.setName(cursor.getString(cursor.getColumnIndex(ConfigColumns.name.name())));
                configitem.setValue(cursor.getString(cursor.getColumnIndex(ConfigColumns.value.name())));
                configitem.setType(cursor.getString(cursor.getColumnIndex(ConfigColumns.type.name())));
                // Only a stored 1 reads as enabled, mirroring the 1 or 0 written by saveConfig.
                configitem.setEnabled(cursor.getInt(cursor.getColumnIndex(ConfigColumns.enabled.name())) == 1);
                configitems.add(configitem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return configitems;
    }

    /**
     * Returns a new RoamingRate in every case; with an empty table its fields keep their defaults
     * and the cached version is not touched.
     */
    public final RoamingRate getRoamingRate() {
        RoamingRate roamingrate = new RoamingRate();
        Cursor cursor = getReadableDatabase().query(RoamingRateColumns.getTableName(), null, null, null, null, null,null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Refreshes the cache from the stored row, so a later saveRoamingRate writes only a
            // version above this one.
            roamingVersion = cursor.getInt(cursor.getColumnIndex(RoamingRateColumns.version.name()));
            roamingrate.setVersion(roamingVersion);
            roamingrate.setCost(cursor.getFloat(cursor.getColumnIndex(RoamingRateColumns.cost.name())));
            roamingrate.setUnit(cursor.getString(cursor.getColumnIndex(RoamingRateColumns.unit.name())));
        }
        cursor.close();
        return roamingrate;
    }

    /**
     * Returns every stored property and reloads the cached client hash from the first row, keeping
     * saveProperties' comparison in step with the table.
     */
    public final List<PropertyItem> getProperties() {
        ArrayList<PropertyItem> propertyitems = new ArrayList();
        Cursor cursor = getReadableDatabase().query(ClientPropertyColumns.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.isFirst()) {
                    clientHash = cursor.getString(cursor.getColumnIndex(ClientPropertyColumns.hash.name()));
                }
                PropertyItem propertyitem = new PropertyItem();
                propertyitem.setName(cursor.getString(cursor.getColumnIndex(ClientPropertyColumns.name.name())));
                // Only a stored 1 reads as enabled, matching the 1 or 0 written by saveProperties.
                propertyitem.setEnabled(1 == cursor.getInt(cursor.getColumnIndex(ClientPropertyColumns.enabled.name())));
                propertyitems.add(propertyitem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return propertyitems;
    }

    /**
     * Returns the traffic rows for exactly one hour value, passed as a bound argument; an hour
     * with no rows gives an empty list.
     */
    public final ArrayList<TrafficPojo> getTraffic(long hour) {
        ArrayList<TrafficPojo> trafficpojos = new ArrayList();
        Cursor cursor = getReadableDatabase().query(TrafficColumns.getTableName(), null, TrafficColumns.hour.name() + " = ? ", new String[]{String.valueOf(hour)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                TrafficPojo trafficpojo = new TrafficPojo();
                trafficpojo.setPackageName(cursor.getString(cursor.getColumnIndex(TrafficColumns.appPackage.name())));
                trafficpojo.setNetwork(cursor.getString(cursor.getColumnIndex(TrafficColumns.network.name())));
                trafficpojo.setHour(cursor.getLong(cursor.getColumnIndex(TrafficColumns.hour.name())));
                trafficpojo.setUsage(cursor.getLong(cursor.getColumnIndex(TrafficColumns.usage.name())));
                trafficpojos.add(trafficpojo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return trafficpojos;
    }

    /**
     * Upserts one entry: because key is unique, writing an existing key replaces its row, so each
     * key holds only its last value, and this table survives onUpgrade.
     */
    public final void putValue(String key, String value) {
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        ContentValues contentvalues = new ContentValues();
        contentvalues.put(KeyValueColumns.key.name(), key);
        contentvalues.put(KeyValueColumns.value.name(), value);
        sqlitedatabase.insertWithOnConflict(KeyValueColumns.getTableName(), null, contentvalues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A missing key or a stored null value gives 0; otherwise the text is handed to
     * ParseUtil.parseLong.
     */
    public final long getLong(String key) {

        String value = null;
        Cursor cursor = getReadableDatabase().query(KeyValueColumns.getTableName(), null, KeyValueColumns.key.name() + " = ? ", new String[]{
                key
        }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(KeyValueColumns.value.name()));
        }
        cursor.close();
        // The 0 fallback means callers cannot tell a missing key from a stored zero.
        return value != null ? ParseUtil.parseLong(value) : 0L;
    }

    /**
     * A missing key or null value returns defaultValue directly; stored text goes to
     * ParseUtil.parseIntOrDefault with the same default.
     */
    public final int getInt(String key, int defaultValue) {

        String value = null;
        Cursor cursor = getReadableDatabase().query(KeyValueColumns.getTableName(), null, KeyValueColumns.key.name() + " = ? ", new String[]{
                key
        }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(KeyValueColumns.value.name()));
        }
        cursor.close();
        return value != null ? ParseUtil.parseIntOrDefault(value, defaultValue) : defaultValue;
    }

    /**
     * Returns the stored text as is, or defaultValue when the key is missing or its value is null.
     */
    public final String getString(String key, String defaultValue) {

        String value = null;
        Cursor cursor = getReadableDatabase().query(KeyValueColumns.getTableName(), null, KeyValueColumns.key.name() + " = ? ", new String[]{
                key
        }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(KeyValueColumns.value.name()));
        }
        cursor.close();
        return value != null ? value : defaultValue;
    }

    /**
     * Column names of the packets table; each constant's name is the column name, so renaming or
     * adding one changes the schema and needs a higher database version so onUpgrade rebuilds the
     * table.
     */
    public enum PacketColumns {
        id,
        title,
        type,
        availability,
        cost,
        fuq,
        fup,
        extensible,
        originalcost,
        rewards,
        refunds,
        duration,
        created,
        units,
        paid,
        displayTitle;

        public static String getTableName() {
            return "packets";
        }

    }

    /**
     * Same columns as PacketColumns, kept in a separate freePackets table that savePackets writes
     * and getFreePackets reads.
     */
    public enum FreePacketColumns {
        id,
        title,
        type,
        availability,
        cost,
        fuq,
        fup,
        extensible,
        originalcost,
        rewards,
        refunds,
        duration,
        created,
        units,
        paid,
        displayTitle;

        public static String getTableName() {
            return "freePackets";
        }
    }

    /**
     * Columns of the pokes table; packetids, target, action and langs hold JSON text produced in
     * savePokes.
     */
    public enum PokeColumns {
        id,
        title,
        type,
        globaldiscount,
        icon,
        packetids,
        target,
        action,
        priority,
        langs;

        public static String getTableName() {
            return "pokes";
        }
    }

    /**
     * Columns of the configs table; every row written by one saveConfig call carries the same
     * version.
     */
    public enum ConfigColumns {
        version,
        name,
        value,
        type,
        enabled;

        public static String getTableName() {
            return "configs";
        }
    }

    /**
     * Columns of the client property table; hash is repeated on every row of one stored set.
     */
    public enum ClientPropertyColumns {
        hash,
        name,
        enabled;

        public static String getTableName() {
            return "clientproperty";
        }
    }

    /**
     * Columns of the single-row roaming rate table.
     */
    public enum RoamingRateColumns {
        cost,
        unit,
        version;

        public static String getTableName() {
            return "roamingrate";
        }
    }

    /**
     * Columns of the single-row share-and-reward table whose duration the constructor caches.
     */
    public enum ShareRewardColumns {
        duration,
        title;

        public static String getTableName() {
            return "shareandreward";
        }
    }

    /**
     * Columns of the traffic table; hour carries the index created in onCreate.
     */
    public enum TrafficColumns {
        appPackage,
        hour,
        network,
        usage;

        public static String getTableName() {
            return "traffic";
        }
    }

    /**
     * Columns of the key-value table, the only table onUpgrade keeps; key is declared unique.
     */
    public enum KeyValueColumns {
        key,
        value;

        public static String getTableName() {
            return "keyvalue";
        }
    }
}
