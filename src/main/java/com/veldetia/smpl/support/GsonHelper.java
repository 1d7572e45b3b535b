/*
 * Wraps the four Gson parse and serialize calls so that every failure is reported the same way. On
 * any Exception, a wrapper first posts a JsonError tagged FROM_JSON with the input text, or
 * TO_JSON with subject.toString(). It then posts an ErrorInfo carrying the current thread's name
 * and the exception. Only after both posts does it throw the checked JsonParseException with the
 * original exception as its cause, so subscribers receive both events before the caller's catch
 * block runs.
 */
package com.veldetia.smpl.support;

import com.veldetia.smpl.interaction.InteractionModels.ErrorInfo;
import com.veldetia.smpl.interaction.InteractionModels.JsonError;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;

/**
 * Gson wrappers that report failures on the event bus and rethrow them as
 * {@link JsonParseException}.
 */

public final class GsonHelper {

    /**
     * Convenience wrapper with logging only.
     */
    public static <T> T fromJson(Gson gson, String json, Type type)
            throws JsonParseException {
        // Taking a Type lets callers describe generic targets such as a list of a model class,
        // which a Class cannot express.
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            EventBus.getDefault().post(new JsonError(JsonError.JsonErrorType.FROM_JSON, json));
            EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new JsonParseException("Unable to parse from json", e);
        }
    }

    /**
     * Convenience wrapper with logging only.
     */
    public static <T> T fromJson(Gson gson, String json, Class<T> clazz)
            throws JsonParseException {
        // The Class overload covers plain, non-generic target types.
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            EventBus.getDefault().post(new JsonError(JsonError.JsonErrorType.FROM_JSON, json));
            EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new JsonParseException("Unable to parse from json", e);
        }
    }

    /**
     * Convenience wrapper with logging only.
     */
    public static String toJson(Gson gson, Object subject, Type type)
            throws JsonParseException {
        // The Type tells Gson which declared type to serialize as, for example a generic
        // collection whose element type the runtime class does not carry.
        try {
            return gson.toJson(subject, type);
        } catch (Exception e) {
            // The report records subject.toString(), so the subject's own toString decides what
            // the event contains.
            EventBus.getDefault().post(new JsonError(JsonError.JsonErrorType.TO_JSON, subject.toString()));
            EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new JsonParseException("Unable to parse to json", e);
        }
    }

    /**
     * Convenience wrapper with logging only.
     */
    public static String toJson(Gson gson, Object subject) throws JsonParseException {
        try {
            // Without a Type, Gson serializes according to the subject's runtime class.
            return gson.toJson(subject);
        } catch (Exception e) {
            EventBus.getDefault().post(new JsonError(JsonError.JsonErrorType.TO_JSON, subject.toString()));
            EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), e));
            throw new JsonParseException("Unable to parse to json", e);
        }
    }
}
