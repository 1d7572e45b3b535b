/*
 * Warning screen for a client that is too old to register, with a button that opens this app's
 * store page. The button also posts REGISTRATION_FAILED_CHECK, and opening the screen posts
 * REGISTRATION_FAILED_SCREEN, both for RFReport subscribers. The button does not end the flow. The
 * screen closes when an interrupted or completed AppEvent arrives, or on the back key, which first
 * interrupts the flow.
 */
package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WarningOldClientActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_warning_old_client);

        Button buttonView = findViewById(R.id.button_activity_registration_warning_old_client_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The package name of this app selects the store listing to open.
                NavigationHelper.openPlayStore(WarningOldClientActivity.this, WarningOldClientActivity.this.getPackageName());
                EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_CHECK));
            }
        });

        // Guarded because EventBus throws on a second registration of the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Sent on each creation; the funnel passes on only the first valid report of this type.
        EventBus.getDefault().post(new RFReport(RFReport.Type.REGISTRATION_FAILED_SCREEN));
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
        // Interrupting first clears an unregistered account and sends the user home before this
        // screen finishes.
        RegistrationManager.getInstance(this).interrupt();
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // Only the two flow-ending types close the screen.
        switch ((AppEvent.AppEventType) event.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
        }
    }

}
