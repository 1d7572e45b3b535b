/*
 * Shows the user's share code, lets them send an invite that contains it, and opens the redeem
 * screen for a friend's code. When Account holds its unset marker, the code view is left empty and
 * a network job is scheduled, and a later SHARE_CODE_SUCCESS event fills the view in. The invite
 * text and the body text each pick a template with or without a duration, depending on whether
 * PacketManager returns its unavailable marker. The activity stays registered on the EventBus from
 * onCreate to onDestroy, and onStart and onStop post analytics events.
 */
package com.veldetia.smpl.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.ShareRedeemActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An activity that allows the user to share a code with friends.
 */

public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_activity_share_toolbar);
        toolbar.setTitle(R.string.action_share);
        setSupportActionBar(toolbar);

        // Registered here rather than in onStart, so a share code that arrives while the activity
        // is stopped still updates the view.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        codeView = (TextView)findViewById(R.id.text_view_activity_share_code);
        
            // Update displayed code
        Account account = Account.getInstance(this);
        String shareCode = account.shareCode;
        // The marker means no code is known yet: the view stays empty until the
        // TYPE_GET_SHARE_CODE job's success event arrives.
        if ("com.veldetia,smpl.interaction.Account.UNSET".equals(shareCode)) {
            codeView.setText("");
            ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_GET_SHARE_CODE, null);
        } else {
            codeView.setText(shareCode);            
        }

            //
            // Invite friends
            //
        inviteButton = (Button)findViewById(R.id.button_activity_share_button_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try  {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_share_invite_title));
                    // Read from the view, so the invite carries an empty code if the fetch has not
                    // finished yet.
                    String shareCode = codeView.getText().toString();
                    // The link is built from the domain resource plus "/share/" and the code.
                    String msgBody = "https://" + getResources().getString(R.string.link_intercept_domain) + "/share/" + shareCode;
    
                    String duration = PacketManager.getInstance(ShareActivity.this).getUnavailableKey();
                    // The marker selects the two-argument template (link and code); any other
                    // value is passed as the duration to the three-argument template.
                    if (duration.equals("com.veldetia.smpl.interation.PacketManager.UNAVAILABLE"))
                        msgBody = getString(R.string.text_share_invite_msg_without_duration, msgBody, shareCode);
                    else
                        msgBody = getString(R.string.text_share_invite_msg_with_duration, duration, msgBody, shareCode);
    
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                    // The chooser lets the user pick the app that sends the plain-text invite.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share_invite_chooser_title)));
                    EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.SHARE_INVITE_CLICKED));
                }
                catch (Exception ex) {
                    // Any failure while building or starting the share intent ends in this short
                    // toast instead of a crash.
                    Toast.makeText(ShareActivity.this, getString(R.string.text_share_invite_failure_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

            //
            // Redeem friend's code
            //
        redeemButton = (Button)findViewById(R.id.button_activity_share_button_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent redeemIntent = new Intent(ShareActivity.this, ShareRedeemActivity.class);
                // Request code 3001 is matched in onActivityResult to confirm a successful redeem.
                startActivityForResult(redeemIntent, 3001);
            }
        });

        // Update main body text
        bodyView = (TextView)findViewById(R.id.text_view_activity_share_body);
        // Same marker check as the invite text: the body text mentions a duration only when one is
        // available.
        String duration = PacketManager.getInstance(this).getUnavailableKey();
        if (duration.equals("com.veldetia.smpl.interation.PacketManager.UNAVAILABLE"))
            bodyView.setText(getString(R.string.text_share_body_without_duration));
        else
            bodyView.setText(getString(R.string.text_share_body_with_duration, duration));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_SHARE_IN));
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_SHARE_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // Other event types are ignored.
        if (AppEvent.AppEventType.SHARE_CODE_SUCCESS.equals(event.type)) {
            
                // Update displayed code
            Account account = Account.getInstance(this);
            String shareCode = account.shareCode;
            // Keeps the current text if the account still holds the unset marker.
            if (!"com.veldetia,smpl.interaction.Account.UNSET".equals(shareCode)) {
                codeView.setText(shareCode);            
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // Only RESULT_OK for 3001 shows the success snackbar; other request codes are ignored
            // here, and super is still called for every result.
            case 3001: {
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(findViewById(R.id.frame_layout_activity_share_panel_bottom), getString(R.string.text_registration_share_redeem_code_success), Snackbar.LENGTH_LONG).show();
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * View references bound in onCreate and used by the click listeners and onEvent.
     */
    private TextView codeView;
    private Button inviteButton;
    private Button redeemButton;
    private TextView bodyView;
}
