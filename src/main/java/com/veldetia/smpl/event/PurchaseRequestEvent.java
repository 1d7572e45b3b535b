/*
 * Says where a purchase was requested; UserBehaviour records drawer and app requests and ignores
 * wearable ones.
 */
package com.veldetia.smpl.event;

public final class PurchaseRequestEvent extends BaseEvent
{
    public PurchaseRequestEvent(Enum type)
    {
        super(type);
    }

    public enum PurchaseRequestEventType
    {
        PURCHASE_REQUEST_FROM_DRAWER,
        PURCHASE_REQUEST_FROM_APP,
        PURCHASE_REQUEST_FROM_WEARABLE,
    }
}
