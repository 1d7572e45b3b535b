/*
 * Test helper around the stand-in for the operator's backend (SmplServer, not part of the app): starts it
 * in-process on a free port, points the app's server_url at it, and does what only a test may do on the
 * operator's side (credit a balance, issue a voucher) or see (the SMS sent, uploads received).
 */
package smplstub;

import android.content.Context;

import com.google.gson.Gson;
import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.pojo.ClientConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TestBackend {

    private static SmplServer server;

    private TestBackend() {
    }

    /**
     * Starts the stand-in (once per test JVM/sandbox, on a free port, so its address stays the same), forgets all
     * its state, and overrides the app's server_url with its address through ConfigManager's client config.
     */
    public static synchronized SmplServer start(Context context) {
        if (server == null) {
            try {
                server = new SmplServer(new File("stubs/backend"), 0);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in not started", e);
            }
        }
        server.clear();
        ConfigManager.getInstance(context)
            .updateConfig(new Gson().fromJson(server.clientConfig(), ClientConfig.class));
        return server;
    }

    /** The stand-in's base URL, https://localhost:port/. */
    public static String url() {
        return server.url();
    }

    /** Adds credit to the balance of a subscriber (number as typed or with country code). */
    public static void credit(String msisdn, double amount) {
        try {
            server.credit(msisdn, amount);
        } catch (SmplServer.Failure e) {
            throw new IllegalArgumentException(e.code + ": " + e.getMessage());
        }
    }

    /** Issues a top-up voucher worth the amount and returns its code (usable once). */
    public static String issueVoucher(double amount) {
        return server.issueVoucher(amount);
    }

    /** The text of the last registration SMS, e.g. "<#> Your SMPL code is 12345\nFA+9qCX9VSu"; null if none. */
    public static String lastSms() {
        return server.lastSms;
    }

    /** When set, every call gets 503 (maintenance). */
    public static void setUnavailable(boolean unavailable) {
        server.unavailable = unavailable;
    }

    /** The log uploads received so far, unzipped. */
    public static List<String> logs() {
        synchronized (server) {
            return new ArrayList<>(server.logs);
        }
    }

    /** The client event reports received so far ("<msisdn or 'unregistered' uniqueid>: <json>"). */
    public static List<String> events() {
        synchronized (server) {
            return new ArrayList<>(server.events);
        }
    }
}
