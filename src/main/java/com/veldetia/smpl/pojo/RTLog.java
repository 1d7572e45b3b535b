/*
 * Base for logged events. The constructor stamps each instance with a random UUID transaction ID,
 * the current time in whole seconds and a zero delay, and isValidTransactionID tells whether a
 * real ID was stored.
 */
package com.veldetia.smpl.pojo;

import java.util.UUID;

public abstract class RTLog {
    private static final int UUID_LENGTH = 36;
    private static final String DEFAULT_UUID = "no-uuidv4-generated";
    private final static long DEFAULT_DELAY_SEC = 0;
    private String transactionID;
    private long timestamp;
    private long delay;

    public RTLog() {
        transactionID = generateTransactionID();
        this.timestamp = getCurrentTimeSeconds();
        this.delay = DEFAULT_DELAY_SEC;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    private long getCurrentTimeSeconds() {
        // Integer division truncates, so 5999 ms becomes 5 s.
        return System.currentTimeMillis() / 1000L;
    }

    private String generateTransactionID() {
        String uuid = UUID.randomUUID().toString();
        // A string that is not 36 characters long is replaced by the sentinel, which
        // isValidTransactionID then reports as invalid.
        if (uuid == null || uuid.isEmpty() || uuid.length() != UUID_LENGTH) {
            return DEFAULT_UUID;
        }
        return uuid;
    }

    public boolean isValidTransactionID() {
        return !transactionID.equals(DEFAULT_UUID);
    }

}
