/*
 * Shows the closing screen of registration and reveals its bottom panel with a layout transition
 * 1.5 seconds after creation. The primary button either completes registration through
 * RegistrationManager or opens ExtraInfoActivity, depending on whether the account is restricted.
 * The referrer button opens ShareRedeemActivity for a result under request code 3001, and
 * onActivityResult turns a RESULT_OK answer into a success label on that button. The activity is
 * registered with the default EventBus from onCreate to onDestroy and finishes itself when the
 * registration flow is reported interrupted or completed.
 */
package com.veldetia.smpl.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.TransitionManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Closing screen of the registration flow.
 * The bottom panel is revealed with a transition 1.5 seconds after the screen is created.
 */
public class OutroActivity extends AppCompatActivity {

    private RelativeLayout outerLayout;
    private RelativeLayout bottomPanel;
    private Button primaryButton;
    private Button referrerButton;
    /**
     * Created in onCreate on the thread that runs onCreate, so the delayed panel reveal runs on
     * the main thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_outro);
        handler = new Handler();

        outerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_outro_outer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_outro_toolbar);
        // Small screens drop the toolbar entirely (GONE, not INVISIBLE), so it takes no layout
        // space.
        if (DisplayUtil.isSmallScreen(this)) {
            toolbar.setVisibility(View.GONE);
        }

        bottomPanel = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_outro_bottom_panel);

        primaryButton = (Button) findViewById(R.id.button_activity_registration_outro_primary);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Restricted accounts end registration here; all other accounts continue to
                // ExtraInfoActivity before the flow completes.
                if (Account.getInstance(OutroActivity.this).isRestricted()) {
                    RegistrationManager.getInstance(OutroActivity.this).complete();
                } else {
                    startActivity(new Intent(OutroActivity.this, ExtraInfoActivity.class));
                }
                // Posted after either branch, so the report is sent on every click of the primary
                // button.
                EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_DONE_CHECK));
            }
        });

        referrerButton = (Button) findViewById(R.id.button_activity_registration_outro_referrer);
        referrerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 3001 must match the request code checked in onActivityResult, or a successful
                // redeem is never reflected on this button.
                startActivityForResult(new Intent(OutroActivity.this, ShareRedeemActivity.class), 3001);
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting the delayed transition before the visibility change lets the transition
                // framework animate the panel's appearance inside outerLayout.
                TransitionManager.beginDelayedTransition(outerLayout);
                bottomPanel.setVisibility(View.VISIBLE);
            }
        }, 1500);

        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // repeated onCreate path from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_DONE_SCREEN));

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
        // do nothing
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // result of the referrer request
        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            // After a successful redeem, the button keeps its success text and ignores further
            // clicks, so the code cannot be redeemed twice from this screen.
            referrerButton.setText(getString(R.string.text_registration_number_button_referrer_success));
            referrerButton.setClickable(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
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
