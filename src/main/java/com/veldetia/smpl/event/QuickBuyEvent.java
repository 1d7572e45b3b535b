/*
 * Quick buy actions; UserBehaviour reacts only to dismissals and drawer top-up clicks.
 */
package com.veldetia.smpl.event;

public final class QuickBuyEvent extends BaseEvent
{
    public QuickBuyEvent(QuickBuyEventType type) {
        super(type);
    }
	
    public enum QuickBuyEventType
    {
        DRAWER_PURCHASE, APP_PURCHASE,
        QUICK_BUY_DISMISSED,
        TOP_UP_FAB_CLICK_ON_DRAWER,
    }
}
