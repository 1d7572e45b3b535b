package com.veldetia.smpl.registration;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import bd.com.robi.comptelfwd.smpl.R;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.boot.SplashActivity;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smplstub.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The registration screens driven as a user drives them, against the backend stand-in: the number typed on the
 * app's keypad, phase one, the SMS handed over as Play services' SMS_RETRIEVED broadcast, phase two, the closing
 * screens; and the failure paths the screens handle.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class RegistrationTest {

    private static final String NUMBER = "01812345678";

    private Application app;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These permissions are granted up front; the permissions test further down denies one
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestBackend.start(app);
        ShadowChoreographer.setPaused(true); // frames only as the test advances the clock (spinners animate forever)
    }

    @After
    public void tearDown() {
        // Screens are destroyed before reset(), so their callbacks run against the same singletons
        // the test used.
        closeScreens();
        JobRunner.reset();
    }

    private void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
    }

    @Test
    public void registersThroughTheScreensAndReportsEachFunnelEventOnce() {
        Activity splash = open(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        IntroActivity intro = next(splash, IntroActivity.class);
        intro.findViewById(R.id.text_view_activity_registration_intro_button).performClick();
        InputNumberActivity inputNumber = next(intro, InputNumberActivity.class);

        InputCodeActivity inputCode = sendNumber(inputNumber, NUMBER);
        String sms = TestBackend.lastSms();
        // The SMS arrives the way Play services would hand it over, as a successful SMS_RETRIEVED
        // broadcast.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        // This gives the code 600 ms to be filled in before it is read.
        idle(Duration.ofMillis(600));
        assertEquals(codeOf(sms), inputCode.getEnteredCode());
        // This runs phase two, which the filled code started.
        JobRunner.runPending(app);
        idle(Duration.ZERO);

        OutroActivity outro = next(inputCode, OutroActivity.class);
        assertTrue(Account.getInstance(app).isRegistered());
        outro.findViewById(R.id.button_activity_registration_outro_primary).performClick();
        ExtraInfoActivity extraInfo = next(outro, ExtraInfoActivity.class);
        extraInfo.findViewById(R.id.button_activity_registration_extra_info_button).performClick();
        idle(Duration.ZERO);

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing() && inputNumber.isFinishing() && inputCode.isFinishing()
                && outro.isFinishing() && extraInfo.isFinishing());

        // the funnel events go out as client events, each one once (SMS_CODE_SCREEN is posted twice)
        idle(Duration.ofSeconds(2));
        // The events are sent by jobs that are only due after the two seconds idled above.
        JobRunner.runPending(app);
        String events = String.join("\n", TestBackend.events());
        for (String event : new String[]{"WELCOME_SCREEN", "WELCOME_CHECK", "PHONE_NUMBER_SCREEN", "PHONE_NUMBER_CHECK",
                "SMS_CODE_SCREEN", "SMS_RECEIVED", "SMS_CODE_FILLED_AUTOMATIC", "REGISTRATION_DONE_SCREEN",
                "REGISTRATION_DONE_CHECK", "EXTRA_INFO_SCREEN", "EXTRA_INFO_CHECK"}) {
            // The quotes keep one name from matching inside another. With limit -1, n occurrences
            // split into n + 1 parts, so this counts exactly one.
            assertEquals(event, 1, events.split("\"" + event + "\"", -1).length - 1);
        }
    }

    @Test
    public void wrongCodeShowsTheErrorThenLetsTheCodeBeTypedAgain() {
        InputCodeActivity inputCode = sendNumber(open(InputNumberActivity.class, null), NUMBER);
        String code = codeOf(TestBackend.lastSms());
        // The first digit always differs from the real code's: a code of "12345" gives "22222",
        // and "54321" gives "11111".
        String wrong = code.startsWith("1") ? "22222" : "11111";

        type(inputCode.keypadView, wrong);
        JobRunner.runPending(app);
        idle(Duration.ZERO);
        assertEquals(InputCodeActivity.AuthState.AUTHENTICATION_ERROR_CODE_INVALID, inputCode.authState);
        assertEquals(View.VISIBLE, inputCode.errorView.getVisibility());
        type(inputCode.keypadView, "3"); // the keypad is off while the error shows
        assertEquals(wrong, inputCode.getEnteredCode());

        // After three seconds the error is gone, the screen is back to editing, and the typed
        // digits are cleared.
        idle(Duration.ofSeconds(3));
        assertEquals(InputCodeActivity.AuthState.CODE_EDIT, inputCode.authState);
        assertEquals("", inputCode.getEnteredCode());

        // two digits typed, then a wrong code filled in automatically: typing starts again at the first digit
        type(inputCode.keypadView, "12");
        // This calls phase two directly, as an automatic fill would, while two digits are already
        // typed.
        RegistrationManager.getInstance(app).startPhaseTwo(wrong);
        idle(Duration.ofMillis(600));
        JobRunner.runPending(app);
        idle(Duration.ofSeconds(3));
        assertEquals(InputCodeActivity.AuthState.CODE_EDIT, inputCode.authState);
        type(inputCode.keypadView, code);
        JobRunner.runPending(app);
        idle(Duration.ZERO);
        assertNotNull(next(inputCode, OutroActivity.class));
    }

    @Test
    public void permissionsScreenLeftWhileAskingIsNotKept() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class).setup();
        screen.get().findViewById(R.id.text_view_activity_registration_permissions_button).performClick();
        // The screen is destroyed while its permission request is still open; the manager must not
        // keep hold of it.
        screen.pause().stop().destroy();
        assertNull(PermissionManager.getInstance(app).currentActivity);
    }

    @Test
    public void refusedNumberOpensTheIneligibleScreenWhoseButtonEndsTheFlow() {
        InputNumberActivity inputNumber = open(InputNumberActivity.class, null);
        // This number is entered like any other, and the answer refuses it as not whitelisted.
        type(inputNumber.keypadView, "01512345678C");
        JobRunner.runPending(app);
        idle(Duration.ZERO);

        WarningIneligibleActivity ineligible = next(inputNumber, WarningIneligibleActivity.class);
        TextView body = ineligible.findViewById(R.id.text_view_activity_registration_warning_ineligible_body);
        assertEquals(app.getString(R.string.err_not_whitelisted), body.getText().toString());
        ineligible.findViewById(R.id.button_activity_registration_warning_ineligible_button).performClick();
        idle(Duration.ZERO);

        assertTrue(inputNumber.isFinishing() && ineligible.isFinishing());
        // Ending the flow goes to the home screen, and the account stays unregistered.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(Account.getInstance(app).isRegistered());
    }

    /** The framework's own ViewAnimator: Robolectric's ShadowViewAnimator keeps the displayed child apart from the
     *  real mWhichChild that ViewSwitcher.getNextView() reads, so a TextSwitcher's second setText shows an empty child. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    @Test
    @Config(shadows = RealViewAnimator.class)
    public void smsTimeoutShowsItsTextAndTheButtonBackToNumberEntry() {
        InputCodeActivity inputCode = sendNumber(open(InputNumberActivity.class, null), NUMBER);
        // The test idles exactly the configured timeout, read from resources, so the timeout
        // fires.
        int timeout = app.getResources().getInteger(R.integer.timeout_registration_ms);

        idle(Duration.ofMillis(timeout));
        assertEquals(InputCodeActivity.AuthState.AUTHENTICATION_ERROR_TIMEOUT, inputCode.authState);
        String timeoutText = app.getString(R.string.text_registration_number_msg_timeout);
        assertEquals(timeoutText, ((TextView) inputCode.messageSwitcher.getCurrentView()).getText().toString());
        assertEquals(View.VISIBLE, inputCode.actionButton.getVisibility());

        inputCode.actionButton.performClick();
        Intent back = shadowOf(inputCode).getNextStartedActivity();
        assertEquals(InputNumberActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void outroReferrerButtonRedeemsAFriendsShareCode() {
        // A first registration under another number provides the share code of the friend. Its
        // screens are closed before the second registration.
        registerUpToOutro("01612345678");
        String friendCode = Account.getInstance(app).getRegInfo().getSharecode();
        closeScreens();
        OutroActivity outro = registerUpToOutro(NUMBER);

        outro.findViewById(R.id.button_activity_registration_outro_referrer).performClick();
        Intent redeem = shadowOf(outro).getNextStartedActivityForResult().intent;
        ShareRedeemActivity shareRedeem = open(ShareRedeemActivity.class, redeem);
        EditText codeEdit = shareRedeem.findViewById(R.id.edit_text_activity_registration_share_redeem_code);
        View submit = shareRedeem.findViewById(R.id.floating_action_button_activity_registration_share_redeem_button);
        android.support.design.widget.TextInputLayout codeFrame =
                shareRedeem.findViewById(R.id.text_input_layout_activity_registration_share_redeem_code_frame);

        codeEdit.setText("ABC");
        submit.performClick();
        // "ABC" has 3 characters, fewer than the 6 required, so it is refused on the screen
        // without any request.
        assertEquals(app.getString(R.string.text_registration_share_redeem_code_error_short, 6), codeFrame.getError().toString());

        // Six characters pass the length check. The answer then refuses the code, and the screen
        // stays open.
        codeEdit.setText("ZZZZZZ");
        submit.performClick();
        JobRunner.runPending(app);
        idle(Duration.ZERO);
        assertEquals(app.getString(R.string.err_invalid_params), codeFrame.getError().toString());
        assertFalse(shareRedeem.isFinishing());

        codeEdit.setText(friendCode);
        submit.performClick();
        JobRunner.runPending(app);
        idle(Duration.ZERO);
        assertTrue(shareRedeem.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shareRedeem).getResultCode());

        // The result is handed to the outro by hand, because the screens are not linked as a real
        // task would link them.
        shadowOf(outro).receiveResult(redeem, Activity.RESULT_OK, null);
        Button referrer = outro.findViewById(R.id.button_activity_registration_outro_referrer);
        assertEquals(app.getString(R.string.text_registration_number_button_referrer_success), referrer.getText().toString());
        assertFalse(referrer.isClickable());
    }

    // -- driving the screens

    /** Types the number, presses Continue, runs phase one and opens the code screen it starts. */
    private InputCodeActivity sendNumber(InputNumberActivity inputNumber, String number) {
        type(inputNumber.keypadView, number + "C");
        JobRunner.runPending(app);
        idle(Duration.ZERO);
        return next(inputNumber, InputCodeActivity.class);
    }

    private OutroActivity registerUpToOutro(String number) {
        InputCodeActivity inputCode = sendNumber(open(InputNumberActivity.class, null), number);
        type(inputCode.keypadView, codeOf(TestBackend.lastSms()));
        JobRunner.runPending(app);
        idle(Duration.ZERO);
        return next(inputCode, OutroActivity.class);
    }

    /** Presses the keys of the app's keypad: digits, "C" = continue. */
    private static void type(View keypad, String keys) {
        for (char key : keys.toCharArray()) {
            // Each key is found by the tag the keypad gives it: "tag_num_" plus the digit, or
            // "tag_action_continue" for "C".
            View view = keypad.findViewWithTag(key == 'C' ? "tag_action_continue" : "tag_num_" + key);
            // Down and up at the same instant make a tap rather than a long press.
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        idle(Duration.ZERO);
    }

    private static String codeOf(String sms) {
        // Group 1 of the app's own SMS pattern is the code.
        Matcher matcher = Pattern.compile(RuntimeEnvironment.getApplication().getString(R.string.sms_registration_regex)).matcher(sms);
        assertTrue(sms, matcher.find());
        return matcher.group(1);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen to resumed. The controller is kept so closeScreens() can
        // destroy it after the test.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens the screen the given one started last. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        // Reading the started intent consumes it, so each call opens the next screen started after
        // the previous one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Runs the main looper's due tasks, then lets the time pass in 100 ms steps (tasks posted meanwhile run too). */
    private static void idle(Duration duration) {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        looper.idle();
        // The time passes in steps: 250 ms is idled as 100, 100 and 50. Tasks posted during the
        // wait therefore run at their due times, and Duration.ZERO only runs what is already due.
        for (long ms = duration.toMillis(); ms > 0; ms -= 100) {
            looper.idleFor(Duration.ofMillis(Math.min(ms, 100)));
        }
    }
}
