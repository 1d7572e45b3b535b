package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import smplstub.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class SelfCareActivityTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void loadsThePortalWithItsHeaderDialsTelLinksAndGoesBack() {
        // Started here because the test uses no fixture, and url() is only available once the
        // backend is running.
        TestBackend.start(RuntimeEnvironment.getApplication());
        SelfCareActivity activity = Robolectric.buildActivity(SelfCareActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view_activity_self_care);
        ShadowWebView shadow = shadowOf(web);
        // The portal address is the backend base URL plus "selfcare".
        assertEquals(TestBackend.url() + "selfcare", shadow.getLastLoadedUrl());
        assertEquals("testValue", shadow.getLastAdditionalHttpHeaders().get("X-FWD-Auth"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_activity_self_care_toolbar).getVisibility());

        // true means the WebView does not load the tel: link itself; the activity starts a dial
        // intent for it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:121"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:121", dial.getDataString());

        // not restricted: back leaves the screen
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
