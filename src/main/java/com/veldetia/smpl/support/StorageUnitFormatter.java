package com.veldetia.smpl.support;

import android.content.res.Resources;

/**
 * This helper class used to format storage data unit format.
 */

public final class StorageUnitFormatter {

    /**
     * This method used to localize data units: KB, MB, GB, TB and PB, matched case-insensitively.
     * Any other unit is localized as the system's byte unit. If a system resource is missing,
     * the input string is returned in upper case.<br/>
     * If input parameter is null, then return the message code, that will be visible.
     *
     * @param unit input unit from backend
     * @return localized String for input unit parameter.
     */
    public static String localizeUnit(String unit) {
        String result;

        if (null == unit) {
            // A null unit skips all lookups and returns this literal marker.
            result = "com.veldetia.smpl.util.Formatter.UNDEF";
        } else {
            result = unit.toUpperCase();

            Resources systemResources = Resources.getSystem();
            // Any unit not listed below is shown with the system byte label, so "bytes" and
            // unknown strings alike map to it.
            int resourceId = systemResources.getIdentifier("byteShort", "string", "android");

            try {
                switch (result) {
                    case "KB":
                        resourceId = systemResources.getIdentifier("kilobyteShort", "string", "android");
                        break;
                    case "MB":
                        resourceId = systemResources.getIdentifier("megabyteShort", "string", "android");
                        break;
                    case "GB":
                        resourceId = systemResources.getIdentifier("gigabyteShort", "string", "android");
                        break;
                    case "TB":
                        resourceId = systemResources.getIdentifier("terabyteShort", "string", "android");
                        break;
                    case "PB":
                        resourceId = systemResources.getIdentifier("petabyteShort", "string", "android");
                        break;
                    default:
                        //byteShort
                        break;
                }

                // getIdentifier returns 0 for a missing name, in which case the upper-cased input
                // is kept.
                if (0 != resourceId) {
                    result = Resources.getSystem().getString(resourceId);
                }
            } catch (Resources.NotFoundException nfe) {
                // If the id exists but its string is missing, the upper-cased input is returned.
                result = unit.toUpperCase();
            }
        }
        return result;
    }

    /**
     * Only key and value are stored. The marker argument merely selects this public constructor
     * and is not kept.
     */
    public static final class UnitPair {
        public final String key;
        public final String value;

        private final long createdAt;

        public UnitPair(String key, String value, byte marker) {
            this(key, value);
        }

        private UnitPair(String key, String value) {
            this.key = key;
            this.value = value;
            this.createdAt = 0L;
        }
    }
}
