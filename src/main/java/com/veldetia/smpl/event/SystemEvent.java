/*
 * Network and reset outcome event; the protected no-argument constructor leaves the type null.
 */
package com.veldetia.smpl.event;

public final class SystemEvent extends BaseEvent
{
    protected SystemEvent()
    {
        super(null);
    }

    public SystemEvent(SystemEventType type)
    {
        super(type);
    }
	
	public enum SystemEventType {
            NET_ON,
            NET_OFF,
            RESET_SOFT_SUCCESS,
            RESET_HARD_SUCCESS,
            RESET_UNSUCCESS,
	}
}
