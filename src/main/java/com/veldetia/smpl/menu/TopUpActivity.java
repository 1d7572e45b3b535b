/*
 * Lets the user enter a voucher code on an on-screen keypad, submits it as a background top-up
 * job, and finishes with the outcome once an event reports success or failure. Keypad presses edit
 * whichever field activeEditText points to. The grouping formatter's callback returns the screen
 * to entry state, with Continue enabled while the code is non-empty. Continue submits only when
 * the raw digit count equals the configured maximum; a spinner then shows until a TOP_UP_SUCCESS
 * or TOP_UP_FAILED event arrives through EventBus. finishWithResult always attaches resultAmount,
 * with RESULT_OK only after success.
 */
package com.veldetia.smpl.menu;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels.AnalyticsEvent;
import com.veldetia.smpl.interaction.InteractionModels.MetaInfoHolder;
import com.veldetia.smpl.keyboard.GroupingTextWatcher;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.MetaInfoCollector;
import com.veldetia.smpl.support.NavigationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopUpActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares the values read from resources in onCreate.
     */
    private static int codeDigitsMax;
    private static int pinDigitsMax;

    /**
     * The field the keypad types into. showField sets it, and showEntryState calls showField at
     * the end of onCreate, so it is non-null before any key press arrives.
     */
    private EditText activeEditText;

    private RelativeLayout outerLayout;
    private TextView titleView;
    private ViewSwitcher editSwitcher;
    private TextInputLayout codeInputLayout;
    private EditText codeEditText;
    private TextInputLayout pinInputLayout;
    private EditText pinEditText;
    private KeypadView keypadView;
    private ProgressBar progressBar;
    private FrameLayout creditCardFrame;
    private Button creditCardButton;

    private GroupingTextWatcher codeFormatter;
    private GroupingTextWatcher pinFormatter;

    /**
     * Balance read from Account when the screen opens and again when a code is submitted;
     * finishWithResult returns it to the caller.
     */
    private float resultAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_top_up_toolbar);
        toolbar.setTitle(R.string.action_top_up);
        setSupportActionBar(toolbar);

        outerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_top_up_outer);
        titleView = (TextView) findViewById(R.id.text_view_activity_top_up_title);
        editSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_activity_top_up_edit_switcher);

        codeInputLayout = (TextInputLayout) findViewById(R.id.text_input_layout_activity_top_up_edit_code_frame);
        codeEditText = (EditText) findViewById(R.id.edit_text_activity_top_up_edit_code);

        // Lets the field handle the touch itself, for example to place the cursor, then has
        // NavigationHelper hide the keyboard and consumes the event, so input comes only from the
        // keypad.
        codeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                NavigationHelper.hideKeyboard(TopUpActivity.this);
                return true;
            }
        });

        codeDigitsMax = getResources().getInteger(R.integer.voucher_code_digits_max);
        resultAmount = Account.getInstance(this).balance;

        String codeSeparator = getString(R.string.voucher_code_group_separator);
        int codeGroupSize = getResources().getInteger(R.integer.voucher_code_group_size);
        codeFormatter = new GroupingTextWatcher(codeEditText, codeSeparator, codeGroupSize);

        // Each formatted change returns the screen to entry state and clears any error; Continue
        // is enabled whenever the formatted text is non-empty.
        codeFormatter.listener = new GroupingTextWatcher.Callback() {
            @Override
            public void onFormatted(String s) {
            showEntryState(s.length() > 0);
             }};

        pinInputLayout = (TextInputLayout) findViewById(R.id.text_input_layout_activity_top_up_edit_pin_frame);
        pinEditText = (EditText) findViewById(R.id.edit_text_activity_top_up_edit_pin);

        pinDigitsMax = getResources().getInteger(R.integer.voucher_pin_digits_max);

        String pinSeparator = getString(R.string.voucher_pin_group_separator);
        int pinGroupSize = getResources().getInteger(R.integer.voucher_pin_group_size);
        pinFormatter = new GroupingTextWatcher(pinEditText, pinSeparator, pinGroupSize);

        keypadView = (KeypadView) findViewById(R.id.keypad_view_activity_top_up_keypad);
        keypadView.setOnKeypadListener(new KeypadView.KeypadListener() {
            @Override
            public void onKeyPressed(int key) {
                // Keys 0 to 9 insert that digit at the selection end, 101 is backspace and 102 is
                // continue; any other key is ignored.
                if (key >= 0 && key <= 9) {
                    // Digits
                    EditText edit = activeEditText;
                    String digit = Integer.toString(key);
                    int cursorPosition = edit.getSelectionEnd();
                    edit.getEditableText().insert(cursorPosition, digit);
                } else if (101 == key) {
                    // Backspace
                    EditText edit = activeEditText;
                    int cursorPosition = edit.getSelectionEnd();
                    // The guard keeps delete from running with the cursor at position 0, where
                    // cursorPosition - 1 would be -1.
                    if (cursorPosition > 0 && edit.getText().length() > 0) {
                        edit.getEditableText().delete(cursorPosition - 1, cursorPosition);
                    }
                } else if (102 == key) {
                    // Continue
                    boolean codeMode = (activeEditText == codeEditText);
                    // Continue acts only while the code field is the active field.
                    if (codeMode) {
                        // Code
                        if (codeFormatter.rawText.length() == codeDigitsMax) {
                            TransitionManager.beginDelayedTransition(outerLayout);
                            titleView.setVisibility(View.VISIBLE);
                            codeInputLayout.setError(null);
                            hideEditSwitcher();
                            keypadView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);

                            // The balance is captured now, before the job runs, and this is the
                            // value finishWithResult later returns.
                            resultAmount = Account.getInstance(TopUpActivity.this).balance;

                            String code = codeFormatter.rawText;
                            // The request runs as a scheduled job carrying the raw code and the
                            // collected meta info; its outcome comes back only as an AppEvent.
                            ClientNetworkJob.schedule(TopUpActivity.this, ClientNetworkJob.TYPE_TOP_UP,
                                    new MetaInfoHolder(code, MetaInfoCollector.getInstance(TopUpActivity.this).collectMetaInfo()));
                        } else {
                            showError(getString(R.string.text_top_up_code_error_short, codeDigitsMax));
                        }
                    }
                }
            }
        });

        // Assigned after the keypad listener is set, which works because the listener reads it
        // only on a key press after onCreate.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_activity_top_up_spinner);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);

        creditCardFrame = (FrameLayout) findViewById(R.id.frame_layout_activity_top_up_credit_card_frame);
        creditCardButton = (Button) findViewById(R.id.button_activity_top_up_credit_card);

        // EventBus throws on a second register call for the same subscriber, hence the check.
        // Registration lasts until onDestroy, so events still arrive while the activity is
        // stopped.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Must run after all view lookups, since it touches the title, field, keypad and spinner.
        showEntryState(false);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with ACTIVITY_TOP_UP_OUT in onStop, so each visible period is reported as an in
        // event and an out event.
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_TOP_UP_IN));
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.ACTIVITY_TOP_UP_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The toolbar's up button leaves the same way as back, with a cancelled result.
        if (id == android.R.id.home){
            finishWithResult(false);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event) {
        if (event instanceof AppEvent) {
            AppEvent.AppEventType eventType =  (AppEvent.AppEventType)event.type;

            switch (eventType) {

                case TOP_UP_SUCCESS:
                    // Shows the finished state before finishWithResult(true) closes the screen.
                    TransitionManager.beginDelayedTransition(outerLayout);
                    titleView.setVisibility(View.VISIBLE);
                    codeInputLayout.setError(null);
                    hideEditSwitcher();
                    keypadView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    finishWithResult(true);
                    break;

                case TOP_UP_FAILED:
                    // The message comes from ErrorCodeRegistry's current config; the code field
                    // and keypad reappear so that a new code can be entered.
                    TopUpActivity.this.showError(ErrorCodeRegistry.getInstance().getConfig().message);
                    break;

                default:

            }

        }
    }

    /**
     * Resets the screen to code entry; the primary tint and the focus request apply only when
     * enableContinue is true.
     */
    private void showEntryState(boolean enableContinue) {
        TransitionManager.beginDelayedTransition(outerLayout);
        titleView.setVisibility(View.GONE);
        codeInputLayout.setError(null);
        showField(codeInputLayout, codeEditText);
        keypadView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        EditText currentEditText = codeEditText;
        if (enableContinue) {
            currentEditText.getBackground().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        }
        if (enableContinue && !currentEditText.hasFocus()) {
            currentEditText.requestFocus();
        }
        setContinueEnabled(enableContinue);
    }

    private void showError(String error) {
        // Works like showEntryState but shows the error and disables Continue. setResult records a
        // cancelled result without finishing, and a later finishWithResult replaces it.
        TransitionManager.beginDelayedTransition(outerLayout);
        titleView.setVisibility(View.GONE);
        codeInputLayout.setError(error);
        showField(codeInputLayout, codeEditText);
        setContinueEnabled(false);
        keypadView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        setResult(RESULT_CANCELED);
    }


    /**
     * Makes the given field visible inside editSwitcher, switches to it only if it is not already
     * displayed, and makes its EditText the keypad target.
     */
    private void showField(TextInputLayout inputLayout, EditText editText) {
        editSwitcher.setVisibility(View.VISIBLE);
        inputLayout.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        int index = editSwitcher.indexOfChild(inputLayout);
        if (editSwitcher.getDisplayedChild() != index) {
            editSwitcher.setDisplayedChild(index);
        }
        activeEditText = editText;
    }

    private void hideEditSwitcher() {
        editSwitcher.setVisibility(View.GONE);
    }

    private void setContinueEnabled(boolean enabled) {
        keypadView.setEnableContinue(enabled);
    }

    private void finishWithResult(boolean result) {
        // Both outcomes carry resultAmount under the same extra key; only the result code differs.
        if (result) {
            setResult(RESULT_OK, new Intent().putExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", resultAmount));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", resultAmount));
        }
        finish();
        // Called right after finish() so that the exit uses the given animations instead of the
        // default transition.
        overridePendingTransition(R.anim.do_nothing_submenu, R.anim.disappear_downward_submenu);
    }

}
