/*
 * Reports one registration-flow step as an RTLog tagged with a Type value, so it also carries the
 * transaction ID, timestamp and delay set by RTLog's constructor.
 */
package com.veldetia.smpl.pojo;

public class RFReport extends RTLog {
    private final Type event;

    /**
     * Values are grouped by screen: a SCREEN value is followed by the checks or actions that
     * belong to it, while MAIN_APP_SCREEN and the last three values stand alone.
     */
    public enum Type {
        WELCOME_SCREEN,
        WELCOME_CHECK,

        ORDER_SIM_SCREEN,
        VALID_SIM_CHECK,
        ORDER_SIM_CHECK,

        TEC_SCREEN,
        TEC_CHECK,

        ROOTED_SCREEN,
        ROOTED_CHECK,

        PERMISSIONS_SCREEN,
        PERMISSIONS_CHECK,

        PHONE_NUMBER_SCREEN,
        PHONE_NUMBER_CHECK,

        SMS_CODE_SCREEN,
        SMS_CODE_FILLED_AUTOMATIC,
        SMS_CODE_FILLED_MANUAL,

        REGISTRATION_DONE_SCREEN,
        REGISTRATION_DONE_CHECK,

        PROMO_CODE_SCREEN,
        PROMO_CODE_CHECK,

        REGISTRATION_FAILED_SCREEN,
        PROMOTE_GET_SIM_SCREEN,
        PROMOTE_GET_SIM_SCREEN_ACTION,
        REGISTRATION_FAILED_CHECK,

        EXTRA_INFO_SCREEN,
        EXTRA_INFO_CHECK,

        MAIN_APP_SCREEN,

        REG_BLOCKED,
        SMS_RECEIVED,
        SMS_TIMEOUT

    }

    public RFReport(Type event) {
        this.event = event;
    }

    public Type getType() {
        return event;
    }
}
