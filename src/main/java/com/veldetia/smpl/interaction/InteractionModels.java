package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.TrafficPojo;

import java.util.ArrayList;
import java.util.List;

public final class InteractionModels {

    public static final class TrafficSummary {

        public final List<TrafficEntry> entries;

        public TrafficSummary(List<TrafficPojo> trafficLogs) {
            entries = new ArrayList<>();
            for (TrafficPojo log : trafficLogs) {
                entries.add(new TrafficEntry(log.getHour(), log.getPackageName(), log.getNetwork(), log.getUsage()));
            }
        }

        public final class TrafficEntry {
            public final long hour;
            public final String packageName;
            public final String network;
            public final String usage;

            public TrafficEntry(long hour, String packageName, String network, long usage) {
                this.hour = hour;
                this.packageName = packageName;
                this.network = network;
                this.usage = Long.toString(usage);
            }
        }
    }

    public static final class AnalyticsEvent {

        public enum AnalyticsEventType {
            DRAWER_PURCHASE,
            APP_PURCHASE,
            ACTIVITY_MAIN_IN,
            ACTIVITY_MAIN_OUT,
            ACTIVITY_SELF_CARE_IN,
            ACTIVITY_SELF_CARE_OUT,
            ACTIVITY_BALANCE_PURCHASES_IN,
            ACTIVITY_BALANCE_PURCHASES_OUT,
            BALANCE_REFRESH,
            ACTIVITY_CONTACTS_IN,
            ACTIVITY_CONTACTS_OUT,
            ACTIVITY_TOP_UP_IN,
            ACTIVITY_TOP_UP_OUT,
            ACTIVITY_SHARE_IN,
            ACTIVITY_SHARE_OUT,
            ACTIVITY_REDEEM_SHARE_IN,
            ACTIVITY_REDEEM_SHARE_OUT,
            ACTIVITY_PREFERENCES_IN,
            ACTIVITY_PREFERENCES_OUT,
            SETTINGS_DRAWER_ENABLE,
            SETTINGS_DRAWER_DISABLE,
            FEEDBACK_NOT_NOW,
            FEEDBACK_NEVER,
            FEEDBACK_GPLAY,
            SHARE_INVITE_CLICKED
        }

        public final AnalyticsEventType type;

        public AnalyticsEvent(AnalyticsEventType type) {
            this.type = type;
        }
    }

    public static class EmptyHolder {
    }

    public static class StringPairHolder {
        public final String first;
        public final String second;

        public StringPairHolder(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    public static final class IntStringHolder {
        public int id;
        public final String s;

        public IntStringHolder(int id, String s) {
            this.id = id;
            this.s = s;
        }

        public static final class IntStringConstants {

            public static final int SUCCESS = 1;
            public static final int FAILURE = 2;
            private static final int[] VALUES = {SUCCESS, FAILURE};

            public static int[] values() {
                return VALUES.clone();
            }

            protected IntStringConstants() {
            }
        }
    }

    public static final class IntHolder {
        public int id;

        public IntHolder(int i) {
            id = i;
        }

        public static final class IntConstants {

            public static final int SUCCESS = 1;
            public static final int FAILURE = 2;
            private static final int[] VALUES = {SUCCESS, FAILURE};

            public static int[] values() {
                return VALUES.clone();
            }

            protected IntConstants() {
            }
        }
    }

    public static class StringHolder {
        public final String s;

        public StringHolder(String s) {
            this.s = s;
        }
    }

    public static class PacketMetaHolder {
        public final Packet p;
        public final MetaInfo m;

        public PacketMetaHolder(Packet packet, MetaInfo metaInfo) {
            p = packet;
            m = metaInfo;
        }
    }

    public static class MetaInfoHolder {
        public final String s1;
        public final String s2;
        public final MetaInfo m;

        public MetaInfoHolder(String s1, MetaInfo m) {
            this.s1 = s1;
            this.s2 = null;
            this.m = m;
        }
    }

    public static class DeviceInfoHolder {
        public final DeviceInfo deviceInfo;

        public DeviceInfoHolder(DeviceInfo d) {
            this.deviceInfo = d;
        }
    }

    public static class DeviceStringHolder {
        public final DeviceInfo deviceInfo;
        public final String label;

        public DeviceStringHolder(DeviceInfo d, String s) {
            this.deviceInfo = d;
            this.label = s;
        }
    }

    public static final class PermissionResult {

        public enum PermissionStatus {PERMISSION_ALLOWED, PERMISSION_DENIED}

        public final PermissionStatus status;
        public final String permission;

        public PermissionResult(PermissionStatus status, String permission) {
            this.status = status;
            this.permission = permission;
        }
    }

    public static final class ErrorInfo {
        public final String message;
        public final Throwable cause;

        public ErrorInfo(String message, Throwable t) {
            this.message = message;
            this.cause = t;
        }
    }

    public static final class SimOperatorError {

        public enum SimOperatorErrorType {SIM_OP_NAMES }

        public final SimOperatorErrorType type;
        public final String operator;
        public final String sim;

        public SimOperatorError(SimOperatorErrorType type, String operator, String sim) {
            this.type = type;
            this.operator = operator;
            this.sim = sim;
        }
    }

    public static final class JsonError {

        public enum JsonErrorType {FROM_JSON, TO_JSON}

        public final JsonErrorType type;
        public final String payload;

        public JsonError(JsonErrorType type, String json) {
            this.type = type;
            this.payload = json;
        }
    }

    public static final class RegIdError {

        public enum RegIdErrorType {REG_ID_EMPTY}

        public final RegIdErrorType error;

        public RegIdError(RegIdErrorType error) {
            this.error = error;
        }
    }

    public static final class ToggleState {
        public boolean enabled;

        public ToggleState(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
