package com.veldetia.smpl.interaction;

import org.greenrobot.eventbus.EventBus;

public final class EventPoster {

    public static void post(Object o) {
        EventBus.getDefault().post(o);
    }

    public static class ErrorMessageEvent {

        public final String message;
        public final String code;

        public ErrorMessageEvent(String message, String code) {
            this.message = message;
            this.code = code;
        }
    }

    public static final class SimOperatorEvent extends ErrorMessageEvent {

        public String operator;
        public String sim;
        public String simName;

        protected SimOperatorEvent() {
            super(null, null);
        }
    }
}
