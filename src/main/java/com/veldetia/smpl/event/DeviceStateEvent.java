/*
 * Wraps one DeviceStateEventType in the shared BaseEvent so a subscriber can switch on getType();
 * the constructor accepts only this enum.
 */
package com.veldetia.smpl.event;

public final class DeviceStateEvent extends BaseEvent
{

    public DeviceStateEvent(DeviceStateEventType type) {
        super(type);
    }
	
	public enum DeviceStateEventType {
            SCREEN_ON,
            SCREEN_OFF,
            SCREEN_UNLOCK,
            DATA_INOUT,
            RADIO_UP,
            RADIO_DOWN,
            WIFI_CONNECTED,
            WIFI_DISCONNECTED,
            BOOT,
            POWER_PLUGGED,
            CONNECTIVITY_CHANGED,
            SIM_CHANGED,
            LOCALE_CHANGED,
            SHOOT_ON_SIGHT,

            // Usage access states.
            APP_USAGE_ENABLED,
            APP_USAGE_DISABLED,
            APP_USAGE_NEVER,
            APP_USAGE_NOSETTINGS,

            // Overlay permission states.
            DRAW_OVER_OTHER_APPS_ENABLED,
            DRAW_OVER_OTHER_APPS_DISABLED,
            DRAW_OVER_OTHER_APPS_NEVER,
            DRAW_OVER_OTHER_APPS_NOSETTINGS
	}
}
