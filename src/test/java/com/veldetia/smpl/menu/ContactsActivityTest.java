package com.veldetia.smpl.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs each test with an Android environment, so intents sent by the screens can be
 * read back from shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @After
    public void tearDown() {
        // Runs after each test so that jobs queued by this screen are not picked up by a later
        // test.
        JobRunner.reset();
    }

    @Test
    public void eachRowStartsItsIntent() {
        // setup() takes the activity through create, start and resume, so the click listeners are
        // attached before any row is clicked.
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();

        activity.findViewById(R.id.relative_layout_activity_contacts_primary).performClick();
        // The e-mail row starts a chooser; the send intent being checked is the one wrapped in
        // EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"support@localhost"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("SMPL support", email.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.relative_layout_activity_contacts_secondary).performClick();
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:121", call.getDataString());

        // no Facebook app: its web page
        activity.findViewById(R.id.relative_layout_activity_contacts_follow_primary).performClick();
        assertEquals("https://www.facebook.com/pages/smpl/0", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.relative_layout_activity_contacts_follow_secondary).performClick();
        assertEquals("https://twitter.com/intent/follow?screen_name=smpl",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // This link is bound to one app package, not left to the browser like the two rows above.
        activity.findViewById(R.id.relative_layout_activity_contacts_follow_tertiary).performClick();
        Intent instagram = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://instagram.com/_u/smpl", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());
    }
}
