/*
 * Lets the user enter a share code and redeem it. A code of at least maxCodeLength characters
 * schedules a TYPE_REDEEM_SHARE ClientNetworkJob and swaps the submit button for a spinner. The
 * outcome arrives as a SHARE_REDEEM_SUCCESS or SHARE_REDEEM_FAILED AppEvent on the main thread:
 * success sets RESULT_OK and closes the screen, while failure shows the ErrorCodeRegistry message
 * on the input field. Each UI transition records a ShareRedeemState, which onStart replays to
 * redraw the matching view. While the state is WAITING, the back key and the toolbar home item do
 * nothing. The activity listens on the default EventBus from onCreate to onDestroy and finishes
 * when the registration flow ends.
 */
package com.veldetia.smpl.registration;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent.AnalyticsEventType;
import com.veldetia.smpl.interaction.InteractionModels.StringHolder;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.DeviceInfoCollector;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.NavigationHelper;
import com.github.jorgecastilloprz.FABProgressCircle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareRedeemActivity extends AppCompatActivity {

    /**
     * Minimum accepted code length; it is also the input counter's maximum and the number shown in
     * the short-code error. A 5-character code such as "abc12" is rejected, while a 6-character
     * one is submitted.
     */
    private static int maxCodeLength =  6;
    private FloatingActionButton submitButton;
    private FABProgressCircle submitSpinner;
    private FrameLayout buttonFrame;
    private ViewSwitcher buttonSwitcher;
    private RelativeLayout warningLayout;
    private EditText codeEditText;
    private TextInputLayout codeInputLayout;

    /**
     * Last UI state entered, kept so onStart can restore the same view after the activity returns
     * to the foreground.
     */
    private ShareRedeemState state;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_share_redeem);

        // System bar background drawing is available only from API 21, so older devices skip the
        // flag.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_share_redeem_toolbar);
        toolbar.setTitle(R.string.action_share_redeem);
        setSupportActionBar(toolbar);

        codeInputLayout = (TextInputLayout) findViewById(R.id.text_input_layout_activity_registration_share_redeem_code_frame);
        // Only sets the counter's displayed maximum; it is not what the length checks below
        // compare against.
        codeInputLayout.setCounterMaxLength(maxCodeLength);

        codeEditText = (EditText) findViewById(R.id.edit_text_activity_registration_share_redeem_code);
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                // Only the Done action is consumed (returns true); any other editor action returns
                // false and gets the default handling.
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String codeString = codeEditText.getText().toString();
                    boolean valid = codeString.length() >= maxCodeLength;
                    if (valid) {
                        enterWaitingState();
                        // Same validation and scheduling as the submit button's click, so the
                        // keyboard Done key and the button behave identically.
                        ClientNetworkJob.schedule(ShareRedeemActivity.this, ClientNetworkJob.TYPE_REDEEM_SHARE, new StringHolder(codeString));
                    } else {
                        showRedeemError(getString(R.string.text_registration_share_redeem_code_error_short, maxCodeLength));
                    }
                    result = true;
                }
                return result;
            }

        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Any text change, including typing after an error, returns to the edit state,
                // which clears the error and re-evaluates the submit button.
                enterEditState();
            }
        });

        buttonSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_activity_registration_share_redeem_button_switcher);

        buttonFrame = (FrameLayout) findViewById(R.id.frame_layout_activity_registration_share_redeem_frame);

        submitSpinner = (FABProgressCircle) findViewById(R.id.fab_progress_circle_activity_registration_share_redeem_frame_spinning);

        submitButton = (FloatingActionButton) findViewById(R.id.floating_action_button_activity_registration_share_redeem_button);
        submitButton.setImageDrawable(ContextCompat.getDrawable(ShareRedeemActivity.this, R.drawable.selector_fab_button_icon));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String codeString = codeEditText.getText().toString();
                boolean valid = codeString.length() >= maxCodeLength;
                if (valid) {
                    enterWaitingState();
                    ClientNetworkJob.schedule(ShareRedeemActivity.this, ClientNetworkJob.TYPE_REDEEM_SHARE, new StringHolder(codeString));
                } else {
                    showRedeemError(getString(R.string.text_registration_share_redeem_code_error_short, maxCodeLength));
                }
            }
        });

        warningLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_share_redeem_warning);

        // The rooted warning takes precedence; the unqualified warning is only considered on
        // non-rooted devices and only when registration info exists.
        if (DeviceInfoCollector.isRooted()) {
            showWarning(R.string.text_registration_share_redeem_warning_rooted);
        } else {
            Account account = Account.getInstance(this);
            if ((account.getRegInfo() != null && account.getRegInfo().getUnqualified())) {
                showWarning(R.string.text_registration_share_redeem_warning_unqualified);
            }
        }

        // The initial state is applied by onStart through enterEditState once the screen becomes
        // visible.
        state = ShareRedeemState.EDIT_CODE;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EventBus.getDefault().post(new RFReport(RFReport.Type.PROMO_CODE_SCREEN));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // && binds tighter than ||, so home is consumed (true) only while WAITING; every other
        // item, or home in another state, goes to the default handling.
        return item.getItemId() == android.R.id.home && ShareRedeemState.WAITING.equals(state)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEventType.ACTIVITY_REDEEM_SHARE_IN));
        // Replays the recorded state on every start. For example, a screen that was waiting when
        // it went to the background shows the spinner again, and a failed redeem shows the
        // registry's current error message.
        switch (state) {
            case EDIT_CODE:
                enterEditState();
                break;
            case INVALID_CODE:
                showRedeemError(getString(R.string.text_registration_share_redeem_code_error_short, maxCodeLength));
                break;
            case WAITING:
                enterWaitingState();
                break;
            case REDEEM_SUCCESSFUL:
                showRedeemSuccess();
                break;
            case REDEEM_UNSUCCESSFUL:
                showRedeemError(ErrorCodeRegistry.getInstance().getConfig().message);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEventType.ACTIVITY_REDEEM_SHARE_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while the redeem request is pending, so the result event still finds
        // this screen.
        if (!ShareRedeemState.WAITING.equals(state)) {
            closeScreen();
        }
    }

    /**
     * Handling interactions with other application components.
     *
     * @param appEvent the event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent appEvent) {
        switch ((AppEvent.AppEventType) appEvent.type) {
            case SHARE_REDEEM_SUCCESS:
                showRedeemSuccess();
                break;
            case SHARE_REDEEM_FAILED:
                // The message comes from whatever the error registry currently holds, not from the
                // event itself.
                showRedeemError(ErrorCodeRegistry.getInstance().getConfig().message);
                break;
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
            default:
        }
    }

    private void showWarning(final int message) {
        TextView textView = (TextView) findViewById(R.id.text_view_activity_registration_share_redeem_warning_body);
        textView.setText(message);
        warningLayout.setVisibility(View.VISIBLE);
    }

    private void enterEditState() {
        state = ShareRedeemState.EDIT_CODE;
        codeInputLayout.setError(null);
        codeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Submit is enabled only when there is text, so an empty field shows the greyed, disabled
        // button.
        setSubmitEnabled(codeEditText.getText().length() > 0);
        NavigationHelper.showKeyboard(codeEditText);
    }

    private void enterWaitingState() {
        state = ShareRedeemState.WAITING;
        // Only showRedeemError sets the field back to enabled, so editing stays off until a
        // failure arrives or the screen is recreated.
        codeEditText.setEnabled(false);
        showSpinner(true);
    }

    private void showRedeemSuccess() {
        state = ShareRedeemState.REDEEM_SUCCESSFUL;
        showSpinner(false);
        setSubmitEnabled(false);
        codeEditText.setInputType(InputType.TYPE_NULL);
        // Set before closing so that the activity that started this one for a result receives
        // RESULT_OK.
        setResult(Activity.RESULT_OK);
        closeScreen();
    }

    private void showRedeemError(final String message) {
        String maxLengthError = getString(R.string.text_registration_share_redeem_code_error_short, maxCodeLength);
        // The state is derived by comparing the message text: the short-code text means
        // INVALID_CODE, and any other message, such as a server error, means REDEEM_UNSUCCESSFUL.
        // onStart uses this to redisplay the right text.
        state = maxLengthError.equals(message) ? ShareRedeemState.INVALID_CODE : ShareRedeemState.REDEEM_UNSUCCESSFUL;
        codeEditText.setEnabled(true);
        NavigationHelper.showKeyboard(codeEditText);
        showSpinner(false);
        // Submit stays disabled after an error until the text changes and the watcher re-enters
        // the edit state.
        setSubmitEnabled(false);
        codeInputLayout.setError(message);
        codeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private void setSubmitEnabled(final boolean enabled) {
        submitButton.setEnabled(enabled);
        // The enabled state is also shown by tint: the accent colour when enabled, the disabled
        // background colour otherwise.
        int colorRes = enabled ? R.color.accent : R.color.disabled_background;
        submitButton.setBackgroundTintList(ContextCompat.getColorStateList(this, colorRes));
    }

    private void showSpinner(final boolean show) {
        // Flips the ViewSwitcher to the spinner frame or back to the button frame, then sizes the
        // spinner from the button's current dimensions before showing or hiding its animation.
        FrameLayout toShow = show ? submitSpinner : buttonFrame;
        buttonSwitcher.setDisplayedChild(buttonSwitcher.indexOfChild(toShow));
        submitSpinner.measure(submitButton.getWidth(), submitButton.getHeight());
        if (show) {
            submitSpinner.show();
        } else {
            submitSpinner.hide();
        }
    }

    private void closeScreen() {
        // Runs on both successful redeem and back-key exit, so the PROMO_CODE_CHECK report is sent
        // whenever the screen is closed through this method.
        EventBus.getDefault().post(new RFReport(RFReport.Type.PROMO_CODE_CHECK));
        finish();
        // Replaces the default exit animation with a downward disappearing one, applied to the
        // finish just requested.
        overridePendingTransition(R.anim.do_nothing_submenu, R.anim.disappear_downward_submenu);
    }

    private enum ShareRedeemState {
        EDIT_CODE,
        INVALID_CODE,
        WAITING,
        REDEEM_SUCCESSFUL,
        REDEEM_UNSUCCESSFUL
    }

}
