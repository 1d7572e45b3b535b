/*
 * Keeps the device's account state in one process-wide instance. The constructor loads it once
 * from two stores: SharedPreferences for the phone number, unique id and registration JSON, and
 * the DatabaseHelper key-value table for the share code, balance and timestamps. getRegInfo parses
 * the stored registration on first use and caches it, and isRegistered, isRestricted and
 * isFwdPostpaid all derive from that result. setBalance and setShareCode write through to the
 * database. clear drops the registration and phone number and has PacketManager forget, expire and
 * stop alarms for connectivity packets.
 */
package com.veldetia.smpl.interaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.UserPojo;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.veldetia.smpl.support.ParseUtil;
import com.veldetia.smpl.support.TelephonyUtils;
import com.google.gson.Gson;

public class Account {
    /**
     * The constructor keeps only the application context, so this static reference does not hold
     * on to an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Account instance;
    public final Context context;
    public final Gson gson;
    public final SharedPreferences prefs;

    public RegInfo regInfo;
    /**
     * Holds the UNSET marker string until a real stored number replaces it; clear() puts the
     * marker back.
     */
    public volatile String phoneNumber;
    /**
     * After construction this is either the stored id or one derived from device identifiers, so
     * it is never left at the UNSET marker.
     */
    public volatile String uniqueId;

    public String shareCode;

    /**
     * Stays 0 unless a positive balance was saved; setBalance itself accepts any value, including
     * zero or negative.
     */
    public float balance;
    public long balanceUpdateTime;

    public long syncUpdateTime;

    /**
     * Created empty by the constructor and handed out by getHistoryPackets.
     */
    HistoryPackets historyPackets;

    private Account(final Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        final String preferenceFile = this.context.getPackageName() + ".Account";
        this.prefs = this.context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);

        // Migrates an older single JSON record: its phone number and IMSI are copied into separate
        // keys, and the old key is set to null, which SharedPreferences treats as removing it.
        final String userPojoJson = this.prefs.getString("com.veldetia,smpl.interaction.Account.USER_POJO_KEY", null);
        if (userPojoJson != null) {
            try {
                final UserPojo userPojo = GsonHelper.fromJson(this.gson, userPojoJson, UserPojo.class);
                final SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", userPojo.getPhoneNumber());
                editor.putString("com.veldetia.smpl.interaction.Account.UNIQUE_ID_KEY", userPojo.getImsi());
                editor.putString("com.veldetia,smpl.interaction.Account.USER_POJO_KEY", null);
                // apply() updates the in-memory preferences at once, so the reads below already
                // see the migrated values even before the disk write ends.
                editor.apply();
            } catch (JsonParseException e) {
                // On a parse failure the old key is kept, so the migration runs again the next
                // time an Account is constructed.
                e.printStackTrace();
            }
        }

        // Both fields start at the UNSET marker; a stored value replaces it only when it is
        // non-null, non-empty and not the marker itself.
        this.phoneNumber = "com.veldetia,smpl.interaction.Account.UNSET";
        this.uniqueId = "com.veldetia,smpl.interaction.Account.UNSET";


        String phoneNumber = this.prefs.getString("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY",
                "com.veldetia,smpl.interaction.Account.UNSET");
        if (phoneNumber != null && !phoneNumber.isEmpty() && !"com.veldetia,smpl.interaction.Account.UNSET".equals(phoneNumber)) {
            this.phoneNumber = phoneNumber;
        }

        String uniqueId = this.prefs.getString("com.veldetia.smpl.interaction.Account.UNIQUE_ID_KEY",
                "com.veldetia,smpl.interaction.Account.UNSET");
        if (uniqueId != null && !uniqueId.isEmpty() && !"com.veldetia,smpl.interaction.Account.UNSET".equals(uniqueId)) {
            this.uniqueId = uniqueId;
        } else {
            // No usable stored id, so one is derived and then persisted, and later launches reuse
            // it. It is the decimal hash of the Android id followed by the decimal hash of device
            // id plus SIM serial; for example, hashes -12 and 345 give "-12345".
            String androidId = TelephonyUtils.getAndroidId(this.context);
            String deviceId = TelephonyUtils.getDeviceId(this.context);
            String simSerialNumber = TelephonyUtils.getSimSerialNumber(this.context);

            int androidIdHash = androidId.hashCode();
            int deviceIdHash = (deviceId + simSerialNumber).hashCode();

            this.uniqueId = Integer.toString(androidIdHash) + Integer.toString(deviceIdHash);
            this.putPreference("com.veldetia.smpl.interaction.Account.UNIQUE_ID_KEY", this.uniqueId);
        }

        // Falls back to the UNSET marker when no share code row exists.
        this.shareCode = DatabaseHelper.getInstance(this.context).getString("com.veldetia,smpl.interaction.Account.SHARE_CODE_KEY",
                "com.veldetia,smpl.interaction.Account.UNSET");

        String savedBalance = null;
        // Reads the raw balance string straight from the key-value table; with no matching row
        // savedBalance stays null and the balance stays 0.
        Cursor cursor = DatabaseHelper.getInstance(this.context).getReadableDatabase()
                .query(DatabaseHelper.KeyValueColumns.getTableName(), null, DatabaseHelper.KeyValueColumns.key.name() + " = ? ",
                        new String[]{"com.veldetia,smpl.interaction.Account.BALANCE_KEY"}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            savedBalance = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KeyValueColumns.value.name()));
        }
        cursor.close();
        // Example: a stored "12.5" sets balance to 12.5, while "0", a negative value or a missing
        // row leaves it at 0.
        final float savedBalanceValue = savedBalance != null ? ParseUtil.parseFloat(savedBalance) : 0;
        if (savedBalanceValue > 0) {
            this.balance = savedBalanceValue;
        }
        // Timestamps are kept only when positive, so a missing or zero value leaves the field at
        // 0.
        final long savedBalanceUpdate = DatabaseHelper.getInstance(this.context).getLong("com.veldetia,smpl.interaction.Account.BALANCE_UPDATE_KEY");
        if (savedBalanceUpdate > 0) {
            this.balanceUpdateTime = savedBalanceUpdate;
        }
        final long savedSyncUpdate = DatabaseHelper.getInstance(this.context).getLong("com.veldetia,smpl.interaction.Account.SYNC_UPDATE_KEY");
        if (savedSyncUpdate > 0) {
            this.syncUpdateTime = savedSyncUpdate;
        }

        historyPackets = new HistoryPackets();
    }

    /**
     * Double-checked locking on a volatile field builds exactly one instance; the context passed
     * on later calls is ignored.
     */
    public static Account getInstance(final Context context) {
        Account account = instance;
        if (account == null) {
            synchronized (Account.class) {
                account = instance;
                if (account == null) {
                    account = new Account(context);
                    instance = account;
                }
            }
        }
        return account;
    }

    /**
     * Resets only the registration and the phone number; uniqueId, balance, share code and
     * timestamps are kept. For connectivity packets it drops them from memory, zeroes the purchase
     * session time, announces expiry and cancels alarms, in that order.
     */
    public final void clear() {
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove("regInfo");
        editor.apply();
        final PacketManager packetManager = PacketManager.getInstance(this.context);
        final SharedPreferences.Editor packetEditor = packetManager.preferences.edit();
        packetEditor.remove("latestPacketStatus");
        packetEditor.apply();
        packetManager.packetState.clearPackets(PacketManager.PacketType.CONNECTIVITY);
        packetManager.storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
        packetManager.notifyExpired(PacketManager.PacketType.CONNECTIVITY);
        packetManager.cancelAlarms(PacketManager.PacketType.CONNECTIVITY);
        this.regInfo = null;
        // The phone number is stored as the UNSET marker so that the constructor's check also
        // treats it as unset on the next launch.
        this.phoneNumber = "com.veldetia,smpl.interaction.Account.UNSET";
        putPreference("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", "com.veldetia,smpl.interaction.Account.UNSET");
    }

    /**
     * Returns the cached object if there is one; otherwise it parses the "regInfo" preference. A
     * missing or malformed value returns null and caches nothing, so the next call tries again.
     */
    public final RegInfo getRegInfo() {
        RegInfo regInfo = null;

        if (this.regInfo != null) {
            regInfo = this.regInfo;
        } else {
            final String regjson = this.prefs.getString("regInfo", null);

            if (regjson != null) {
                try {
                    this.regInfo = GsonHelper.fromJson(this.gson, regjson, RegInfo.class);
                    regInfo = this.regInfo;
                } catch (final JsonParseException ignore) {
                }
            }
        }

        return regInfo;
    }

    public final boolean isRegistered() {
        return getRegInfo() != null;
    }

    /**
     * True only for a registered, non-forwarded account whose restrictclient flag is set.
     */
    public final boolean isRestricted() {
        final RegInfo regInfo = getRegInfo();
        return regInfo != null && !regInfo.getIsfwd() && regInfo.getRestrictclient();
    }

    public final boolean isFwdPostpaid() {
        final RegInfo regInfo = getRegInfo();
        return regInfo != null && regInfo.getIsfwd() && regInfo.getIspostpaid();
    }

    public final float getBalance() {
        return balance;
    }

    /**
     * Stamps the current time and stores both values as strings, which the constructor parses back
     * on the next launch.
     */
    public final void setBalance(final float balance) {
        this.balance = balance;
        this.balanceUpdateTime = System.currentTimeMillis();
        DatabaseHelper.getInstance(this.context).putValue("com.veldetia,smpl.interaction.Account.BALANCE_KEY", String.valueOf(this.balance));
        DatabaseHelper.getInstance(this.context).putValue("com.veldetia,smpl.interaction.Account.BALANCE_UPDATE_KEY", String.valueOf(this.balanceUpdateTime));
    }

    public final long getBalanceUpdateTime() {
        return balanceUpdateTime;
    }

    /**
     * Null or empty codes are ignored, keeping the previous value in memory and in the database.
     */
    public final void setShareCode(final String shareCode) {
        if (shareCode != null && !shareCode.isEmpty()) {
            DatabaseHelper.getInstance(this.context).putValue("com.veldetia,smpl.interaction.Account.SHARE_CODE_KEY", shareCode);
            this.shareCode = shareCode;
        }
    }

    public final String getUniqueId() {
        return uniqueId;
    }

    public final HistoryPackets getHistoryPackets() {
        return historyPackets;
    }

    /**
     * apply() writes to disk in the background; the new value is visible to this preferences
     * object right away.
     */
    public final void putPreference(final String key, final String value) {
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
