/*
 * Groups a subscriber's packet lists by kind and answers questions about them by
 * PacketManager.PacketType. CONNECTIVITY and BUNDLE share the active and fallback lists, while
 * VOICE and SMS each have their own list. fromSyncInfo fills only the active and fallback lists
 * and the expiration warning, so voice and SMS start empty.
 */
package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.SyncInfo;

import java.util.ArrayList;
import java.util.List;

public class PacketBundle {
    public List<ActivePacket> activePackets = new ArrayList<>(0);
    public List<ActivePacket> fallbackPackets = new ArrayList<>(0);
    List<ActivePacket> smsPackets = new ArrayList<>(0);
    List<ActivePacket> voicePackets = new ArrayList<>(0);
    long expirationWarning; // expiration warning taken from the sync info

    /**
     * Any type other than VOICE or SMS checks the active and fallback lists together; a non-empty
     * fallback list alone is enough to return true.
     */
    public final boolean hasPackets(final PacketManager.PacketType type) {
        boolean hasPackets = false;
        switch (type) {
            case VOICE:
                hasPackets = this.voicePackets != null && !this.voicePackets.isEmpty();
                break;
            case SMS:
                hasPackets = this.smsPackets != null && !this.smsPackets.isEmpty();
                break;
            case CONNECTIVITY:
            case BUNDLE:
            default:
                hasPackets = (this.activePackets != null && !this.activePackets.isEmpty())
                        || (this.fallbackPackets != null && !this.fallbackPackets.isEmpty());
                break;
        }
        return hasPackets;
    }

    /**
     * Assigns new empty lists instead of clearing the old ones, so a list object obtained earlier
     * keeps its contents.
     */
    public final void clearPackets(final PacketManager.PacketType type) {
        switch (type) {
            case VOICE:
                this.voicePackets = new ArrayList<>(0);
                break;
            case SMS:
                this.smsPackets = new ArrayList<>(0);
                break;
            case CONNECTIVITY:
            case BUNDLE:
                this.activePackets = new ArrayList<>(0);
                this.fallbackPackets = new ArrayList<>(0);
                // The expiration warning is reset only with the data lists; clearing voice or SMS
                // leaves it as it is.
                this.expirationWarning = 0;
                break;
            default:
                break;
        }
    }


    /**
     * Null lists from the sync info become empty lists, so hasPackets and clearPackets for data
     * types never meet null here.
     */
    public static PacketBundle fromSyncInfo(final SyncInfo syncInfo) {
        final PacketBundle bundle = new PacketBundle();
        bundle.activePackets = syncInfo.getActivepackets() != null ? syncInfo.getActivepackets() : new ArrayList<ActivePacket>(0);
        bundle.fallbackPackets = syncInfo.getFallbackpackets() != null ? syncInfo.getFallbackpackets() : new ArrayList<ActivePacket>(0);
        bundle.expirationWarning = syncInfo.getExpiration_warning();
        return bundle;
    }
}
