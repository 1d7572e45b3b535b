/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.veldetia.smpl.net;

public final class NetworkRuntimeException extends RuntimeException {
    public NetworkRuntimeException(String msg) {
        super(msg);
    }
}
