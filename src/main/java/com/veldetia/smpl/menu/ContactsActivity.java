/*
 * Shows the customer service contacts screen: email and phone rows, plus Facebook, Twitter and
 * Instagram follow rows. Their text and link targets come from ConfigManager values keyed by
 * string resource ids. Each row's click listener builds an Intent and falls back to a web URL or a
 * toast when nothing can handle it. After the text is filled in, rows whose config entries are
 * disabled are hidden, and a section header is hidden when all of its rows are. Lifecycle hooks
 * post analytics events on start and stop, and keep the activity registered with DialogManager
 * while it is resumed.
 */
package com.veldetia.smpl.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.dialog.DialogManager;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;

public class ContactsActivity extends AppCompatActivity {

    /**
     * Read inside the click listeners, so it must be assigned before any of them can run.
     */
    private ConfigManager config;
    /**
     * Kept as fields because the email and call listeners read their current text at click time.
     * They are assigned after the listeners are attached but before any click can happen.
     */
    private TextView message, callMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // The system bar background flag exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        config = ConfigManager.getInstance(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_contacts_toolbar);
        toolbar.setTitle(R.string.action_contacts);
        setSupportActionBar(toolbar);

        TextView callTimeWarning = (TextView) findViewById(R.id.text_view_activity_contacts_secondary_msg_hours);
        RelativeLayout layoutMessage = (RelativeLayout) findViewById(R.id.relative_layout_activity_contacts_primary);
        layoutMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipient is whatever text the email row shows, which is the configured
                // email value set below.
                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        message.getText().toString()});
                email.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.text_contacts_customer_service_email_subject));
                try {
                    // The ActivityNotFoundException catch shows a failure toast when no app can
                    // take the intent.
                    startActivity(Intent.createChooser(email, getString(R.string.text_contacts_customer_service_email_chooser_msg)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ContactsActivity.this, getString(R.string.text_contacts_customer_service_email_chooser_failure), Toast.LENGTH_SHORT).show();
                }
            }
        });
        message = (TextView) findViewById(R.id.text_view_activity_contacts_primary_msg);
        RelativeLayout layoutPhoneCall = (RelativeLayout) findViewById(R.id.relative_layout_activity_contacts_secondary);
        layoutPhoneCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the number as currently shown in the call row.
                NavigationHelper.dialNumber(ContactsActivity.this, callMessage.getText().toString());
            }
        });
        callMessage = (TextView) findViewById(R.id.text_view_activity_contacts_secondary_msg_number);

        RelativeLayout layoutFollowUsFacebook = (RelativeLayout) findViewById(R.id.relative_layout_activity_contacts_follow_primary);
        layoutFollowUsFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri facebookUri;
                    // Throws NameNotFoundException when the Facebook app is not installed, which
                    // sends control to the web fallback below.
                    PackageInfo info = getPackageManager().getPackageInfo("com.facebook.katana",0);
                    // newer Facebook app versions open the page through the faceweb modal
                    if (info.versionCode >= 3002850) {
                        // Page name and id are joined as path segments; for example name "Page"
                        // and id "42" give .../pages/Page/42.
                        facebookUri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/pages/"
                                + config.getResourceValue(R.string.text_contacts_customer_service_facebook_page_name, ConfigManager.ConfigType.string)
                                + "/" + config.getResourceValue(R.string.text_contacts_customer_service_facebook_page_id, ConfigManager.ConfigType.string));
                    } else {
                        facebookUri = Uri.parse("fb://page/" + config.getResourceValue(R.string.text_contacts_customer_service_facebook_page_id, ConfigManager.ConfigType.string));
                    }
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
                    startActivity(facebookIntent);
                } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                    Uri facebookUri = Uri.parse("https://www.facebook.com/pages/"
                            + config.getResourceValue(R.string.text_contacts_customer_service_facebook_page_name, ConfigManager.ConfigType.string)
                            + "/" + config.getResourceValue(R.string.text_contacts_customer_service_facebook_page_id, ConfigManager.ConfigType.string));
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
                    startActivity(facebookIntent);
                }
            }
        });
        TextView followUsFacebookAccount = (TextView) findViewById(R.id.text_view_activity_contacts_follow_primary_msg);

        RelativeLayout layoutFollowUsTwitter = (RelativeLayout) findViewById(R.id.relative_layout_activity_contacts_follow_secondary);
        layoutFollowUsTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                // Builds a follow-intent URL with the configured Twitter user as screen_name; this
                // opens in any app handling https links.
                twitterIntent.setData(Uri.parse("https://twitter.com/intent/follow?screen_name="
                        + config.getResourceValue(R.string.text_contacts_customer_service_twitter_user, ConfigManager.ConfigType.string)));

                try {
                    startActivity(twitterIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ContactsActivity.this, getString(R.string.text_contacts_twitter_chooser_failure), Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView followUsTwitterAccount = (TextView) findViewById(R.id.text_view_activity_contacts_follow_secondary_msg);

        RelativeLayout layoutFollowUsInstagram = (RelativeLayout) findViewById(R.id.relative_layout_activity_contacts_follow_tertiary);
        layoutFollowUsInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri instagramUri;
                // getResourceValue returns a value that must be cast; the same user name feeds
                // both URL forms below.
                String instagramUser = (String)config.getResourceValue(R.string.text_contacts_customer_service_instagram_user, ConfigManager.ConfigType.string);
                instagramUri = Uri.parse("https://instagram.com/_u/" + instagramUser);
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri);

                try {
                    // Restricting the intent to the Instagram package makes it throw
                    // ActivityNotFoundException when that app is absent. The retry then uses the
                    // plain profile URL with no package, and a toast is shown only if that also
                    // fails.
                    instagramIntent.setPackage("com.instagram.android");
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        instagramUri = Uri.parse("https://instagram.com/" + instagramUser);
                        instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri);
                        startActivity(instagramIntent);
                    } catch (ActivityNotFoundException inner) {
                        Toast.makeText(ContactsActivity.this, getString(R.string.text_contacts_instagram_chooser_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        TextView followUsInstagramAccount = (TextView) findViewById(R.id.text_view_activity_contacts_follow_tertiary_msg);

        // Labels are filled after the listeners are attached; the email and call listeners read
        // these values later.
        callTimeWarning.setText((String) config.getResourceValue(R.string.text_contacts_customer_service_hours, ConfigManager.ConfigType.string));
        message.setText((String) config.getResourceValue(R.string.text_contacts_customer_service_email, ConfigManager.ConfigType.string));
        callMessage.setText((String) config.getResourceValue(R.string.text_contacts_customer_service_number, ConfigManager.ConfigType.string));
        followUsFacebookAccount.setText((String) config.getResourceValue(R.string.text_contacts_customer_service_facebook, ConfigManager.ConfigType.string));
        followUsTwitterAccount.setText((String) config.getResourceValue(R.string.text_contacts_customer_service_twitter, ConfigManager.ConfigType.string));
        followUsInstagramAccount.setText((String) config.getResourceValue(R.string.text_contacts_customer_service_instagram, ConfigManager.ConfigType.string));

        // isEnabled is keyed by the same resource id as the row's value, so each row shows or
        // hides with its own config entry.
        boolean enableEmail = config.isEnabled(R.string.text_contacts_customer_service_email);
        if (!enableEmail) {
            layoutMessage.setVisibility(View.GONE);
        }

        boolean enableNumber = config.isEnabled(R.string.text_contacts_customer_service_number);
        if (!enableNumber) {
            layoutPhoneCall.setVisibility(View.GONE);
        }

        // The contact header is hidden only when both the email and phone rows are hidden.
        if (!enableEmail && !enableNumber) {
            findViewById(R.id.text_view_activity_contacts_header_contacts).setVisibility(View.GONE);
        }

        boolean enableFacebook = config.isEnabled(R.string.text_contacts_customer_service_facebook);
        if (!enableFacebook) {
            layoutFollowUsFacebook.setVisibility(View.GONE);
        }

        boolean enableTwitter = config.isEnabled(R.string.text_contacts_customer_service_twitter);
        if (!enableTwitter) {
            layoutFollowUsTwitter.setVisibility(View.GONE);
        }

        boolean enableInstagram = config.isEnabled(R.string.text_contacts_customer_service_instagram);
        if (!enableInstagram) {
            layoutFollowUsInstagram.setVisibility(View.GONE);
        }

        // The follow header is hidden only when all three social rows are hidden.
        if (!enableFacebook && !enableTwitter && !enableInstagram) {
            findViewById(R.id.text_view_activity_contacts_header_follow).setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Posted on every onStart and paired with ACTIVITY_CONTACTS_OUT in onStop, so each visible
        // period is marked in and out.
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_CONTACTS_IN));
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        // Registration happens here and is undone in onPause, so the activity is registered only
        // while resumed; getInstance is called first and its result is not kept.
        DialogManager.getInstance(this);
        DialogManager.register(this);
    }

    @Override
    protected void onPause() {
        DialogManager.getInstance(this);
        DialogManager.unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_CONTACTS_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Repeats the unregister already done in onPause.
        DialogManager.getInstance(this);
        DialogManager.unregister(this);
        super.onDestroy();
    }


}
