/*
 * Keeps this device's view of purchasable packets, free or pending packets, pokes and the active
 * packet state, and turns that state into alarms and status events. The singleton loads the
 * catalogue from DatabaseHelper and the last saved PacketBundle from private SharedPreferences
 * when it is built. setPacketState replaces the bundle with new state, recomputes the data session
 * length, saves it and reschedules alarms. Remaining time comes from each active packet's ISO
 * activation time and period, shifted by stored clock and purchase skews. Alarms are set on the
 * elapsed-realtime clock, so wall-clock changes do not move them, and broadcast to EventReceiver
 * with a different action for each type. The listing and suggestion methods filter packets by
 * availability windows and schedule a refresh alarm for the next availability change.
 */
package com.veldetia.smpl.interaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.config.FeatureCache;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.prefs.PreferenceStore;
import com.veldetia.smpl.support.AvailabilityHelper;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.IsoDateUtils;
import com.veldetia.smpl.support.JsonParseException;
import com.veldetia.smpl.support.MetaInfoCollector;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class PacketManager
{
    /**
     * Preferences key for the JSON-encoded purchase counts held in mostBought.
     */
    private final String mostBoughtKey = "mostBought";
    /**
     * Purchasable catalogue packets; setPackets swaps a null list for an empty one, so after
     * construction this is never null.
     */
    private List<Packet> packets;
    private final String packetStatusKey = "latestPacketStatus";
    /**
     * Free or pending packets; redeem lookups search here first and accept an entry only when it
     * has a positive value.
     */
    public List<Packet> pendingPackets;
    /**
     * Pokes, each of which lists packet ids; setPackets attaches them to packets, and they drive
     * suggestions and notifications.
     */
    public List<Poke> pokes;
    /**
     * Last packet passed to purchase; when it is null, getPurchasedPacket falls back to the id
     * saved in PreferenceStore.
     */
    public Packet purchasedPacket;
    /**
     * Delay in milliseconds of the availability refresh alarm that is currently set, or -1 when
     * none is set; scheduleRefresh replaces the alarm only for a shorter positive delay.
     */
    long refreshMillis;
    public final Context appContext;
    public final AlarmManager alarmManager;
    /**
     * The EventReceiver intents differ only by action, so each one yields its own PendingIntent
     * for each request code.
     */
    public final Intent expiringIntent;
    public final Intent expiredIntent;
    private final Intent bundleExpiredIntent;
    private final Intent voiceExpiredIntent;
    private final Intent smsExpiredIntent;
    private final Intent availableIntent;
    /**
     * Private preferences file named after the package plus ".p"; it holds the status JSON,
     * mostBought, both skews and the session lengths.
     */
    public final SharedPreferences preferences;
    /**
     * Server-reported active, fallback, voice and SMS packets plus the warning lead time in
     * seconds; setPacketState replaces it as a whole when connectivity packets are present.
     */
    public PacketBundle packetState;
    /**
     * Purchase counts keyed by packet duration in milliseconds; getSuggestedPacketId picks the
     * most-bought duration from it.
     */
    public HashMap<Long, Integer> mostBought;
    /**
     * Added to System.currentTimeMillis() to estimate server time in every expiry calculation.
     */
    public long clockSkewMillis;
    /**
     * Added to a packet's parsed activation time in getRemainingMillis, so a positive value
     * shortens the time already run.
     */
    public long purchaseSkewMillis;
    /**
     * Total remaining data time captured when the active connectivity list last changed; it
     * mirrors the PREF_KEY_PURCHASE_SESSION_DATA preference.
     */
    public long purchaseSessionMillis;
    /**
     * This class only resets the voice and SMS session lengths to zero, in notifyExpired.
     */
    public long voiceSessionMillis;
    public long smsSessionMillis;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PacketManager instance;

    private PacketManager(Context context)
    {
        // -1 marks that no availability refresh alarm is set yet.
        refreshMillis = -1L;
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        appContext = context.getApplicationContext();
        alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        expiringIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiringDataIntentAction");
        expiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredDataIntentAction");
        bundleExpiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredBundleIntentAction");
        voiceExpiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredVoiceIntentAction");
        smsExpiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredSmsIntentAction");
        availableIntent = (new Intent(appContext, EventReceiver.class)).setAction("availableIntentAction");
        // Every later read and write of state, counts, skews and sessions goes through this one
        // preferences file.
        preferences = appContext.getSharedPreferences(appContext.getPackageName() + ".p", Context.MODE_PRIVATE);
        clockSkewMillis = getStoredLong("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_CLOCK");
        purchaseSkewMillis = getStoredLong("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_PURCHASE");
        purchaseSessionMillis = preferences.getLong("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
        // Loads the catalogue, free packets and pokes together, so pokes are attached before any
        // listing method runs.
        setPackets(DatabaseHelper.getInstance(appContext).getPackets(), DatabaseHelper.getInstance(appContext).getFreePackets(), DatabaseHelper.getInstance(appContext).getPokes());
        // With no saved status, an empty bundle is created and no alarms are set.
        String storedStatus = preferences.getString("latestPacketStatus", null);
        if (storedStatus == null)
        {
            packetState = new PacketBundle();
        } else
        {
            try
            {
                packetState = GsonHelper.fromJson(new Gson(), storedStatus, PacketBundle.class);
            }
            catch (JsonParseException jsonparseexception)
            {
                // Unreadable saved JSON falls back to an empty bundle with its connectivity
                // packets cleared.
                packetState = new PacketBundle();
                packetState.clearPackets(PacketType.CONNECTIVITY);
            }
            // Re-arms the warning and expiry alarms from the restored state; AlarmManager replaces
            // an earlier alarm that has an equal PendingIntent, so repeating this does not stack
            // alarms.
            if (!getActivePacketsOf(PacketType.CONNECTIVITY).isEmpty())
            {
                scheduleExpirationWarning(PacketType.CONNECTIVITY);
                scheduleNotifications(PacketType.CONNECTIVITY);
            }
        }
        String storedMostBought = preferences.getString("mostBought", null);
        if (storedMostBought != null)
        {
            // The TypeToken keeps the Long and Integer generic types, so Gson rebuilds the keys as
            // Long and not as strings.
            Type type = (new TypeToken<HashMap<Long, Integer>>() {}).getType();
            try
            {
                mostBought = GsonHelper.fromJson(new Gson(), storedMostBought, type);
            }
            catch (JsonParseException jsonparseexception)
            {
                // Corrupt counts are reset to an empty map and written back, so the bad JSON is
                // not parsed again on the next start.
                mostBought = new HashMap<>();
                saveMostBought();
            }
        } else
        {
            mostBought = new HashMap<>();
        }
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and only the first
     * caller's context is used to build it.
     */
    public static PacketManager getInstance(Context context)
    {
        PacketManager result = instance;
        if (result == null)
        {
            synchronized (PacketManager.class)
            {
                result = instance;
                if (result == null)
                {
                    result = new PacketManager(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * False when there is no active or fallback packet; true for any app when the packet is not
     * limited to apps; otherwise true only for the listed package names.
     */
    public final boolean isAvailableForApp(PacketType packetType, String packageName)
    {
        ActivePacket activepacket = getActivePacket(packetType);
        return activepacket == null ? false : !activepacket.isAvailableByApps() ? true : activepacket.getAppsPackageNames().contains(packageName);
    }

    /**
     * A packet id named by several pokes maps to the last such poke in list order, and packets
     * with no matching poke keep whatever poke they had before. Free packets get a poke only when
     * paid is zero or less.
     */
    public final void setPackets(List<Packet> packetList, List<Packet> freePacketList, List<Poke> pokeList)
    {
        packets = packetList == null ? new ArrayList<Packet>() : packetList;
        pendingPackets = freePacketList == null ? new ArrayList<Packet>() : freePacketList;
        pokes = pokeList == null ? new ArrayList<Poke>() : pokeList;
        HashMap<String, Poke> pokesByPacketId = new HashMap<>();
        for (Poke poke : pokes)
        {
            for (String packetId : poke.getPacketids())
            {
                pokesByPacketId.put(packetId, poke);
            }
        }
        for (Packet packet : packets)
        {
            if (pokesByPacketId.containsKey(packet.getId()))
            {
                packet.setPoke(pokesByPacketId.get(packet.getId()));
            }
        }
        for (Packet packet : pendingPackets)
        {
            if (pokesByPacketId.containsKey(packet.getId()) && packet.getPaid() <= 0)
            {
                packet.setPoke(pokesByPacketId.get(packet.getId()));
            }
        }
    }

    /**
     * Returns the live list held by packetState, not a copy, so changes made through it alter the
     * saved state.
     */
    public final List<ActivePacket> getActivePackets()
    {
        List<ActivePacket> activePackets = packetState.activePackets;
        return activePackets == null ? new ArrayList<ActivePacket>() : activePackets;
    }

    /**
     * Lists free or pending packets whose availability window is open; if any is a trial,
     * orderTrialFirst moves one trial to the front. As a side effect it may reschedule the refresh
     * alarm.
     */
    public final List<Packet> getAvailablePackets()
    {
        List<Packet> list = new ArrayList<>();
        list.addAll(collectVisiblePackets());
        return hasTrial(list) ? orderTrialFirst(list) : list;
    }

    /**
     * Available free packets come first and visible connectivity catalogue packets after; both
     * calls may reschedule the refresh alarm.
     */
    public final List<Packet> getAllPackets()
    {
        List<Packet> list = new ArrayList<>();
        list.addAll(getAvailablePackets());
        list.addAll(getConnectivityPackets());
        return list;
    }

    public final List<Packet> getConnectivityPackets()
    {
        List<Packet> list = new ArrayList<>();
        list.addAll(getVisiblePackets(PacketType.CONNECTIVITY));
        return list;
    }

    /**
     * A postpaid account without the credit-limit flag can buy anything, with no lookup. Otherwise
     * an unknown packet is refused, a usable one (value left, trial or free) is allowed, and any
     * other is allowed only when its cost is within the balance. For example, cost 50 with balance
     * 30 and no value left gives false.
     */
    public final boolean canBuy(String packetId, String action)
    {
        boolean postpaid = Account.getInstance(appContext).isFwdPostpaid();
        boolean creditLimitEnabled = ((Boolean)ConfigManager.getInstance(appContext).getResourceValue(R.bool.enable_credit_limit, ConfigManager.ConfigType.bool)).booleanValue();
        boolean allowed = true;
        if (!postpaid || creditLimitEnabled)
        {
            allowed = false;
            Packet packet = findPacket(packetId, action);
            if (packet != null && isUsable(packet))
            {
                return true;
            }
            if (packet != null)
            {
                if (packet.getCost() <= Account.getInstance(appContext).balance)
                {
                    return true;
                }
            } else
            {
                return false;
            }
        }
        return allowed;
    }

    /**
     * Searches the catalogue before the free packets and skips entries with paid above zero, so
     * the first unpaid match with that id wins.
     */
    public final Packet findPacketById(String packetId)
    {
        for (Packet packet : getStoredPackets())
        {
            if (packet.getId().equals(packetId) && packet.getPaid() <= 0)
            {
                return packet;
            }
        }
        return null;
    }

    /**
     * The redeem action first looks for a free packet that still has value; if there is none, or
     * for any other action, it falls back to findPacketById.
     */
    public final Packet findPacket(String packetId, String action)
    {
        Iterator iterator;
        if ("com.veldetia.smpl.data.Item.ACTION_REDEEM".equals(action))
        {
            for (iterator = pendingPackets.iterator(); iterator.hasNext();)
            {
                Packet packet = (Packet)iterator.next();
                if (packet.getId().equals(packetId) && hasValue(packet))
                {
                    return packet;
                }
            }

        }
        return findPacketById(packetId);
    }

    /**
     * Returns an empty Poke instead of null when the id is unknown, so callers test isEmpty.
     */
    public final Poke findPokeById(String pokeId)
    {
        for (Poke poke : pokes)
        {
            if (poke.getId().equals(pokeId))
            {
                return poke;
            }
        }
        return new Poke();
    }

    public final FeatureFlags getSummary()
    {
        // The third flag is true when the shared connectivity and bundle list is not empty;
        // fallback packets are reported on their own, in the fourth flag.
        return new FeatureFlags(hasActivePackets(PacketType.CONNECTIVITY), hasActivePackets(PacketType.BUNDLE), packetState != null && !packetState.activePackets.isEmpty(), hasFallbackPackets(), hasActivePackets(PacketType.VOICE), hasActivePackets(PacketType.SMS));
    }

    /**
     * Calls ProcessWatcher.clearShootOnSight first, even when nothing of this type is active.
     */
    public final void checkExpiry(PacketType packetType)
    {
        ProcessWatcher.INSTANCE.clearShootOnSight();
        if (!getActivePacketsOf(packetType).isEmpty())
        {
            ActivePacket activepacket = getActivePacket(packetType);
            // Only the head packet is tested. With activation at 10:00, duration PT1H and zero
            // skew, it is removed from 11:00 on; queued packets stay until they reach the head.
            if (activepacket != null && System.currentTimeMillis() + clockSkewMillis >= IsoDateUtils.parseDateTime(activepacket.getActivation()) + IsoDateUtils.parsePeriodMillis(activepacket.getDuration()))
            {
                getActivePacketsOf(packetType).remove(activepacket);
            }
            // Once the list runs empty the expiry events are posted; if packets are left, alarms
            // are set again for the new head.
            if (getActivePacketsOf(packetType).isEmpty())
            {
                notifyExpired(packetType);
                if (PacketType.CONNECTIVITY.equals(packetType) || PacketType.BUNDLE.equals(packetType))
                {
                    FeatureCache featurecache = FeatureCache.getInstance(appContext);
                    if (featurecache.isEnabled(R.bool.notify_expired))
                    {
                        TimedNotificationJob.scheduleNotification(appContext, 22334455);
                    }
                }
            } else
            {
                scheduleNotifications(packetType);
            }
            // State is saved whenever the list was not empty at the start, whether or not a packet
            // was removed.
            saveState();
        }
    }

    /**
     * Voice and SMS get null. For connectivity and bundle the order is: a free trial packet of the
     * same type, then the highest-priority poke that is of poke type or has an available packet,
     * then the catalogue packet closest to the most-bought duration.
     */
    public final String getSuggestedPacketId(PacketType packetType)
    {
        String packetId = null;
        if (PacketType.CONNECTIVITY.equals(packetType) || PacketType.BUNDLE.equals(packetType))
        {
            for (Packet packet : pendingPackets)
            {
                if (packetType.equals(PacketType.fromTypeName(packet.getType())) && packet.isTrial())
                {
                    return packet.getId();
                }
            }
            // An empty Poke gives the starting priority, and a poke must beat it by a strict
            // greater-than to be chosen.
            Poke bestPoke = new Poke();
            for (Poke poke : pokes)
            {
                if (poke.getPriority() > bestPoke.getPriority() && (isPokeType(poke) || anyPacketAvailable(poke.getPacketids())))
                {
                    bestPoke = poke;
                }
            }
            if (!bestPoke.isEmpty() && !bestPoke.getPacketids().isEmpty())
            {
                return bestPoke.getPreferredPacketId();
            }
            if (!PacketType.CONNECTIVITY.equals(packetType) && !PacketType.BUNDLE.equals(packetType))
            {
                return packetId;
            }
            // Duration bought most often; on a tie the longer duration wins
            int maxBought = 0;
            long preferredDuration = 0L;
            // With an empty map preferredDuration stays at 0, so the shortest connectivity or
            // bundle packet is suggested below.
            for (Map.Entry<Long, Integer> entry : mostBought.entrySet())
            {
                Integer value = entry.getValue();
                if (value != null)
                {
                    int count = value;
                    if (count > maxBought)
                    {
                        preferredDuration = entry.getKey().longValue();
                        maxBought = count;
                    } else if (count == maxBought && entry.getKey().longValue() > preferredDuration)
                    {
                        preferredDuration = entry.getKey().longValue();
                    }
                }
            }
            if (!PacketType.CONNECTIVITY.equals(packetType) && !PacketType.BUNDLE.equals(packetType))
            {
                packetId = null;
            } else
            {
                // An empty string, not null, comes back when no connectivity or bundle packet is
                // stored.
                packetId = "";
                long closestDifference = Long.MAX_VALUE;
                for (Packet packet : getStoredPackets())
                {
                    if (PacketType.CONNECTIVITY.equals(PacketType.fromTypeName(packet.getType())) || PacketType.BUNDLE.equals(PacketType.fromTypeName(packet.getType())))
                    {
                        // For example, with preferredDuration PT1H (3600000 ms), a PT12H packet
                        // differs by 39600000 and a P7D packet by 601200000, so the PT12H packet
                        // is chosen.
                        long difference = Math.abs(IsoDateUtils.parsePeriodMillis(packet.getDuration()) - preferredDuration);
                        // A strict less-than keeps the first packet in stored order when two are
                        // equally close.
                        if (difference < closestDifference)
                        {
                            packetId = packet.getId();
                            closestDifference = difference;
                        }
                    }
                }
            }
            return packetId;
        }
        return packetId;
    }

    /**
     * Connectivity also counts fallback packets; bundle needs the head packet to be of bundle
     * type; voice and SMS count only their own lists.
     */
    public final boolean hasActivePackets(PacketType packetType)
    {
        boolean active = false;
        switch (packetType)
        {
            case BUNDLE:
                active = isBundleActive();
                break;

            case CONNECTIVITY:
                if (getActivePacketsOf(packetType).isEmpty() && packetState.fallbackPackets.isEmpty())
                {
                    break;
                }
                active = true;
                break;

            case VOICE:
            case SMS:
                if (!getActivePacketsOf(packetType).isEmpty())
                {
                    active = true;
                }
                break;

            default:
                if (getActivePacketsOf(packetType).isEmpty() && packetState.fallbackPackets.isEmpty())
                {
                    break;
                }
                active = true;
                break;
        }
        return active;
    }

    /**
     * Returns the first poke in list order that targets notifications, is of poke type or has an
     * available packet, is active, and may still be consumed according to PokeTracker. canConsume
     * runs only after the other tests pass.
     */
    public final Poke getNotificationPoke()
    {
        Iterator iterator = pokes.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            Poke poke = (Poke)iterator.next();
            if (poke.getTargets().contains("notification") && (isPokeType(poke) || anyPacketAvailable(poke.getPacketids())) && isPokeActive(poke) && PokeTracker.getInstance(appContext).canConsume(poke.getId()))
            {
                return poke;
            }
        } while (true);
        return new Poke();
    }

    /**
     * Returns the head of the type's list; connectivity and bundle then fall back to the first
     * fallback packet, while voice and SMS give null.
     */
    public final ActivePacket getActivePacket(PacketType packetType)
    {
        List<ActivePacket> activePackets = getActivePacketsOf(packetType);
        if (!activePackets.isEmpty())
        {
            return activePackets.get(0);
        }
        switch (packetType)
        {
            case BUNDLE:
            case CONNECTIVITY:
                List<ActivePacket> fallbackPackets = packetState.fallbackPackets;
                if (!fallbackPackets.isEmpty())
                {
                    return fallbackPackets.get(0);
                }
                break;

            default:
                break;
        }
        return null;
    }

    /**
     * Synchronized so that two updates cannot interleave while the state is swapped and the alarms
     * are rescheduled.
     */
    public final synchronized void setPacketState(PacketBundle packetbundle)
    {
        // When the incoming bundle has no connectivity packets, the current ones are cleared and
        // saved, the data session is reset and expiry is signalled. packetState keeps its old
        // object here, and the incoming bundle is not stored.
        if (!packetbundle.hasPackets(PacketType.CONNECTIVITY))
        {
            packetState.clearPackets(PacketType.CONNECTIVITY);
            saveState();
            if (PacketType.CONNECTIVITY.equals(PacketType.CONNECTIVITY) || PacketType.BUNDLE.equals(PacketType.CONNECTIVITY))
            {
                storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
            } else
            if (PacketType.VOICE.equals(PacketType.CONNECTIVITY))
            {
                storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_VOICE", 0L);
            } else
            if (PacketType.SMS.equals(PacketType.CONNECTIVITY))
            {
                storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_SMS", 0L);
            }
            notifyExpired(PacketType.CONNECTIVITY);
            // scheduleExpiry fires an immediate expiry broadcast if an alarm was pending, then
            // cancels the regular alarms.
            scheduleExpiry(PacketType.CONNECTIVITY);
        }
        if (packetbundle.hasPackets(PacketType.CONNECTIVITY))
        {
            int currentCount = getActivePacketsOf(PacketType.CONNECTIVITY).size();
            int newCount = packetbundle.activePackets.size();
            long remainingMillis = getRemainingMillis(PacketType.CONNECTIVITY);
            // The list shrank while time is still left, so the old alarms are dropped and an
            // immediate expiry broadcast is sent if one was pending.
            if (currentCount > newCount && remainingMillis > 0L)
            {
                scheduleExpiry(PacketType.CONNECTIVITY);
            }
            List<ActivePacket> currentPackets = getActivePacketsOf(PacketType.CONNECTIVITY);
            List<ActivePacket> newPackets = packetbundle.activePackets;
            // The change key joins each entry's packet id and activation in list order; for
            // example, ids p1 and p2 with activations T1 and T2 give "p1T1p2T2". A reordered list
            // therefore also counts as a change.
            String newKey = "";
            String currentKey = "";
            for (int index = 0; index < currentPackets.size(); index++)
            {
                currentKey = currentKey + currentPackets.get(index).getPacketid() + currentPackets.get(index).getActivation();
            }

            for (int index = 0; index < newPackets.size(); index++)
            {
                newKey = newKey + newPackets.get(index).getPacketid() + newPackets.get(index).getActivation();
            }

            boolean changed = !newKey.equals(currentKey);
            // The new bundle is installed before the remaining duration is measured, so the
            // session length comes from the new list.
            packetState = packetbundle;
            if (changed)
            {
                // The session length is the head packet's remaining time plus the full durations
                // of the queued packets; it is clamped to zero if negative.
                long sessionMillis = getRemainingDuration(PacketType.CONNECTIVITY).toStandardDuration().getMillis();
                if (sessionMillis > 0L)
                {
                    storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", sessionMillis);
                } else
                {
                    storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
                    sessionMillis = 0L;
                }
                purchaseSessionMillis = sessionMillis;
            }
            // Notifications are rescheduled first, then the state is saved, then the warning alarm
            // is set from the new duration.
            scheduleNotifications(PacketType.CONNECTIVITY);
            saveState();
            scheduleExpirationWarning(PacketType.CONNECTIVITY);
        }
    }

    /**
     * For example, a head packet with 30 minutes left and a queued PT1H packet total 5400000 ms,
     * which normalizes to 1 hour 30 minutes. An overdue head adds a negative amount.
     */
    public final Period getRemainingDuration(PacketType packetType)
    {
        long totalMillis = 0L;
        for (int i = 0; i < getActivePacketsOf(packetType).size(); i++)
        {
            ActivePacket activepacket = getActivePacketsOf(packetType).get(i);
            if (i == 0)
            {
                totalMillis += getRemainingMillis(packetType);
            } else
            {
                totalMillis += IsoDateUtils.parsePeriodMillis(activepacket.getDuration());
            }
        }

        return (new Duration(totalMillis)).toPeriod().normalizedStandard();
    }

    public final Packet getPurchasedPacket()
    {
        if (purchasedPacket != null)
        {
            return purchasedPacket;
        } else
        {
            // The key string, including its trailing space, must stay identical to the one written
            // in purchase, or the saved id is not found.
            return findPacketById((String)PreferenceStore.getInstance(appContext).get(PreferenceStore.PreferenceType.STRING, "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PACKET_PURCHASE "));
        }
    }

    /**
     * A null packet does nothing. Otherwise it records the packet, logs a poke redemption only
     * when a reason is given and the packet has a non-empty poke, queues the purchase network job,
     * saves the id and posts the holder on the EventBus.
     */
    public final void purchase(Packet packet, String reason)
    {
        if (packet != null)
        {
            purchasedPacket = packet;
            MetaInfo metainfo = MetaInfoCollector.getInstance(appContext).collectMetaInfo();
            if (reason != null && !reason.isEmpty() && packet.getPoke() != null && !packet.getPoke().isEmpty())
            {
                String pokeId = packet.getPoke().getId();
                metainfo.setPokeid(pokeId);
                PokeEvent.logPokeEvent(appContext, pokeId, PokeEvent.REDEEMED, reason);
            }
            ClientNetworkJob.schedule(appContext, ClientNetworkJob.TYPE_PURCHASE, new InteractionModels.PacketMetaHolder(packet, metainfo));
            PreferenceStore.getInstance(appContext).put(PreferenceStore.PreferenceType.STRING, "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PACKET_PURCHASE ", packet.getId());
            EventBus.getDefault().post(new InteractionModels.PacketMetaHolder(packet, metainfo));
        }
    }

    public final boolean isActiveTrial()
    {
        ActivePacket activepacket = getActivePacket(PacketType.CONNECTIVITY);
        // True only when the current connectivity, bundle or fallback packet has the exact type
        // "data".
        return activepacket != null && PacketType.isDataType(activepacket.getType());
    }

    public static boolean isPokeType(Poke poke)
    {
        return "poke".equals(poke.getType()) || "housepokes".equals(poke.getType());
    }

    /**
     * One time snapshot is used for every id; the ids are resolved through findPacketById, so paid
     * entries are never considered.
     */
    public final boolean anyPacketAvailable(List<String> packetIds)
    {
        DateTime datetime = AvailabilityHelper.getCurrentTime(appContext);
        for (String packetId : packetIds)
        {
            Packet packet = findPacketById(packetId);
            if (packet != null && AvailabilityHelper.getAvailability(packet, datetime).available)
            {
                return true;
            }
        }
        return false;
    }

    public final String getUnavailableKey()
    {
        DatabaseHelper.getInstance(appContext);
        String duration = DatabaseHelper.getShareDuration();
        // With no share duration, or the literal "empty", the fixed UNAVAILABLE key is returned;
        // otherwise the period is formatted as display text.
        return duration == null || "empty".equals(duration) ? "com.veldetia.smpl.interation.PacketManager.UNAVAILABLE" : IsoDateUtils.formatPeriod(appContext, duration).toString();
    }

    /**
     * A packet with no rewards, refunds or paid units is usable only as a trial or at zero cost.
     * For example, cost 0 gives true, while cost 9.99 without a trial gives false.
     */
    public static boolean isUsable(Packet packet)
    {
        if (packet.getRewards() + packet.getRefunds() + packet.getPaid() <= 0)
        {
            return packet.isTrial() || Math.signum(packet.getCost()) == 0.0F;
        } else
        {
            return true;
        }
    }

    public static boolean hasValue(Packet packet)
    {
        return packet.getRewards() + packet.getRefunds() + packet.getPaid() > 0;
    }

    /**
     * Only free or pending packets are scanned. The earliest next availability change is tracked
     * across all of them, including hidden ones, so the refresh alarm also covers packets that are
     * about to appear.
     */
    private List<Packet> collectVisiblePackets()
    {
        ArrayList<Packet> visiblePackets = new ArrayList<>();
        DateTime now = AvailabilityHelper.getCurrentTime(appContext);
        DateTime nextTime = null;
        for (Iterator<Packet> iterator = pendingPackets.iterator(); iterator.hasNext();)
        {
            Packet packet = iterator.next();
            AvailabilityHelper.AvailabilityResult availability = AvailabilityHelper.getAvailability(packet, now);
            if (availability.available)
            {
                visiblePackets.add(packet);
            }
            if (availability.hasNextTime() && (nextTime == null || availability.nextTime.isBefore(nextTime)))
            {
                nextTime = availability.nextTime;
            }
        }

        scheduleRefresh(now, nextTime);
        return visiblePackets;
    }

    /**
     * Connectivity and bundle share the activePackets list, so removing a packet through one type
     * also affects the other.
     */
    public final List<ActivePacket> getActivePacketsOf(PacketType packetType)
    {
        if (PacketType.CONNECTIVITY.equals(packetType) || PacketType.BUNDLE.equals(packetType))
        {
            return packetState.activePackets;
        }
        if (PacketType.VOICE.equals(packetType))
        {
            return packetState.voicePackets;
        } else
        {
            return PacketType.SMS.equals(packetType) ? packetState.smsPackets : packetState.activePackets;
        }
    }

    public final boolean hasFallbackPackets()
    {
        return packetState != null && !packetState.fallbackPackets.isEmpty();
    }

    public final int getActiveCount(PacketType packettype)
    {
        return getActivePacketsOf(packettype).size();
    }

    /**
     * Stops at the first trial packet; an empty list gives false.
     */
    public static boolean hasTrial(List<Packet> list)
    {
        Iterator<Packet> iterator = list.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            if (iterator.next().isTrial())
            {
                return true;
            }
        } while (true);
        return false;
    }

    private void scheduleExpiry(PacketType packettype)
    {
        // FLAG_NO_CREATE only looks up an existing pending intent
        PendingIntent pendingWarning = PendingIntent.getBroadcast(appContext, 0, expiringIntent, PendingIntent.FLAG_NO_CREATE);
        PendingIntent pendingExpiry = getPendingIntent(packettype, 0, PendingIntent.FLAG_NO_CREATE);
        if (pendingWarning != null || pendingExpiry != null)
        {
            // Request code 123 makes a PendingIntent separate from the request-code-0 one, so the
            // cancelAlarms call that follows does not cancel this immediate alarm.
            PendingIntent expiryIntent = getPendingIntent(packettype, 123, 0);
            scheduleAlarm(SystemClock.elapsedRealtime(), expiryIntent);
        }
        // Always runs, removing the regular expiry alarm and, for connectivity or bundle, the
        // warning alarm.
        cancelAlarms(packettype);
    }

    /**
     * Every catalogue packet of this type has its hidden and affordable flags updated, including
     * unavailable ones. Available packets that share a key are reduced to one, and the result
     * keeps the order in which each key first appeared, even when a later packet replaces the
     * first one.
     */
    public final List<Packet> getVisiblePackets(PacketType packettype)
    {
        LinkedHashMap<String, Packet> packetsByKey = new LinkedHashMap<>();
        DateTime now = AvailabilityHelper.getCurrentTime(appContext);
        DateTime nextTime = null;
        for (Packet packet : packets)
        {
            if (packettype.equals(PacketType.fromTypeName(packet.getType())))
            {
                AvailabilityHelper.AvailabilityResult availability = AvailabilityHelper.getAvailability(packet, now);
                packet.setHidden(!availability.available);
                // canBuy is called with the purchase action, so affordability is based on the
                // catalogue entry and not on free redeemable packets.
                packet.setAffordable(canBuy(packet.getId(), "com.veldetia.smpl.data.Item.ACTION_PURCHASE"));
                if (availability.available)
                {
                    String key = packet.getKey();
                    if (packetsByKey.containsKey(key))
                    {
                        Packet kept = packetsByKey.get(key);
                        boolean replace;
                        // The cheaper packet wins; for example, costs 5 and 3 under one key keep
                        // the 3.
                        if (packet.getCost() < kept.getCost())
                        {
                            replace = true;
                        } else
                        if (packet.getCost() == kept.getCost())
                        {
                            Poke poke = packet.getPoke();
                            Poke keptPoke = kept.getPoke();
                            boolean preferNew;
                            // At equal cost, a packet with a poke beats a kept one without a poke;
                            // otherwise the later created time wins, even when only the kept one
                            // has a poke.
                            if (poke != null && !poke.isEmpty() && (keptPoke == null || keptPoke.isEmpty()))
                            {
                                preferNew = true;
                            } else
                            if (IsoDateUtils.parseDateTime(packet.getCreated()) > IsoDateUtils.parseDateTime(kept.getCreated()))
                            {
                                preferNew = true;
                            } else
                            {
                                preferNew = false;
                            }
                            replace = preferNew;
                        } else
                        {
                            replace = false;
                        }
                        if (replace)
                        {
                            packetsByKey.put(key, packet);
                        }
                    } else
                    {
                        packetsByKey.put(key, packet);
                    }
                }
                // The earliest next availability change among packets of this type feeds
                // scheduleRefresh, as in collectVisiblePackets.
                if (availability.hasNextTime() && (nextTime == null || availability.nextTime.isBefore(nextTime)))
                {
                    nextTime = availability.nextTime;
                }
            }
        }
        scheduleRefresh(now, nextTime);
        return new ArrayList<>(packetsByKey.values());
    }

    /**
     * The first trial goes to the front. A later trial is dropped unless it has a non-empty poke,
     * in which case it takes over the front slot. Non-trials keep their order. For example, A, T1,
     * B, T2 (with a poke) becomes T2, A, B.
     */
    private static List<Packet> orderTrialFirst(List<Packet> list)
    {
        ArrayList<Packet> ordered = new ArrayList<>();
        boolean trialAdded = false;
        for (Iterator<Packet> iterator = list.iterator(); iterator.hasNext();)
        {
            Packet packet = iterator.next();
            boolean trial = packet.isTrial();
            if (trial && !trialAdded)
            {
                ordered.add(0, packet);
                trialAdded = true;
            } else
            {
                if (trial)
                {
                    if (packet.getPoke() != null && !packet.getPoke().isEmpty())
                    {
                        ordered.set(0, packet);
                    }
                } else
                {
                    ordered.add(packet);
                }
            }
        }

        return ordered;
    }

    /**
     * A positive delay shorter than the one already set replaces the alarm: with 3600000 set, a
     * new 600000 replaces it and 7200000 is ignored. A null nextTime cancels the alarm and resets
     * the marker.
     */
    private void scheduleRefresh(DateTime now, DateTime nextTime)
    {
        if (nextTime != null)
        {
            long delayMillis = (new Period(now, nextTime, PeriodType.dayTime())).toStandardDuration().getMillis();
            if (delayMillis > 0L && (refreshMillis == -1L || delayMillis < refreshMillis))
            {
                // The old refresh alarm is cancelled before the new one is set on request code
                // 1024.
                cancelBroadcast(availableIntent, 1024);
                PendingIntent refreshIntent = PendingIntent.getBroadcast(appContext, 1024, availableIntent, 0);
                scheduleAlarm(SystemClock.elapsedRealtime() + delayMillis, refreshIntent);
                refreshMillis = delayMillis;
            }
        } else
        {
            cancelBroadcast(availableIntent, 1024);
            refreshMillis = -1L;
        }
    }

    /**
     * apply writes in the background; a serialization failure is ignored, which leaves the
     * previously saved JSON in place.
     */
    public final void saveState()
    {
        try
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("latestPacketStatus", GsonHelper.toJson(new Gson(), packetState));
            editor.apply();
        }
        catch (JsonParseException jsonparseexception) { }
    }

    private long getStoredLong(String key)
    {
        return preferences.getLong(key, 0L);
    }

    /**
     * A missing key reads as 0, so writing 0 to an absent key is skipped.
     */
    public final void putLongIfChanged(String key, long value)
    {
        if (preferences.getLong(key, 0L) != value)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * If serialization fails, an empty map's JSON is saved, so the next start reads zero counts
     * instead of corrupt data.
     */
    public final void saveMostBought()
    {
        String json;
        try
        {
            json = GsonHelper.toJson(new Gson(), mostBought, mostBought.getClass());
        }
        catch (JsonParseException jsonparseexception)
        {
            json = (new Gson()).toJson(new HashMap(), mostBought.getClass());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mostBought", json);
        editor.apply();
    }

    /**
     * The catalogue comes before the free packets, so lookups over this list find catalogue
     * entries first.
     */
    private List<Packet> getStoredPackets()
    {
        ArrayList<Packet> arraylist = new ArrayList<>();
        arraylist.addAll(packets);
        arraylist.addAll(pendingPackets);
        return arraylist;
    }

    /**
     * Poke-type pokes are always active. Others need at least one linked packet among the visible
     * connectivity packets or the available free packets, and each check rebuilds those lists and
     * may reschedule the refresh alarm.
     */
    public final boolean isPokeActive(Poke poke)
    {
        if (!isPokeType(poke))
        {
            for (String packetId : poke.getPacketids())
            {
                if (getConnectivityPackets().contains(findPacketById(packetId)))
                {
                    return true;
                }
                if (getAvailablePackets().contains(findPacketById(packetId)))
                {
                    return true;
                }
            }
            return false;
        } else
        {
            return true;
        }
    }

    private void scheduleExpirationWarning(PacketType packettype)
    {
        // The warning fires the configured number of seconds before the total time runs out. For
        // example, 2 hours left with a 600-second warning gives an alarm in 1 hour 50 minutes; if
        // the lead time exceeds what is left, no alarm is set.
        long delayMillis = getRemainingDuration(packettype).toStandardDuration().getMillis() - packetState.expirationWarning * 1000L;
        if (delayMillis > 0L)
        {
            // Request code 0 is the one that cancelAlarms and notifyExpired look up and cancel.
            PendingIntent warningIntent = PendingIntent.getBroadcast(appContext, 0, expiringIntent, 0);
            scheduleAlarm(SystemClock.elapsedRealtime() + delayMillis, warningIntent);
        }
    }

    private void scheduleNotifications(PacketType packettype)
    {
        if (!getActivePacketsOf(packettype).isEmpty())
        {
            long remainingMillis = getRemainingMillis(packettype);
            // The head packet has already run out, so the expired events are posted and the expiry
            // broadcast fires at once.
            if (remainingMillis <= 0L)
            {
                switch (packettype)
                {
                    case BUNDLE:
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.BUNDLE_EXPIRED));
                        // an expired bundle also ends the data packet
                    case CONNECTIVITY:
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_EXPIRED));
                        ProcessWatcher.INSTANCE.clearShootOnSight();
                        break;

                    case VOICE:
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.VOICE_EXPIRED));
                        break;

                    case SMS:
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.SMS_EXPIRED));
                        break;

                    default:
                        break;
                }
                scheduleAlarm(SystemClock.elapsedRealtime(), getPendingIntent(packettype, 0, 0));
            } else
            {
                // Alarms here use the head packet's remaining time only, so they fire when the
                // head ends, not when the whole queue ends.
                switch (packettype)
                {
                    case BUNDLE:
                        // A head of bundle type gets the bundle alarm; a head of connectivity type
                        // signals the bundle as ended and sets the data alarm instead.
                        if (isBundleActive())
                        {
                            scheduleBundleAlarm(remainingMillis);
                        } else
                        if (isConnectivityActive())
                        {
                            EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.BUNDLE_EXPIRED));
                            scheduleAlarm(remainingMillis + SystemClock.elapsedRealtime(), getPendingIntent(PacketType.CONNECTIVITY, 0, 0));
                        }
                        // DATA_ACTIVE is posted and the app list is refreshed whichever branch
                        // ran, even when neither alarm was set.
                        notifyDataActive(getActivePacket(packettype));
                        break;

                    case CONNECTIVITY:
                        if (isBundleActive())
                        {
                            scheduleBundleAlarm(remainingMillis);
                        } else
                        if (isConnectivityActive())
                        {
                            scheduleAlarm(remainingMillis + SystemClock.elapsedRealtime(), getPendingIntent(packettype, 0, 0));
                        }
                        notifyDataActive(getActivePacket(packettype));
                        break;

                    case VOICE:
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.VOICE_ACTIVE));
                        scheduleAlarm(remainingMillis + SystemClock.elapsedRealtime(), getPendingIntent(packettype, 0, 0));
                        break;

                    case SMS:
                        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.SMS_ACTIVE));
                        scheduleAlarm(remainingMillis + SystemClock.elapsedRealtime(), getPendingIntent(packettype, 0, 0));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private boolean isBundleActive()
    {
        ActivePacket activepacket = getActivePacket(PacketType.BUNDLE);
        // fromTypeName maps unknown type names to CONNECTIVITY, so only the bundle type names make
        // this true.
        return activepacket != null && PacketType.BUNDLE.equals(PacketType.fromTypeName(activepacket.getType()));
    }

    private boolean isConnectivityActive()
    {
        ActivePacket activepacket = getActivePacket(PacketType.CONNECTIVITY);
        return activepacket != null && PacketType.CONNECTIVITY.equals(PacketType.fromTypeName(activepacket.getType()));
    }

    private void scheduleBundleAlarm(long remainingMillis)
    {
        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.BUNDLE_ACTIVE));
        long triggerAtMillis = SystemClock.elapsedRealtime() + remainingMillis;
        scheduleAlarm(triggerAtMillis, getPendingIntent(PacketType.BUNDLE, 0, 0));
    }

    /**
     * For a packet limited to apps, the watcher's shootOnSightApps set is replaced with the
     * packet's app package names.
     */
    private static void notifyDataActive(ActivePacket activepacket)
    {
        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_ACTIVE));
        if (activepacket != null && activepacket.isAvailableByApps())
        {
            ProcessWatcher watcher = ProcessWatcher.INSTANCE;
            Collection<String> appsPackageNames = activepacket.getAppsPackageNames();
            watcher.shootOnSightApps.clear();
            watcher.shootOnSightApps.addAll(appsPackageNames);
        }
    }

    /**
     * With FLAG_NO_CREATE this returns null when no matching PendingIntent exists, which the
     * callers use as a test for whether an alarm exists.
     */
    private PendingIntent getPendingIntent(PacketType packettype, int requestCode, int flags)
    {
        switch (packettype)
        {
            case BUNDLE:
                return PendingIntent.getBroadcast(appContext, requestCode, bundleExpiredIntent, flags);

            case CONNECTIVITY:
                return PendingIntent.getBroadcast(appContext, requestCode, expiredIntent, flags);

            case VOICE:
                return PendingIntent.getBroadcast(appContext, requestCode, voiceExpiredIntent, flags);

            case SMS:
                return PendingIntent.getBroadcast(appContext, requestCode, smsExpiredIntent, flags);

            default:
                return PendingIntent.getBroadcast(appContext, requestCode, expiredIntent, flags);
        }
    }

    /**
     * From KitKat on, plain set may be batched and delivered late, so setExact is used to keep
     * expiry on time.
     */
    private void scheduleAlarm(long triggerAtMillis, PendingIntent pendingIntent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
            return;
        } else
        {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
            return;
        }
    }

    /**
     * For example, with activation at 10:00, zero purchase skew, duration PT1H and server time
     * 10:20, it returns 2400000. With no packet it returns 0, and it goes negative once the packet
     * is overdue.
     */
    private long getRemainingMillis(PacketType packettype)
    {
        long activationMillis = 0L;
        long nowMillis = System.currentTimeMillis() + clockSkewMillis;
        ActivePacket activepacket = getActivePacket(packettype);
        long runMillis = 0L;
        long durationMillis;
        if (activepacket != null)
        {
            durationMillis = IsoDateUtils.parsePeriodMillis(activepacket.getDuration());
            activationMillis = IsoDateUtils.parseDateTime(activepacket.getActivation()) + purchaseSkewMillis;
            runMillis = nowMillis - activationMillis;
        } else
        {
            durationMillis = 0L;
        }
        long remainingMillis = durationMillis - runMillis;
        return remainingMillis;
    }

    final void cancelAlarms(PacketType packettype)
    {
        // The existence check keeps cancel from creating a PendingIntent just to cancel it.
        if (getPendingIntent(packettype, 0, PendingIntent.FLAG_NO_CREATE) != null)
        {
            alarmManager.cancel(getPendingIntent(packettype, 0, 0));
        }
        // The warning alarm exists only for data packets, so only connectivity and bundle cancel
        // it.
        if (PacketType.CONNECTIVITY.equals(packettype) || PacketType.BUNDLE.equals(packettype))
        {
            cancelBroadcast(expiringIntent, 0);
        }
    }

    private void cancelBroadcast(Intent intent, int requestCode)
    {
        if (PendingIntent.getBroadcast(appContext, requestCode, intent, PendingIntent.FLAG_NO_CREATE) != null)
        {
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, requestCode, intent, 0));
        }
    }

    final void notifyExpired(PacketType packettype)
    {
        switch (packettype)
        {
            case BUNDLE:
                EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.BUNDLE_EXPIRED));
                // an expired bundle also ends the data session
            case CONNECTIVITY:
                // DATA_FALLBACK is posted instead of DATA_EXPIRED when a fallback packet still
                // gives connectivity.
                if (packetState.fallbackPackets.isEmpty())
                {
                    EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_EXPIRED));
                } else
                {
                    EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_FALLBACK));
                }
                storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
                purchaseSessionMillis = 0L;
                PokeNotifier.getInstance(appContext).clearNotification(11223344);
                // The warning alarm is cancelled whenever data expires.
                alarmManager.cancel(PendingIntent.getBroadcast(appContext, 0, expiringIntent, 0));
                break;

            case VOICE:
                EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.VOICE_EXPIRED));
                storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_VOICE", 0L);
                voiceSessionMillis = 0L;
                break;

            case SMS:
                EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.SMS_EXPIRED));
                storeSessionMillis("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_SMS", 0L);
                smsSessionMillis = 0L;
                break;

            default:
                break;
        }
    }

    /**
     * The write is skipped when the stored value already matches; a missing key reads as 0.
     */
    public final void storeSessionMillis(String key, long millis)
    {
        if (preferences.getLong(key, 0L) != millis)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, millis);
            editor.apply();
        }
    }

    /**
     * Each constant supplies its own icon, title and header resource ids for display.
     */
    public enum PacketType
    {
        CONNECTIVITY
        {
            @Override
            public final int getIconRes()
            {
                return R.drawable.ic_packet_type_data;
            }

            @Override
            public final int getTitleRes()
            {
                return R.string.text_panel_native_connectivity_title;
            }

            @Override
            public final int getHeaderRes()
            {
                return R.string.text_header_packets_connectivity;
            }
        },
        VOICE
        {
            @Override
            public final int getIconRes()
            {
                return R.drawable.ic_packet_type_voice;
            }

            @Override
            public final int getTitleRes()
            {
                return R.string.text_panel_native_voice_title;
            }

            @Override
            public final int getHeaderRes()
            {
                return R.string.text_header_packets_voice;
            }
        },
        SMS
        {
            @Override
            public final int getIconRes()
            {
                return R.drawable.ic_packet_type_sms;
            }

            @Override
            public final int getTitleRes()
            {
                return R.string.text_panel_native_sms_title;
            }

            @Override
            public final int getHeaderRes()
            {
                return R.string.text_header_packets_sms;
            }
        },
        BUNDLE
        {
            @Override
            public final int getIconRes()
            {
                return R.drawable.ic_packet_type_bundle;
            }

            @Override
            public final int getTitleRes()
            {
                return R.string.text_panel_native_bundle_title;
            }

            @Override
            public final int getHeaderRes()
            {
                return R.string.text_header_packets_bundle;
            }
        };

        public abstract int getIconRes();

        public abstract int getTitleRes();

        public abstract int getHeaderRes();

        /**
         * Unknown names map to CONNECTIVITY, while a null name throws NullPointerException from
         * the string switch.
         */
        public static PacketType fromTypeName(String typeName)
        {
            switch (typeName)
            {
                case "fwd":
                case "time":
                case "data":
                    return CONNECTIVITY;
                case "voice":
                    return VOICE;
                case "sms":
                    return SMS;
                case "bundleExternal":
                case "bundleFwd":
                    return BUNDLE;
                default:
                    return CONNECTIVITY;
            }
        }

        /**
         * Only the exact name "data" matches; "fwd" and "time" also map to CONNECTIVITY but give
         * false here.
         */
        public static boolean isDataType(String typeName)
        {
            return "data".equals(typeName);
        }
    }
}
