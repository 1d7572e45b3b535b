package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.registration.ShareRedeemActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class ShareActivityTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void fetchesTheCodeAndInvitesWithItsLinkOrOpensRedeem() {
        Context context = MainScreenFixture.registered();
        Account account = Account.getInstance(context);
        // Kept so the code shown after the fetch can be compared with it.
        String registered = account.shareCode;
        // Must differ from the UNSET marker, or the fetched code could not be told apart from the
        // marker.
        assertNotEquals("com.veldetia,smpl.interaction.Account.UNSET", registered);
        // With the marker in place, the screen has to fetch the code from the backend again.
        account.shareCode = "com.veldetia,smpl.interaction.Account.UNSET";

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Runs the share-code fetch the screen queued; until then the code view cannot hold the
        // registered code.
        JobRunner.runPending(context);
        TextView code = activity.findViewById(R.id.text_view_activity_share_code);
        assertEquals(registered, code.getText().toString());
        // the reward for sharing, from the synced share-and-reward data
        assertEquals("Share your code; you both get 1 hour free.",
                ((TextView) activity.findViewById(R.id.text_view_activity_share_body)).getText().toString());

        activity.findViewById(R.id.button_activity_share_button_invite).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The invite goes through a chooser; the send intent is wrapped in EXTRA_INTENT.
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The text carries the code twice, once inside the share link and once on its own.
        assertEquals("Get 1 hour free with SMPL: https://localhost/share/" + registered + " (code " + registered + ")",
                invite.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.button_activity_share_button_redeem).performClick();
        assertEquals(ShareRedeemActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
