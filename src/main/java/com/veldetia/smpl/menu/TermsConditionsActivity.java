/*
 * Builds the terms list once in onCreate and shows it in a RecyclerView through
 * TermsConditionsAdapter: a version row first, then a title and body for each mandatory section,
 * then for each optional section, all looked up by numbered resource names. DialogManager
 * registration is added in onResumeFragments and removed in onPause and onDestroy.
 */
package com.veldetia.smpl.menu;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.AppState;
import com.veldetia.smpl.dialog.DialogManager;

/**
 * An activity that shows the terms and conditions of using this application.
 * <p>
 * The list starts with the software version, followed by pairs of section title + section body messages:
 *	<ul><li>Mandatory sections, read from strings named "text_terms_conditions_msg_title_X" and
 *          "text_terms_conditions_msg_section_X". Their number is read from
 *          R.integer.terms_conditions_sections_mandatory.</li>
 *		<li>Optional sections, read from strings named "text_terms_conditions_msg_title_optional_X" and
 *          "text_terms_conditions_msg_section_optional_X". Their number is read from
 *          R.integer.terms_conditions_sections_optional. A section body of "AVAILABLE_AFTER_USER_REGISTRATION"
 *          is replaced by the usage summary.</li>
 *	</ul>
 */

public class TermsConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_conditions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_activity_terms_conditions_toolbar);
        toolbar.setTitle(R.string.action_terms_conditions);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view_activity_terms_conditions_sections);
        // Marked fixed-size so content changes do not resize the RecyclerView.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        AppState appState = AppState.getInstance(this);
        // Resources and package name come from the AppState context and are used for the
        // name-based string lookups below.
        final Resources res = appState.context.getResources();
        final String appPckg = appState.context.getPackageName();
        int mandatorySectionCount = res.getInteger(R.integer.terms_conditions_sections_mandatory);
        int optionalSectionCount = res.getInteger(R.integer.terms_conditions_sections_optional);
        // One slot for the version row plus one per section; with 3 mandatory and 2 optional
        // sections the array has 6 entries, with the version at 0, mandatory at 1 to 3 and
        // optional at 4 and 5.
        TermsItem strings[] = new TermsItem[1 + mandatorySectionCount + optionalSectionCount];
        int cursor = 0;
        // The version row always takes index 0, and cursor moves on to 1.
        strings[cursor++] = new TermsItem(res.getString(R.string.text_terms_conditions_msg_software_version), 
                                            "2.0.600 (98440eb05-d)");
        String sectionName;
        String sectionBody;
        // cursor advances in the loop update together with i, so each section fills the next free
        // slot.
        for (int i = 1; i <= mandatorySectionCount; ++i, ++cursor) {
            // Section names are numbered from 1, so a count of n reads suffixes 1 to n.
            sectionName = AppState.getStringByName("text_terms_conditions_msg_title_" + i, res, appPckg);
            sectionBody = AppState.getStringByName("text_terms_conditions_msg_section_" + i, res, appPckg);
            strings[cursor] = new TermsItem(sectionName, sectionBody);
        }
        for (int i = 1; i <= optionalSectionCount; ++i, ++cursor) {
            sectionName = AppState.getStringByName("text_terms_conditions_msg_title_optional_" + i, res, appPckg);
            sectionBody = AppState.getStringByName("text_terms_conditions_msg_section_optional_" + i, res, appPckg);
            // This placeholder body is replaced by the usage summary from AppState.
            if ("AVAILABLE_AFTER_USER_REGISTRATION".equals(sectionBody))
                sectionBody = appState.getUsageSummary();
            strings[cursor] = new TermsItem(sectionName, sectionBody);
        }
        // The adapter receives the full array, in the order built above.
        RecyclerView.Adapter newAdapter = new TermsConditionsAdapter(strings);
        recyclerView.setAdapter(newAdapter);
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        DialogManager.getInstance(this);
        // Paired with the unregister calls in onPause and onDestroy.
        DialogManager.register(this);
    }

    @Override
    protected void onPause() {
        DialogManager.getInstance(this);
        DialogManager.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DialogManager.getInstance(this);
        DialogManager.unregister(this);
        super.onDestroy();
    }
}
