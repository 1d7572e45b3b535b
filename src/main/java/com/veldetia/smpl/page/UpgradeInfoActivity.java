package com.veldetia.smpl.page;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.prefs.PreferenceStore;

/**
 * Shown once after an upgrade from the old UI: MainActivity opens it while the upgrade flag is set.
 */
public final class UpgradeInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_info);

        PreferenceStore.getInstance(this).put(PreferenceStore.PreferenceType.BOOLEAN,
                "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE", false);

        findViewById(R.id.button_activity_upgrade_info_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
