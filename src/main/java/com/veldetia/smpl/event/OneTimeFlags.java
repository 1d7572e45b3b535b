/*
 * Keeps one-shot boolean flags in PreferenceStore. setFlag raises a flag, and consumeFlag reads it
 * and resets a raised flag to false. A second consumeFlag therefore returns false until setFlag
 * runs again.
 */
package com.veldetia.smpl.event;

import android.content.Context;

import com.veldetia.smpl.prefs.PreferenceStore;

public final class OneTimeFlags
{
    public static void setFlag (Context context, String key)
    {
        PreferenceStore.getInstance(context).put(PreferenceStore.PreferenceType.BOOLEAN, key, true);
    }

    // Returns the stored flag and clears it if it was set.
    public static boolean consumeFlag (Context context, String keyConfirmationExpected)
    {
        boolean confirmationExpected = (Boolean) PreferenceStore.getInstance(context).get(PreferenceStore.PreferenceType.BOOLEAN, keyConfirmationExpected);
        if (confirmationExpected) {
            PreferenceStore.getInstance(context).put(PreferenceStore.PreferenceType.BOOLEAN, keyConfirmationExpected, false);
        }
        return confirmationExpected;
    }
}
