/*
 * Shows the terms and conditions sections in a RecyclerView with an agree button in the toolbar.
 * On first use, it builds a TermsItem array and one combined label from string resources named by
 * section index, and caches both on the AppState singleton, so later openings reuse them without
 * rebuilding. Agreeing opens MainActivity for registered accounts and IntroActivity otherwise,
 * both with FLAG_ACTIVITY_CLEAR_TOP, and posts a TEC_CHECK report. The activity listens on the
 * default EventBus from onCreate to onDestroy and finishes when the registration flow ends.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.config.AppState;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.menu.TermsConditionsAdapter;
import com.veldetia.smpl.menu.TermsItem;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.HtmlUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TermsConditionsApprovalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_terms_conditions_approval);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_terms_conditions_approval_toolbar_top);
        toolbar.setTitle(R.string.action_terms_conditions);

        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view_activity_terms_conditions_approval_sections);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        AppState appState = AppState.getInstance(this);
        // Built only while nothing is cached; menus and label are filled together, so both are set
        // after the first run.
        if (appState.menus == null) {
            Resources appResources = appState.context.getResources();
            String pkgName = appState.context.getPackageName();
            // The section count comes from an integer resource. With a value of 3, titles and
            // sections _1 to _3 are looked up and stored at array indices 0 to 2.
            int mandatorySectionsNum = appResources.getInteger(R.integer.terms_conditions_sections_mandatory);
            TermsItem[] terms = new TermsItem[mandatorySectionsNum];
            CharSequence label = "";
            for (int i = 1; i <= mandatorySectionsNum; i++) {
                String title = AppState.getStringByName("text_terms_conditions_msg_title_" + i, appResources, pkgName);
                String content = AppState.getStringByName("text_terms_conditions_msg_section_" + i, appResources, pkgName);
                terms[i - 1] = new TermsItem(title, content);
                // ! LINKIFY
                Spanned contentSpanned = new SpannableString("");
                if (!content.isEmpty()) {
                    SpannableString spannableDescription = new SpannableString(content);
                    Linkify.addLinks(spannableDescription, Linkify.WEB_URLS);
                    // HtmlUtil.toSpanned receives the content as a String, and its result is what
                    // goes into the label.
                    contentSpanned = HtmlUtil.toSpanned(spannableDescription.toString());
                }
                // Each section adds to the label as the title, a blank line, the content, and then
                // three blank lines before the next section.
                label = TextUtils.concat(label, title, "\n\n", contentSpanned, "\n\n\n\n");

            }
            appState.menus = terms;
            appState.label = label;

        }
        // The adapter always reads the cached array, whether it was just built or reused from an
        // earlier opening.
        TermsConditionsAdapter adapter = new TermsConditionsAdapter(appState.menus);
        rv.setAdapter(adapter);

        Button agreeButton = (Button) findViewById(R.id.button_toolbar_subpage_action_button);
        agreeButton.setText(R.string.dialog_default_button_pos);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                boolean registered = Account.getInstance(TermsConditionsApprovalActivity.this).isRegistered();
                if (registered) {
                    // CLEAR_TOP removes the activities above an existing instance of the target,
                    // so agreeing returns to that screen rather than stacking a new one on top.
                    startActivity(new Intent(TermsConditionsApprovalActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(new Intent(TermsConditionsApprovalActivity.this, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                EventBus.getDefault().post(new RFReport(RFReport.Type.TEC_CHECK));

            }
        });

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EventBus.getDefault().post(new RFReport(RFReport.Type.TEC_SCREEN));
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handling interactions with other application components.
     *
     * @param appEvent the event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent appEvent) {
        // Either flow-ending event closes this screen; all other event types are ignored.
        switch ((AppEvent.AppEventType) appEvent.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
            default:
        }
    }

}
