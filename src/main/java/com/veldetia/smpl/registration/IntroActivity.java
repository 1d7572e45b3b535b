/*
 * Shows the welcome screen: an HTML body that opens the terms screen when tapped, and a start
 * button that leads to the rooted-device warning, the permissions screen or number entry. The
 * screen and each button press are reported on EventBus as RFReport events. On every start it
 * consumes two one-time flags and, if either was set, slides in a notification with the matching
 * message. The activity finishes itself when an AppEvent reports that the registration flow was
 * interrupted or completed.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.AppState;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.OneTimeFlags;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.DeviceInfoCollector;
import com.veldetia.smpl.support.HtmlUtil;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * WELCOME SCREEN
 */
public class IntroActivity extends AppCompatActivity {

    private RelativeLayout notificationLayout;

    private TextView notificationText;

    private Animation appearAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_intro);
        notificationLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_intro_notification);
        notificationText = (TextView) findViewById(R.id.text_view_activity_registration_intro_notification_msg);

        TextView body = (TextView) findViewById(R.id.text_view_activity_registration_intro_body);
        String bodyText = getString(R.string.registration_intro_body)
                + getString(R.string.registration_intro_body_sep)
                + getString(R.string.registration_intro_body_tec);
        // The three strings are joined before conversion, so markup may span them; a tap anywhere
        // on the body opens the terms screen.
        body.setText(HtmlUtil.toSpanned(bodyText));
        body.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                startActivity(new Intent(IntroActivity.this, TermsConditionsApprovalActivity.class));
            }
        });

        Button button = (Button) findViewById(R.id.text_view_activity_registration_intro_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rooted device always goes to the warning screen; otherwise number entry is
                // reached only when PermissionManager reports that all permissions are granted.
                if(DeviceInfoCollector.isRooted()){
                    startActivity(new Intent(IntroActivity.this, WarningRootedActivity.class));
                }else {
                    PermissionManager permissionManager = PermissionManager.getInstance(IntroActivity.this);
                    if (!permissionManager.hasAllPermissions())
                        startActivity(new Intent(IntroActivity.this, PermissionsActivity.class));
                    else
                        startActivity(new Intent(IntroActivity.this, InputNumberActivity.class));
                }
                // Reported after navigation starts, whichever screen was chosen.
                EventBus.getDefault().post(new RFReport(RFReport.Type.WELCOME_CHECK));
            }
        });

        // Called only for its effect; the returned instance is not kept.
        AppState.getInstance(this);

        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        EventBus.getDefault().post(new RFReport(RFReport.Type.WELCOME_SCREEN));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both flags are consumed before either is tested, so both are cleared on this start even
        // though only one message can be shown.
        boolean flagUnreg = OneTimeFlags.consumeFlag(this, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG");
        boolean flagUnregClient = OneTimeFlags.consumeFlag(this, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT");
        if(flagUnreg || flagUnregClient){
            int msgRes;
            // When both flags were set, the first message is shown instead of the client one.
            if(flagUnreg){
                msgRes = R.string.registration_intro_notification_unreg;
            } else {
                msgRes = R.string.registration_intro_notification_unreg_client;
            }
            notificationText.setText(msgRes);

            // The animation is loaded once and reused on later starts, and it waits 400 ms before
            // it begins.
            if(appearAnimation == null) {
                appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appear_downward);
                appearAnimation.setStartOffset(400);
            }
            notificationLayout.setVisibility(View.VISIBLE);
            notificationLayout.startAnimation(appearAnimation);
        }
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        switch ((AppEvent.AppEventType) event.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
        }
    }



}
