/*
 * Stores and reads boolean, int and string values in one private SharedPreferences file named
 * after the package. Access goes through a process-wide singleton that keeps only the application
 * context. put and get are keyed by PreferenceType, whose constants each supply the default
 * returned for an absent key. put compares the new value with the current value, or that default,
 * and writes asynchronously only when they differ.
 */
package com.veldetia.smpl.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    @SuppressLint("StaticFieldLeak") // keeping this instance with application Context shouldn't leak
    private static volatile PreferenceStore instance;

    private final Context appContext;

    private PreferenceStore(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static PreferenceStore getInstance(final Context context) {
        PreferenceStore inst = instance;
        if (inst == null) {
            synchronized (PreferenceStore.class) {
                inst = instance;
                if (inst == null) {
                    inst = new PreferenceStore(context);
                    instance = inst;
                }
            }
        }
        return inst;
    }

    /**
     * val must match the type (Boolean, Integer or String), otherwise the cast throws
     * ClassCastException, and a null Boolean or Integer throws NullPointerException on unboxing.
     */
    public final void put(PreferenceType type, String key, Object val) {
        switch (type){
            case BOOLEAN: {
                boolean booleanValue = (Boolean) val;
                final SharedPreferences prefs = getPreferences();
                // Writing the default for an absent key is skipped: put(BOOLEAN, "k", false) on a
                // fresh store stores nothing, yet get still returns false.
                if (prefs.getBoolean(key, (boolean)PreferenceType.BOOLEAN.defaultValue()) != booleanValue) {
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(key, booleanValue);
                    // apply updates the in-memory values at once and writes to disk in the
                    // background, so a following get sees the new value.
                    edit.apply();
                }
                break;
            }
            case INT: {
                int intValue = (Integer) val;
                final SharedPreferences prefs = getPreferences();
                if (prefs.getInt(key, (int)PreferenceType.INT.defaultValue()) != intValue) {
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(key, intValue);
                    edit.apply();
                }
                break;
            }
            case STRING: {
                String stringValue = (String) val;
                final SharedPreferences prefs = getPreferences();
                if (!prefs.getString(key, (String)PreferenceType.STRING.defaultValue()).equals(stringValue)) {
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(key, stringValue);
                    edit.apply();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the boxed stored value, or the type's default when the key is absent; callers cast
     * the result back to Boolean, Integer or String.
     */
    public final Object get(PreferenceType type, String key) {
        Object retval;
        switch (type){
            case BOOLEAN: {
                boolean val = getPreferences().getBoolean(key, (boolean)PreferenceType.BOOLEAN.defaultValue());
                retval = val;
                break;
            }
            case INT: {
                int val = getPreferences().getInt(key, (int)PreferenceType.INT.defaultValue());
                retval = val;
                break;
            }
            case STRING: {
                String val = getPreferences().getString(key, (String)PreferenceType.STRING.defaultValue());
                retval = val;
                break;
            }
            default:
                retval = null;
                break;
        }
        return retval;
    }

    public enum PreferenceType {
        BOOLEAN {
            @Override
            protected final Object defaultValue() {
                return false;
            }
        },
        INT {
            @Override
            protected final Object defaultValue() {
                return 0;
            }
        },
        STRING {
            @Override
            protected final Object defaultValue() {
                return "";
            }
        };

        protected abstract Object defaultValue();
    }

    private SharedPreferences getPreferences() {
        // The same file is opened by name on every call, and MODE_PRIVATE limits it to this app.
        return appContext.getSharedPreferences(appContext.getPackageName() + ".SharedPrefsStorage", Context.MODE_PRIVATE);
    }

}
