/*
 * Holds six fixed on/off switches, one each for connectivity, bundle, packets, fallback, voice and
 * SMS, all set once through the single constructor.
 */
package com.veldetia.smpl.interaction;

public final class FeatureFlags {
    public final boolean connectivityActive;
    public final boolean bundleActive;
    public final boolean packetsActive;
    public final boolean fallbackActive;
    public final boolean voiceActive;
    public final boolean smsActive;

    public FeatureFlags(final boolean connectivityActive, final boolean bundleActive, final boolean packetsActive, final boolean fallbackActive, final boolean voiceActive, final boolean smsActive) {
        this.connectivityActive = connectivityActive;
        this.bundleActive = bundleActive;
        this.packetsActive = packetsActive;
        this.fallbackActive = fallbackActive;
        this.voiceActive = voiceActive;
        this.smsActive = smsActive;
    }
}
