/*
 * Holds a sync payload: packet and free-packet lists, pokes, active and fallback packets, client
 * config and properties, an expiry warning value, a balance with its timestamp, a roaming rate and
 * share-and-reward data. No field has an initializer, so each list and object getter returns null
 * until its setter runs, and the numeric fields start at zero. Callers must handle null for every
 * list here except the SMS and voice ones.
 */
package com.veldetia.smpl.pojo;

import java.util.Collections;
import java.util.List;

public class SyncInfo {

    /**
     * Setters store the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<Packet> packets;

    private List<Packet> freePackets;

    private List<Poke> pokes;

    /**
     * Exposed as a long through getExpiration_warning; it is zero when never set.
     */
    private long expiration_warning;

    private List<ActivePacket> activepackets;

    private List<ActivePacket> fallbackpackets;

    private ClientConfig clientConfig;

    private List<ActivePacket> voicepackets;

    private List<ActivePacket> smspackets;

    private ClientProperties clientProperties;

    private float balance;

    private RoamingRate roamingRate;

    /**
     * Read and written through getBalanceTimestamp and setBalanceTimestamp, so it belongs with
     * balance despite its generic name.
     */
    private String time_stamp;

    private ShareAndReward shareAndReward;

    public List<Packet> getPackets() {
        return packets;
    }

    public void setPackets(List<Packet> packets) {
        this.packets = packets;
    }

    public List<Packet> getFreePackets() {
        return freePackets;
    }

    public void setFreePackets(List<Packet> freePackets) {
        this.freePackets = freePackets;
    }

    public List<Poke> getPokes() {
        return pokes;
    }

    public void setPokes(List<Poke> pokes) {
        this.pokes = pokes;
    }

    public List<ActivePacket> getActivepackets() {
        return activepackets;
    }

    public void setActivepackets(List<ActivePacket> activepackets) {
        this.activepackets = activepackets;
    }

    public List<ActivePacket> getFallbackpackets() {
        return fallbackpackets;
    }

    public void setFallbackpackets(List<ActivePacket> fallbackpackets) {
        this.fallbackpackets = fallbackpackets;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    public ClientProperties getClientProperties() {
        return clientProperties;
    }

    public void setClientProperties(ClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    public long getExpiration_warning() {
        return expiration_warning;
    }

    public void setExpiration_warning(long expiration_warning) {
        this.expiration_warning = expiration_warning;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public String getBalanceTimestamp() {
        return time_stamp;
    }

    public void setBalanceTimestamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }

    public void setRoamingRate(RoamingRate roamingRate) { this.roamingRate = roamingRate; }

    public RoamingRate getRoamingRate() {return roamingRate; }

    public ShareAndReward getShareAndReward() { return shareAndReward; }

    public void setShareAndReward(ShareAndReward shareAndReward) { this.shareAndReward = shareAndReward; }

    // SMS and voice packets are always reported as empty; the setters ignore their input
    public List<ActivePacket> getSmspackets() {
        return Collections.emptyList();
    }
    public void setSmspackets(List<ActivePacket> activepackets) {}
    public List<ActivePacket> getVoicepackets() {
        return Collections.emptyList();
    }
    public void setVoicepackets(List<ActivePacket> activepackets) {}
}
