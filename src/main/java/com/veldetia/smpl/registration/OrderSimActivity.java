/*
 * Offers two choices: continue with the current SIM, which runs the same rooted-device and
 * permission checks as the welcome screen before number entry, or open the SIM order page in a
 * browser. The screen and each choice are reported as RFReport events. Back cancels the shared
 * registration, and an AppEvent that ends the flow finishes the activity.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.DeviceInfoCollector;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lets the user continue with a valid SIM or order a new one.
 */
public class OrderSimActivity extends AppCompatActivity {

    private CardView cardOne;

    private CardView cardTwo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_order_sim);

        cardOne = (CardView) findViewById(R.id.card_view_activity_registration_order_sim_one);
        cardOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rooted devices stop at the warning screen; otherwise, missing permissions send
                // the user to PermissionsActivity before number entry.
                if(DeviceInfoCollector.isRooted()){
                    startActivity(new Intent(OrderSimActivity.this, WarningRootedActivity.class));
                } else {
                    PermissionManager permissionManager = PermissionManager.getInstance(OrderSimActivity.this);
                    if (!permissionManager.hasAllPermissions())
                        startActivity(new Intent(OrderSimActivity.this, PermissionsActivity.class));
                    else
                        startActivity(new Intent(OrderSimActivity.this, InputNumberActivity.class));
                }
                EventBus.getDefault().post(new RFReport(RFReport.Type.VALID_SIM_CHECK));
            }
        });

        cardTwo = (CardView) findViewById(R.id.card_view_activity_registration_order_sim_two);
        cardTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from a string resource, and this activity is not finished, so it
                // remains under the browser.
                NavigationHelper.openBrowser(OrderSimActivity.this, getString(R.string.order_operator_sim_url));
                EventBus.getDefault().post(new RFReport(RFReport.Type.ORDER_SIM_CHECK));
            }
        });

        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        EventBus.getDefault().post(new RFReport(RFReport.Type.ORDER_SIM_SCREEN));
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Cancels the registration held by RegistrationManager before leaving, as the number
        // screen does.
        RegistrationManager registrationMgr = RegistrationManager.getInstance(this);
        registrationMgr.cancel();

        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // Other event types leave the screen open.
        switch ((AppEvent.AppEventType) event.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
        }
    }
}
