/*
 * Accepts any Enum as its type, not only DataStatusEventType, so receivers should check before
 * casting.
 */
package com.veldetia.smpl.event;

public final class DataStatusEvent extends BaseEvent
{
    public DataStatusEvent(Enum type)
    {
        super(type);
    }

    public enum DataStatusEventType
    {
        DATA_ACTIVE, DATA_EXPIRING, DATA_FALLBACK, DATA_EXPIRED,
        BUNDLE_ACTIVE, BUNDLE_EXPIRED,
        VOICE_ACTIVE, VOICE_EXPIRED,
        SMS_ACTIVE, SMS_EXPIRED,
    }
}
