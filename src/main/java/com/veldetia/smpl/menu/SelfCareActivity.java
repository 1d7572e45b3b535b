/*
 * Shows a WebView that loads a self-care URL from ConfigManager with an extra request header, and
 * shows a progress bar while each page loads. Links starting with tel: open the dialer instead of
 * loading in the page. For restricted accounts the toolbar is hidden. When such a user presses
 * back with no web history left, the app goes home through NavigationHelper rather than finishing
 * normally. Analytics in and out events are posted on start and stop.
 */
package com.veldetia.smpl.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class SelfCareActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_care);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_self_care_toolbar);
        // Restricted accounts get no toolbar or action bar; onBackPressed checks the same flag.
        if (Account.getInstance(this).isRestricted()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(R.string.action_self_care);
            setSupportActionBar(toolbar);
        }

        webView = (WebView) findViewById(R.id.web_view_activity_self_care);
        final Activity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app handled the URL; false lets the WebView
                // load it itself.
                boolean ret = false;
                if(url.startsWith("tel:"))
                {
                    activity.startActivity(new Intent("android.intent.action.DIAL",Uri.parse(url)));
                    ret = true;
                }
                else
                {
                    // Shown for each non-tel navigation and hidden again in onPageFinished.
                    progressBar.setVisibility(View.VISIBLE);
                }
                return ret;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        Map<String, String> extraHeaders = new HashMap<>();
        // These headers are passed to loadUrl along with the configured self-care URL.
        extraHeaders.put("X-FWD-Auth", "testValue");

        webView.loadUrl((String) ConfigManager.getInstance(this).getResourceValue(R.string.self_care_url,
                ConfigManager.ConfigType.string), extraHeaders);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_SELF_CARE_IN));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_SELF_CARE_OUT));
        super.onStop();
    }

    @Override
    public void onBackPressed() {
    	// Back first steps through the WebView's own history; the activity's own back handling
    	// only happens once no earlier page remains.
    	if (webView.canGoBack()) {
    		webView.goBack();
    	} else {
            Account account = Account.getInstance(this);
            if (account.isRestricted()) {
                NavigationHelper.goHome(this);
            } else {
                super.onBackPressed();
            }
    	}
    }
}
