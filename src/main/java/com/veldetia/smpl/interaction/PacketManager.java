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
    private final String mostBoughtKey = "mostBought";
    private List<Packet> packets;
    private final String packetStatusKey = "latestPacketStatus";
    public List<Packet> pendingPackets;
    public List<Poke> pokes;
    public Packet purchasedPacket;
    long refreshMillis;
    public final Context appContext;
    public final AlarmManager alarmManager;
    public final Intent expiringIntent;
    public final Intent expiredIntent;
    private final Intent bundleExpiredIntent;
    private final Intent voiceExpiredIntent;
    private final Intent smsExpiredIntent;
    private final Intent availableIntent;
    public final SharedPreferences preferences;
    public PacketBundle packetState;
    public HashMap<Long, Integer> mostBought;
    public long clockSkewMillis;
    public long purchaseSkewMillis;
    public long purchaseSessionMillis;
    public long voiceSessionMillis;
    public long smsSessionMillis;
    private static volatile PacketManager instance;

    private PacketManager(Context context)
    {
        refreshMillis = -1L;
        appContext = context.getApplicationContext();
        alarmManager = (AlarmManager)appContext.getSystemService("alarm");
        expiringIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiringDataIntentAction");
        expiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredDataIntentAction");
        bundleExpiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredBundleIntentAction");
        voiceExpiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredVoiceIntentAction");
        smsExpiredIntent = (new Intent(appContext, EventReceiver.class)).setAction("expiredSmsIntentAction");
        availableIntent = (new Intent(appContext, EventReceiver.class)).setAction("availableIntentAction");
        preferences = appContext.getSharedPreferences(appContext.getPackageName() + ".p", 0);
        clockSkewMillis = getStoredLong("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_CLOCK");
        purchaseSkewMillis = getStoredLong("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_PURCHASE");
        purchaseSessionMillis = preferences.getLong("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
        setPackets(DatabaseHelper.getInstance(appContext).getPackets(), DatabaseHelper.getInstance(appContext).getFreePackets(), DatabaseHelper.getInstance(appContext).getPokes());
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
                packetState = new PacketBundle();
                packetState.clearPackets(PacketType.CONNECTIVITY);
            }
            if (!getActivePacketsOf(PacketType.CONNECTIVITY).isEmpty())
            {
                scheduleExpirationWarning(PacketType.CONNECTIVITY);
                scheduleNotifications(PacketType.CONNECTIVITY);
            }
        }
        String storedMostBought = preferences.getString("mostBought", null);
        if (storedMostBought != null)
        {
            Type type = (new TypeToken<HashMap<Long, Integer>>() {}).getType();
            try
            {
                mostBought = (HashMap<Long, Integer>)GsonHelper.fromJson(new Gson(), storedMostBought, type);
            }
            catch (JsonParseException jsonparseexception)
            {
                mostBought = new HashMap<>();
                saveMostBought();
            }
        } else
        {
            mostBought = new HashMap<>();
        }
        (new StringBuilder("retrieveMostBought(), retrieved: ")).append(mostBought);
    }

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

    public final boolean isAvailableForApp(PacketType packetType, String packageName)
    {
        ActivePacket activepacket = getActivePacket(packetType);
        return activepacket == null ? false : !activepacket.isAvailableByApps() ? true : activepacket.getAppsPackageNames().contains(packageName);
    }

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

    public final List<ActivePacket> getActivePackets()
    {
        List<ActivePacket> activePackets = packetState.activePackets;
        return activePackets == null ? new ArrayList<ActivePacket>() : activePackets;
    }

    public final List<Packet> getAvailablePackets()
    {
        List<Packet> list = new ArrayList<>();
        list.addAll(collectVisiblePackets());
        return hasTrial(list) ? orderTrialFirst(list) : list;
    }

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

    public final boolean canBuy(String packetId, String action)
    {
        boolean postpaid = Account.getInstance(appContext).isFwdPostpaid();
        boolean creditLimitEnabled = ((Boolean)ConfigManager.getInstance(appContext).getResourceValue(R.bool.enable_credit_limit, ConfigManager.ConfigType.bool)).booleanValue();
        boolean flag = true;
        if (!postpaid || creditLimitEnabled)
        {
            flag = false;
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
        return flag;
    }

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
        return new FeatureFlags(hasActivePackets(PacketType.CONNECTIVITY), hasActivePackets(PacketType.BUNDLE), packetState != null && !packetState.activePackets.isEmpty(), hasFallbackPackets(), hasActivePackets(PacketType.VOICE), hasActivePackets(PacketType.SMS));
    }

    public final void checkExpiry(PacketType packetType)
    {
        ProcessWatcher.INSTANCE.clearShootOnSight();
        if (!getActivePacketsOf(packetType).isEmpty())
        {
            ActivePacket activepacket = getActivePacket(packetType);
            if (activepacket != null && System.currentTimeMillis() + clockSkewMillis >= IsoDateUtils.parseDateTime(activepacket.getActivation()) + IsoDateUtils.parsePeriodMillis(activepacket.getDuration()))
            {
                getActivePacketsOf(packetType).remove(activepacket);
            }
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
            saveState();
        }
    }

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
                packetId = "";
                long closestDifference = Long.MAX_VALUE;
                for (Packet packet : getStoredPackets())
                {
                    if (PacketType.CONNECTIVITY.equals(PacketType.fromTypeName(packet.getType())) || PacketType.BUNDLE.equals(PacketType.fromTypeName(packet.getType())))
                    {
                        long difference = Math.abs(IsoDateUtils.parsePeriodMillis(packet.getDuration()) - preferredDuration);
                        if (difference < closestDifference)
                        {
                            packetId = packet.getId();
                            closestDifference = difference;
                        }
                    }
                }
            }
            (new StringBuilder("getMostBoughtPacket(), bought: ")).append(maxBought).append(", packet id: ").append(packetId);
            return packetId;
        }
        return packetId;
    }

    public final boolean hasActivePackets(PacketType packetType)
    {
        boolean flag = false;
        switch (packetType)
        {
            case BUNDLE:
                flag = isBundleActive();
                break;

            case CONNECTIVITY:
                if (getActivePacketsOf(packetType).isEmpty() && packetState.fallbackPackets.isEmpty())
                {
                    break;
                }
                flag = true;
                break;

            case VOICE:
            case SMS:
                if (!getActivePacketsOf(packetType).isEmpty())
                {
                    flag = true;
                }
                break;

            default:
                if (getActivePacketsOf(packetType).isEmpty() && packetState.fallbackPackets.isEmpty())
                {
                    break;
                }
                flag = true;
                break;
        }
        return flag;
    }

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

    public final synchronized void setPacketState(PacketBundle packetbundle)
    {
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
            scheduleExpiry(PacketType.CONNECTIVITY);
        }
        if (packetbundle.hasPackets(PacketType.CONNECTIVITY))
        {
            PacketType packettype = PacketType.CONNECTIVITY;
            int currentCount = getActivePacketsOf(PacketType.CONNECTIVITY).size();
            int newCount = packetbundle.activePackets.size();
            long remainingMillis = getRemainingMillis(PacketType.CONNECTIVITY);
            if (currentCount > newCount && remainingMillis > 0L)
            {
                scheduleExpiry(packettype);
            }
            List<ActivePacket> currentPackets = getActivePacketsOf(PacketType.CONNECTIVITY);
            List<ActivePacket> newPackets = packetbundle.activePackets;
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
            packetState = packetbundle;
            if (changed)
            {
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
            scheduleNotifications(PacketType.CONNECTIVITY);
            saveState();
            scheduleExpirationWarning(PacketType.CONNECTIVITY);
        }
    }

    public final Period getRemainingDuration(PacketType packetType)
    {
        long l = 0L;
        for (int i = 0; i < getActivePacketsOf(packetType).size(); i++)
        {
            ActivePacket activepacket = getActivePacketsOf(packetType).get(i);
            if (i == 0)
            {
                l += getRemainingMillis(packetType);
            } else
            {
                l += IsoDateUtils.parsePeriodMillis(activepacket.getDuration());
            }
        }

        (new StringBuilder("getRemainingDuration(), total (s): ")).append(l / 1000L);
        return (new Duration(l)).toPeriod().normalizedStandard();
    }

    public final Packet getPurchasedPacket()
    {
        if (purchasedPacket != null)
        {
            return purchasedPacket;
        } else
        {
            return findPacketById((String)PreferenceStore.getInstance(appContext).get(PreferenceStore.PreferenceType.STRING, "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PACKET_PURCHASE "));
        }
    }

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
                PokeEvent.logPokeEvent(appContext, pokeId, "REDEEMED", reason);
            }
            ClientNetworkJob.schedule(appContext, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE", new com.veldetia.smpl.interaction.InteractionModels.PacketMetaHolder(packet, metainfo));
            PreferenceStore.getInstance(appContext).put(PreferenceStore.PreferenceType.STRING, "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PACKET_PURCHASE ", packet.getId());
            EventBus.getDefault().post(new com.veldetia.smpl.interaction.InteractionModels.PacketMetaHolder(packet, metainfo));
        }
    }

    public final boolean isActiveTrial()
    {
        ActivePacket activepacket = getActivePacket(PacketType.CONNECTIVITY);
        return activepacket != null && PacketType.isDataType(activepacket.getType());
    }

    public static boolean isPokeType(Poke poke)
    {
        return "poke".equals(poke.getType()) || "housepokes".equals(poke.getType());
    }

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
        return duration == null || "empty".equals(duration) ? "com.veldetia.smpl.interation.PacketManager.UNAVAILABLE" : IsoDateUtils.formatPeriod(appContext, duration).toString();
    }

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

    private List<Packet> collectVisiblePackets()
    {
        ArrayList<Packet> arraylist = new ArrayList<>();
        DateTime datetime = AvailabilityHelper.getCurrentTime(appContext);
        DateTime datetime1 = null;
        for (Iterator<Packet> iterator = pendingPackets.iterator(); iterator.hasNext();)
        {
            Packet packet = iterator.next();
            AvailabilityHelper.AvailabilityResult availabilityresult = AvailabilityHelper.getAvailability(packet, datetime);
            if (availabilityresult.available)
            {
                arraylist.add(packet);
            }
            if (availabilityresult.hasNextTime() && (datetime1 == null || availabilityresult.nextTime.isBefore(datetime1)))
            {
                datetime1 = availabilityresult.nextTime;
            }
        }

        scheduleRefresh(datetime, datetime1);
        return arraylist;
    }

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
        // 0x20000000 is FLAG_NO_CREATE: only looks up an existing pending intent
        PendingIntent pendingintent = PendingIntent.getBroadcast(appContext, 0, expiringIntent, 0x20000000);
        PendingIntent pendingintent1 = getPendingIntent(packettype, 0, 0x20000000);
        if (pendingintent != null || pendingintent1 != null)
        {
            PendingIntent expiryIntent = getPendingIntent(packettype, 123, 0);
            scheduleAlarm(SystemClock.elapsedRealtime(), expiryIntent);
        }
        cancelAlarms(packettype);
    }

    public final List<Packet> getVisiblePackets(PacketType packettype)
    {
        List<Packet> list = packets;
        LinkedHashMap<String, Packet> linkedhashmap = new LinkedHashMap<>();
        DateTime now = AvailabilityHelper.getCurrentTime(appContext);
        DateTime datetime = null;
        for (Packet packet : list)
        {
            if (packettype.equals(PacketType.fromTypeName(packet.getType())))
            {
                AvailabilityHelper.AvailabilityResult availabilityresult = AvailabilityHelper.getAvailability(packet, now);
                packet.setHidden(!availabilityresult.available);
                packet.setAffordable(canBuy(packet.getId(), "com.veldetia.smpl.data.Item.ACTION_PURCHASE"));
                if (availabilityresult.available)
                {
                    String s = packet.getKey();
                    if (linkedhashmap.containsKey(s))
                    {
                        Packet packet1 = linkedhashmap.get(s);
                        boolean flag1;
                        if (packet.getCost() < packet1.getCost())
                        {
                            flag1 = true;
                        } else
                        if (packet.getCost() == packet1.getCost())
                        {
                            Poke poke = packet.getPoke();
                            Poke poke1 = packet1.getPoke();
                            boolean flag2;
                            if (poke != null && !poke.isEmpty() && (poke1 == null || poke1.isEmpty()))
                            {
                                flag2 = true;
                            } else
                            if (IsoDateUtils.parseDateTime(packet.getCreated()) > IsoDateUtils.parseDateTime(packet1.getCreated()))
                            {
                                flag2 = true;
                            } else
                            {
                                flag2 = false;
                            }
                            flag1 = flag2;
                        } else
                        {
                            flag1 = false;
                        }
                        if (flag1)
                        {
                            linkedhashmap.put(s, packet);
                        }
                    } else
                    {
                        linkedhashmap.put(s, packet);
                    }
                }
                if (availabilityresult.hasNextTime() && (datetime == null || availabilityresult.nextTime.isBefore(datetime)))
                {
                    datetime = availabilityresult.nextTime;
                }
            }
        }
        scheduleRefresh(now, datetime);
        return new ArrayList<>(linkedhashmap.values());
    }

    private static List<Packet> orderTrialFirst(List<Packet> list)
    {
        ArrayList<Packet> arraylist = new ArrayList<>();
        boolean flag = false;
        for (Iterator<Packet> iterator = list.iterator(); iterator.hasNext();)
        {
            Packet packet = iterator.next();
            boolean flag1 = packet.isTrial();
            if (flag1 && !flag)
            {
                arraylist.add(0, packet);
                flag = true;
            } else
            {
                if (flag1)
                {
                    if (packet.getPoke() != null && !packet.getPoke().isEmpty())
                    {
                        arraylist.set(0, packet);
                    }
                } else
                {
                    arraylist.add(packet);
                }
            }
        }

        return arraylist;
    }

    private void scheduleRefresh(DateTime datetime, DateTime datetime1)
    {
        (new StringBuilder("Setting refresh time, actual: ")).append(refreshMillis).append(", new: ").append(datetime1);
        if (datetime1 != null)
        {
            long l = (new Period(datetime, datetime1, PeriodType.dayTime())).toStandardDuration().getMillis();
            if (l > 0L && (refreshMillis == -1L || l < refreshMillis))
            {
                cancelBroadcast(availableIntent, 1024);
                PendingIntent refreshIntent = PendingIntent.getBroadcast(appContext, 1024, availableIntent, 0);
                scheduleAlarm(SystemClock.elapsedRealtime() + l, refreshIntent);
                refreshMillis = l;
            }
        } else
        {
            cancelBroadcast(availableIntent, 1024);
            refreshMillis = -1L;
        }
        (new StringBuilder("Set refresh time, actual: ")).append(refreshMillis);
    }

    public final void saveState()
    {
        try
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("latestPacketStatus", GsonHelper.toJson(new Gson(), packetState));
            editor.apply();
        }
        catch (JsonParseException jsonparseexception) { }
        (new StringBuilder("storeActiveInfo(), active packets: ")).append(getActivePacketsOf(PacketType.CONNECTIVITY).size()).append(", fallback packets: ").append(packetState.fallbackPackets.size());
    }

    private long getStoredLong(String s)
    {
        return preferences.getLong(s, 0L);
    }

    public final void putLongIfChanged(String s, long l)
    {
        if (preferences.getLong(s, 0L) != l)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(s, l);
            editor.apply();
        }
    }

    public final void saveMostBought()
    {
        String s;
        try
        {
            s = GsonHelper.toJson(new Gson(), mostBought, mostBought.getClass());
        }
        catch (JsonParseException jsonparseexception)
        {
            s = (new Gson()).toJson(new HashMap(), mostBought.getClass());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mostBought", s);
        editor.apply();
    }

    private List<Packet> getStoredPackets()
    {
        ArrayList<Packet> arraylist = new ArrayList<>();
        arraylist.addAll(packets);
        arraylist.addAll(pendingPackets);
        return arraylist;
    }

    public final boolean isPokeActive(Poke poke)
    {
        if (!isPokeType(poke))
        {
            for (String s : poke.getPacketids())
            {
                if (getConnectivityPackets().contains(findPacketById(s)))
                {
                    return true;
                }
                if (getAvailablePackets().contains(findPacketById(s)))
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
        long l = getRemainingDuration(packettype).toStandardDuration().getMillis() - packetState.expirationWarning * 1000L;
        if (l > 0L)
        {
            PendingIntent warningIntent = PendingIntent.getBroadcast(appContext, 0, expiringIntent, 0);
            scheduleAlarm(SystemClock.elapsedRealtime() + l, warningIntent);
            (new StringBuilder("setExpirationWarningAlarm(), time (s): ")).append(l / 1000L);
        }
    }

    private void scheduleNotifications(PacketType packettype)
    {
        if (!getActivePacketsOf(packettype).isEmpty())
        {
            long remainingMillis = getRemainingMillis(packettype);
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
                switch (packettype)
                {
                    case BUNDLE:
                        if (isBundleActive())
                        {
                            scheduleBundleAlarm(remainingMillis);
                        } else
                        if (isConnectivityActive())
                        {
                            EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.BUNDLE_EXPIRED));
                            scheduleAlarm(remainingMillis + SystemClock.elapsedRealtime(), getPendingIntent(PacketType.CONNECTIVITY, 0, 0));
                        }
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
        return activepacket != null && PacketType.BUNDLE.equals(PacketType.fromTypeName(activepacket.getType()));
    }

    private boolean isConnectivityActive()
    {
        ActivePacket activepacket = getActivePacket(PacketType.CONNECTIVITY);
        return activepacket != null && PacketType.CONNECTIVITY.equals(PacketType.fromTypeName(activepacket.getType()));
    }

    private void scheduleBundleAlarm(long l)
    {
        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.BUNDLE_ACTIVE));
        l = SystemClock.elapsedRealtime() + l;
        scheduleAlarm(l, getPendingIntent(PacketType.BUNDLE, 0, 0));
    }

    private static void notifyDataActive(ActivePacket activepacket)
    {
        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_ACTIVE));
        if (activepacket != null && activepacket.isAvailableByApps())
        {
            ProcessWatcher processwatcher = ProcessWatcher.INSTANCE;
            Collection<String> appsPackageNames = activepacket.getAppsPackageNames();
            processwatcher.shootOnSightApps.clear();
            processwatcher.shootOnSightApps.addAll(appsPackageNames);
        }
    }

    private PendingIntent getPendingIntent(PacketType packettype, int i, int j)
    {
        switch (packettype)
        {
            case BUNDLE:
                return PendingIntent.getBroadcast(appContext, i, bundleExpiredIntent, j);

            case CONNECTIVITY:
                return PendingIntent.getBroadcast(appContext, i, expiredIntent, j);

            case VOICE:
                return PendingIntent.getBroadcast(appContext, i, voiceExpiredIntent, j);

            case SMS:
                return PendingIntent.getBroadcast(appContext, i, smsExpiredIntent, j);

            default:
                return PendingIntent.getBroadcast(appContext, i, expiredIntent, j);
        }
    }

    private void scheduleAlarm(long l, PendingIntent pendingintent)
    {
        // type 3 is ELAPSED_REALTIME_WAKEUP
        if (Build.VERSION.SDK_INT >= 19)
        {
            alarmManager.setExact(3, l, pendingintent);
            return;
        } else
        {
            alarmManager.set(3, l, pendingintent);
            return;
        }
    }

    private long getRemainingMillis(PacketType packettype)
    {
        long l1 = 0L;
        long l2 = System.currentTimeMillis() + clockSkewMillis;
        ActivePacket activepacket = getActivePacket(packettype);
        long l = 0L;
        long l3;
        if (activepacket != null)
        {
            l3 = IsoDateUtils.parsePeriodMillis(activepacket.getDuration());
            l1 = IsoDateUtils.parseDateTime(activepacket.getActivation()) + purchaseSkewMillis;
            l = l2 - l1;
        } else
        {
            l3 = 0L;
        }
        l2 = l3 - l;
        (new StringBuilder("getRemainingActivePacket(), duration (s): ")).append(l3 / 1000L).append(", run (s): ").append(l / 1000L).append(", remaining (s) : ").append(l2 / 1000L);
        return l2;
    }

    final void cancelAlarms(PacketType packettype)
    {
        if (getPendingIntent(packettype, 0, 0x20000000) != null)
        {
            alarmManager.cancel(getPendingIntent(packettype, 0, 0));
        }
        if (PacketType.CONNECTIVITY.equals(packettype) || PacketType.BUNDLE.equals(packettype))
        {
            cancelBroadcast(expiringIntent, 0);
        }
    }

    private void cancelBroadcast(Intent intent, int i)
    {
        if (PendingIntent.getBroadcast(appContext, i, intent, 0x20000000) != null)
        {
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, i, intent, 0));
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

    public final void storeSessionMillis(String s, long l)
    {
        if (preferences.getLong(s, 0L) != l)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(s, l);
            editor.apply();
        }
    }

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

        public static PacketType fromTypeName(String paramString)
        {
            switch (paramString)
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

        public static boolean isDataType(String paramString)
        {
            return "data".equals(paramString);
        }
    }
}
