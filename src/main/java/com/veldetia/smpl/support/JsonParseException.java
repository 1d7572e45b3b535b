package com.veldetia.smpl.support;

/**
 * A less verbose way of wrapping exceptions thrown by Gson construct.
 *
 */

public final class JsonParseException extends Exception {

    /**
     * Creates this exception.
     *
     * @param message only used by superclass constructor
     * @param cause only used by superclass constructor
     */
    public JsonParseException(String message, Throwable cause) {
        // Checked, so every GsonHelper caller must handle parse failures. The cause keeps the
        // original Gson exception.
        super(message, cause);
    }
}
