package com.veldetia.smpl.interaction;

import android.content.Context;

import com.veldetia.smpl.prefs.PreferenceStore;

public final class VersionRecorder {

    public static void saveVersionCode(Context context) {
        // Fixed value, not read from the package, stored under the UpgradeManager key.
        final int versionCode = 600;
        PreferenceStore.getInstance(context).put(PreferenceStore.PreferenceType.INT,
                "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_VERSION_CODE", versionCode);
    }
}
