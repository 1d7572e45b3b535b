/*
 * Application-level event whose type is always an AppEventType, since the constructor accepts only
 * that enum; this is why UserBehaviour can cast getType() to AppEventType. Most constants come in
 * groups: a request, then its SUCCESS and FAILED outcomes.
 */
package com.veldetia.smpl.event;

public class AppEvent extends BaseEvent
{

	public AppEvent(AppEventType type) {
                super(type);
	}
	
	public enum AppEventType {
                DATA_REQ,
                INVALID_OPERATOR,
                UNREGISTERED_SIM,
                SYNC,
                OPTIONAL_SYNC,
                FULL_SYNC,
		SYNC_SUCCESS,
                FULL_SYNC_FAILED,
		SYNC_FAILED,

		PACKET_MANAGER_MODEL_UPDATE,

                UPLOAD,
                UPLOAD_NOW,
                UPLOAD_SUCCESS,
                UPLOAD_FAILED,

                BUY_DELAYED,
                /**
                 * BUY_SUCCESS is the only constant UserBehaviour counts toward its feedback
                 * threshold, and only while buy counting is on.
                 */
                BUY_SUCCESS,
                BUY_FAILED,

                TOP_UP,
                TOP_UP_SUCCESS,
                TOP_UP_FAILED,

                SHARE_CODE,
                SHARE_CODE_SUCCESS,
                SHARE_CODE_FAILED,

                SHARE_REDEEM_SUCCESS,
                SHARE_REDEEM_FAILED,

		BALANCE,
		BALANCE_SUCCESS,
		BALANCE_FAILED,

		HISTORY,
		HISTORY_SUCCESS,
		HISTORY_FAILED,

                TEC_GET_HASH,
                TEC_GET_HASH_SUCCESS,
                TEC_GET_HASH_FAILED,

		TEC_SET_HASH_SUCCESS,
                TEC_SET_HASH_FAILED,

                REGISTRATION_FLOW_COMPLETED,
                REGISTRATION_FLOW_INTERRUPTED,
                REGISTRATION_FLOW_WIFI_CHECKED,
                REG_KEY_STORED,

                UNREG_CLIENT,
                UNREG_CLIENT_SUCCESS,

                UNREG,
                UNREG_SUCCESS,
                UNREG_FAILED,

                SIM_CHECK,
                SIM_CHECKED,

                CLOSE_PURCHASE_DIALOG,
                DATA_PACKET_REPLACEMENT_DIALOG,
                
                PERMISSIONS_ESSENTIALS_GRANTED,

                NOTIFY_POKE_AFTER_DND,
                /**
                 * UserBehaviour posts TOP_UP_AFTER_QUICK_BUY_DISMISSAL and DISABLE_QUICK_BUY after
                 * repeated quick buy dismissals. It posts TRIGGER_USER_FEEDBACK 1200 ms after a
                 * counted purchase reaches the feedback threshold.
                 */
                TOP_UP_AFTER_QUICK_BUY_DISMISSAL,
                DISABLE_QUICK_BUY,
                TRIGGER_USER_FEEDBACK,

                NEW_REWARDS,
                NEW_REFUNDS,

                APPLICATION_FOREGROUND,
                APPLICATION_BACKGROUND,

                QUICK_BUY_CONFIGURATION_CHANGED
	}
}
