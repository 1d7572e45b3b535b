/*
 * Checked exception that wraps a lower-level cause together with a message.
 */
package com.veldetia.smpl.net;

public final class NetworkException extends Exception {
    public NetworkException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
