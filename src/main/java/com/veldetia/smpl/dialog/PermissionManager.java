/*
 * Requests the app's runtime permissions one at a time in enum declaration order, then tells
 * registered listeners that the pass is finished. A process-wide singleton holds the cursor
 * permissionIndex, the optionalSkipped switch and the currentActivity handed to listeners.
 * startRequests rewinds the cursor. Each requestNext call either issues one system request and
 * returns, or, once the cursor passes the last type, calls notifyListeners. notifyListeners
 * records in SharedPreferences that a full pass has happened and then clears the per-pass state,
 * so the next pass starts from scratch.
 */
package com.veldetia.smpl.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.veldetia.smpl.interaction.AppUsageMonitor;

import java.util.ArrayList;

/**
 * Checks the runtime permissions the client needs and requests the missing ones one at a time.
 * <p>
 *     Required permissions are always requested; optional ones are skipped while
 *     {@link #optionalSkipped} is set. Once all permissions are processed, the listeners are notified.
 * </p>
 */
public class PermissionManager {

    private static final String PREF_KEY_FIRST_LOOP_DONE = "com.veldetia.smpl.dialog.PermissionManager.PREF_KEY_FIRST_LOOP_DONE";

    private final Context appContext;
    public AppCompatActivity currentActivity;
    public ArrayList<PermissionListener> listeners;
    private boolean requestInProgress;
    public boolean firstLoopDone;
    public boolean optionalSkipped;
    /**
     * Note that this list is ordered!
     * The first element in the list will be requested, only when not granted, then the next one.
     */
    public enum PermissionType {
        /**
         * Required, so hasAllPermissions is false while it is missing, and requestNext asks for it
         * even when optional types are skipped.
         */
        READ_PHONE_STATE() {
            @Override public final String getPermission() {
                return Manifest.permission.READ_PHONE_STATE;
            }
            @Override public final int getRequestCode() {
                return 1000;
            }
            @Override public final boolean isRequired() {
                return true;
            }
        },// required
        /**
         * Optional: hasAllPermissions ignores it, and requestNext does not ask for it while
         * optionalSkipped is true.
         */
        ACCESS_COARSE_LOCATION() {
            @Override public final String getPermission() {
                return Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            // The request code is passed to ActivityCompat.requestPermissions and comes back in
            // the Activity's permission result callback, where it identifies which type was
            // answered.
            @Override public final int getRequestCode() {
                return 1002;
            }
            @Override public final boolean isRequired() { return false; }
        };// optional

        public abstract String getPermission();
        public abstract int getRequestCode();
        public abstract boolean isRequired();
        public final boolean isGranted(Context context) {
            return PermissionManager.hasPermission(context, getPermission());
        }
    }

    public interface PermissionListener {
        void onPermissionsChecked(AppCompatActivity activity);
    }

    private int permissionIndex;
    @SuppressLint("StaticFieldLeak")
    private static volatile PermissionManager instance;

    private PermissionManager(Context context) {
        // Only the application context is kept, so the singleton holds no Activity through this
        // field.
        appContext = context.getApplicationContext();
        listeners = new ArrayList<>();
        // reset loads firstLoopDone from preferences, so a completed first pass is still known
        // after a process restart.
        reset();
    }

    public static PermissionManager getInstance(Context context) {
        // Double-checked locking on the volatile field; only the first caller's context is used,
        // and later contexts are ignored.
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager(context);
                }
            }
        }
        return instance;
    }

    public final boolean hasAllPermissions() {
        for(PermissionType permissionType : PermissionType.values()) {
            // Example: READ_PHONE_STATE granted and ACCESS_COARSE_LOCATION denied returns true,
            // because only required types are checked.
            if(permissionType.isRequired() && !permissionType.isGranted(appContext)) {
                return false; // a required permission is missing
            }
        }
        return true; // yes. all relevant permissions are granted.
    }

    public final boolean isUsageAccessGranted() {
        return AppUsageMonitor.getInstance(appContext).isUsageStatsEnabled();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Any exception from the permission check is treated as not granted.
        try {
            return (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            return false;
        }
    }

    public final void startRequests(AppCompatActivity activity) {
        requestInProgress = true;
        permissionIndex = 0;
        requestNext(activity);
    }

    public final void requestNext(AppCompatActivity activity) {
        // Example with READ_PHONE_STATE granted and ACCESS_COARSE_LOCATION denied: index 0 is
        // granted and passed over; index 1 is requested with code 1002 and the method returns with
        // the cursor at 2; the next call leaves the loop and notifies listeners. With
        // optionalSkipped set, the same state notifies at once.
        while (permissionIndex >= 0 && permissionIndex < PermissionType.values().length) { // get the next permission to be requested
            PermissionType permissionType = PermissionType.values()[permissionIndex];
            // The cursor advances before the request, so the next call resumes after the type just
            // asked for instead of asking for it again.
            permissionIndex++;
            if (optionalSkipped && !permissionType.isRequired()) {
                continue; // only required permissions are requested
            }
            if (!permissionType.isGranted(appContext)) { // it is not granted, so ask again.
                // With a null activity nothing is requested, yet the method still returns, so
                // listeners are not notified and the cursor has moved on.
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, new String[]{permissionType.getPermission()}, permissionType.getRequestCode());
                }
                return;
            }
        }
        // all relevant permissions proccessed
        notifyListeners();
    }

    public final void notifyListeners() {
        if (!firstLoopDone) {
            firstLoopDone = true;
            if(!getFlag(PREF_KEY_FIRST_LOOP_DONE)) {
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putBoolean(PREF_KEY_FIRST_LOOP_DONE, true);
                editor.apply();
            }
        }
        // Listeners receive currentActivity, which is null unless a caller set it after the last
        // reset.
        for (PermissionListener listener : listeners) {
            if (listener != null)
                listener.onPermissionsChecked(currentActivity);
        }
        // Clears optionalSkipped and currentActivity, so callers must set them again for each
        // pass.
        reset();
    }

    private void reset() {
        permissionIndex = 0;
        requestInProgress = false;
        firstLoopDone = getFlag(PREF_KEY_FIRST_LOOP_DONE);
        optionalSkipped = false;
        currentActivity = null;
    }

    private boolean getFlag(String key) {
        return getPreferences().getBoolean(key, false);
    }

    private SharedPreferences getPreferences() {
        String name = appContext.getPackageName() + ".PermissionManager";
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
