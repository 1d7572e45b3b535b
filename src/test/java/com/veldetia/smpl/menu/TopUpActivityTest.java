package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.widget.EditText;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import smplstub.TestBackend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class TopUpActivityTest {

    /**
     * Indexed by digit: DIGIT_KEYS[3] is the key for "3".
     */
    private static final int[] DIGIT_KEYS = {R.id.keypad_template_key_0, R.id.keypad_template_key_1,
            R.id.keypad_template_key_2, R.id.keypad_template_key_3, R.id.keypad_template_key_4,
            R.id.keypad_template_key_5, R.id.keypad_template_key_6, R.id.keypad_template_key_7,
            R.id.keypad_template_key_8, R.id.keypad_template_key_9};

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void aVoucherRaisesTheBalanceOnceAndAShortOrUsedCodeIsRefused() {
        Context context = MainScreenFixture.registered();
        // Issued before any screen opens; worth 50, so the balance goes from 0 to 50.
        String voucher = TestBackend.issueVoucher(50);

        // too short: not sent
        ActivityController<TopUpActivity> screen = Robolectric.buildActivity(TopUpActivity.class).setup();
        TopUpActivity first = screen.get();
        // Typing one digit enables continue; deleting it must turn continue off again.
        type(first, "1"); // typed and deleted: continue is off again
        tap(first, R.id.keypad_template_key_delete);
        assertFalse(first.findViewById(R.id.keypad_template_key_continue).isEnabled());
        type(first, "1234");
        assertEquals("1234", ((EditText) first.findViewById(R.id.edit_text_activity_top_up_edit_code)).getText().toString());
        tap(first, R.id.keypad_template_key_continue);
        // A 4-digit code fails the 16-digit minimum on the device and no TOP_UP job is queued.
        assertEquals(first.getString(R.string.text_top_up_code_error_short, 16), error(first).toString());
        assertFalse(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_TOP_UP));
        // The first screen is destroyed before a new one is built, so only one top-up screen is
        // live at a time.
        screen.pause().stop().destroy();

        // a voucher the operator issued: the balance rises, the screen returns the balance it had before
        screen = Robolectric.buildActivity(TopUpActivity.class).setup();
        TopUpActivity second = screen.get();
        type(second, voucher);
        tap(second, R.id.keypad_template_key_continue);
        JobRunner.runPending(context);
        ShadowActivity done = shadowOf(second);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // The result carries the balance from before the top-up (0); the default of -1 makes a
        // missing extra fail the check.
        assertEquals(0f, done.getResultIntent().getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", -1f), 0f);
        assertEquals(50f, Account.getInstance(context).getBalance(), 0.001f);
        screen.pause().stop().destroy();

        // the same voucher again: the backend's refusal is shown
        TopUpActivity third = Robolectric.buildActivity(TopUpActivity.class).setup().get();
        type(third, voucher);
        tap(third, R.id.keypad_template_key_continue);
        JobRunner.runPending(context);
        // The backend refuses a voucher that has been used; the screen stays open with the error
        // and the balance stays 50.
        assertFalse(third.isFinishing());
        assertEquals(third.getString(R.string.err_invalid_params), error(third).toString());
        assertEquals(50f, Account.getInstance(context).getBalance(), 0.001f);
    }

    private static CharSequence error(TopUpActivity activity) {
        return ((TextInputLayout) activity.findViewById(R.id.text_input_layout_activity_top_up_edit_code_frame)).getError();
    }

    /**
     * Only digit characters are valid: any other character gives an index outside 0..9 and throws.
     */
    private static void type(TopUpActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            tap(activity, DIGIT_KEYS[digit - '0']);
        }
    }

    /**
     * A down/up pair with one timestamp, sent straight to the key view as a finger tap would be.
     */
    private static void tap(TopUpActivity activity, int key) {
        KeypadView keypad = activity.findViewById(R.id.keypad_view_activity_top_up_keypad);
        long now = SystemClock.uptimeMillis();
        keypad.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        keypad.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
