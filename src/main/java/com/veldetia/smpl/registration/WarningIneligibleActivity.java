package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.HtmlUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WarningIneligibleActivity extends AppCompatActivity {

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_warning_ineligible);

        messageView = findViewById(R.id.text_view_activity_registration_warning_ineligible_body);

        Intent intent = getIntent();
        if (intent != null) {
            // With no extra, the body keeps the text from the layout.
            String value = intent.getStringExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG");
            if (value != null) {
                String lower = value.toLowerCase();
                boolean containsLink;
                if (!lower.contains("http://")) {
                    containsLink = lower.contains("https://");
                } else {
                    containsLink = true;
                }

                if (containsLink) {
                    messageView.setText(HtmlUtil.toSpanned(value));
                    // LinkMovementMethod makes the spans from the HTML respond to taps.
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    messageView.setText(value);
                }
            }
        }
        Button buttonView = findViewById(R.id.button_activity_registration_warning_ineligible_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // For an unregistered account, interrupt posts REGISTRATION_FLOW_INTERRUPTED,
                // which reaches onEvent and finishes this screen. For a registered account nothing
                // happens and the screen stays open.
                RegistrationManager.getInstance(WarningIneligibleActivity.this).interrupt();
                EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_CHECK));
            }
        });

        // EventBus throws if an object registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Posted after registering, for any RFReport subscriber such as
        // RegistrationFunnel.onReport.
        EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_SCREEN));
    }

    @Override
    protected void onDestroy() {
        // Unregistering mirrors the guarded registration so the bus does not keep a finished
        // activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        RegistrationManager.getInstance(this).interrupt();
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // The type is cast to AppEventType. All other types are ignored.
        switch ((AppEvent.AppEventType) event.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
        }
    }

}
