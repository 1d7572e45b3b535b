/*
 * Collects the user's phone number through an on-screen keypad and starts the first registration
 * phase with it. Keypad presses edit the text field, and each text change resets inputState to
 * NUMBER_EDIT through updateInputState. The continue key normalizes the number, switches to
 * WAITING_AUTHENTICATION, arms a timeout, starts SMS retrieval and schedules a network job. The
 * answer arrives as an EventBus event on the main thread, which cancels the timeout and opens the
 * code screen, a warning screen, or returns the form to an editable error state. The touch
 * listener, the timeout task, the transition listener and the response handler all share
 * inputState, and it decides what each of them does.
 */
package com.veldetia.smpl.registration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.DeviceInfoCollector;
import com.veldetia.smpl.support.DisplayUtil;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.PhoneNumberHelper;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * - Input number
 * - Number increments on number clicks
 * - Number decrements on backspace click
 * - Continue button
 * - when user saves MSISDN, need to send it to Server
 */

public class InputNumberActivity extends AppCompatActivity {

    /**
     * A touch on the number field resets the form only in NUMBER_EDIT with an empty field or in
     * one of the four error states; touches during WAITING_AUTHENTICATION or
     * AUTHENTICATION_SUCCESS change nothing.
     */
    enum InputState{
        NUMBER_EDIT,               // editing the number
        WAITING_AUTHENTICATION,    // waiting for authentication server response
        AUTHENTICATION_SUCCESS,    // authentication completed, redirecting
        AUTHENTICATION_ERROR,      // unrecoverable authentication error
        AUTHENTICATION_ERROR_TEMPORARY, // authentication failure, recoverable
        AUTHENTICATION_ERROR_TIMEOUT,      // authentication failure, timeout
        AUTHENTICATION_ERROR_NUMBER_INVALID // entered number failed validation
    }

    /**
     * Starts null and is first set to NUMBER_EDIT by the updateInputState call at the end of
     * onCreate.
     */
    InputState inputState;

    RelativeLayout outerLayout;

    TextView titleText;

    TextInputLayout numberLayout;

    private EditText numberEdit;

    KeypadView keypadView;

    ProgressBar progressBar;

    private Handler handler;
    /**
     * Read once in onCreate from an integer resource; used as the delay for every timeout posted
     * by the continue key.
     */
    private long timeoutMillis;


    /**
     * Created on the first showWarnings call and reused for every later show.
     */
    private WarningsBottomSheet warningsSheet;


    // Explicit runnable for canceling the timeout
    private Runnable timeoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_input_number);

        // Created on the main thread, so the timeout task posted to it also runs there and may
        // update views directly.
        handler = new Handler();
        // Example: a resource value of 30000 means the timeout error appears 30000 ms after
        // continue if no response has arrived.
        timeoutMillis = (int)ConfigManager.getInstance(this).getResourceValue(R.integer.timeout_registration_ms, ConfigManager.ConfigType.integer);

        outerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_input_number_outer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_input_number_toolbar);
        // On small screens the toolbar is set to GONE, so it takes no layout space.
        if(DisplayUtil.isSmallScreen(this)){
            toolbar.setVisibility(View.GONE);
        }

        titleText = (TextView) findViewById(R.id.text_view_activity_registration_input_number_title);
        numberLayout = (TextInputLayout) findViewById(R.id.text_input_layout_activity_registration_input_number_edit_frame);
        numberEdit = (EditText) findViewById(R.id.text_input_layout_activity_registration_input_number_edit);

        numberEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Forwards the event to the field so cursor placement still works, then hides the
                // soft keyboard because digits come from the KeypadView; returning true marks the
                // touch as consumed.
                view.onTouchEvent(motionEvent);
                NavigationHelper.hideKeyboard(InputNumberActivity.this);
                // Touching the field re-enters editing with focus and continue enabled when the
                // field is empty in NUMBER_EDIT, or after any error.
                if((InputState.NUMBER_EDIT.equals(inputState) && numberEdit.length() == 0) ||
                        InputState.AUTHENTICATION_ERROR.equals(inputState) ||
                        InputState.AUTHENTICATION_ERROR_NUMBER_INVALID.equals(inputState) ||
                        InputState.AUTHENTICATION_ERROR_TEMPORARY.equals(inputState) ||
                        InputState.AUTHENTICATION_ERROR_TIMEOUT.equals(inputState))
                    updateInputState(true);
                return true;
            }
        });

        numberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Every change, including the prefill in onCreate and keypad inserts, resets the
                // form to NUMBER_EDIT and clears any error. Continue is enabled only while the
                // text is non-empty; for example, deleting the last digit disables it.
                updateInputState(s.length()>0);
            }
        });


        keypadView = (KeypadView) findViewById(R.id.keypad_view_activity_registration_input_number_keypad);
        keypadView.setOnKeypadListener(new KeypadView.KeypadListener() {
            @Override
            public void onKeyPressed(int keyPressed) {
                // Digits are inserted at the end of the current selection, so typing after moving
                // the cursor inserts into the middle of the number instead of appending.
                if(keyPressed >= 0 && keyPressed <= 9){
                    int cPos = numberEdit.getSelectionEnd();
                    numberEdit.getEditableText().insert(cPos, Integer.toString(keyPressed));
                }else if(101 == keyPressed){
                    // backspace key
                    int cPos = numberEdit.getSelectionEnd();

                    // Deletes the one character before the cursor; with the cursor at position 0
                    // nothing is deleted, so the start index never goes negative.
                    if(cPos > 0 && numberEdit.getText().length() > 0){
                        numberEdit.getEditableText().delete(cPos -1, cPos);
                    }
                }else if(102 == keyPressed)
                {
                    // continue key
                    String inputNumber = numberEdit.getText().toString();
                    // normalizeNumber returns PhoneNumberHelper.INVALID for rejected input, and
                    // that case takes the else branch, which shows an error without contacting the
                    // server.
                    String number = PhoneNumberHelper.normalizeNumber(InputNumberActivity.this, inputNumber);
                    if(!PhoneNumberHelper.INVALID.equals(number)) {
                        inputState = InputState.WAITING_AUTHENTICATION;
                        // The runnable is built once and reused; on later presses its pending post
                        // is removed first, so at most one timeout is scheduled at a time.
                        if(timeoutTask == null) {
                            timeoutTask = new Runnable() {
                                @Override
                                public void run() {
                                    // Runs only if no response cancelled it within timeoutMillis.
                                    // It restores the keypad and title but does not re-enable
                                    // continue, which stays disabled until the field is touched or
                                    // edited.
                                    inputState = InputState.AUTHENTICATION_ERROR_TIMEOUT;
                                    TransitionManager.beginDelayedTransition(outerLayout);
                                    titleText.setText(R.string.registration_input_number_title);
                                    numberLayout.setError(getString(R.string.text_registration_number_msg_timeout));
                                    keypadView.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            };
                        } else
                            cancelTimeout();
                        handler.postDelayed(timeoutTask, timeoutMillis);
                        // The progress bar appears only after the layout transition ends, and only
                        // if the state is still WAITING_AUTHENTICATION, so a response or timeout
                        // during the animation leaves no spinner showing.
                        TransitionManager.beginDelayedTransition(outerLayout, new AutoTransition().addListener(new Transition.TransitionListener() {
                            @Override public void onTransitionStart(Transition transition) {}
                            @Override public void onTransitionEnd(Transition transition) {
                                if(InputState.WAITING_AUTHENTICATION.equals(inputState))
                                    progressBar.setVisibility(View.VISIBLE);
                            }
                            @Override public void onTransitionCancel(Transition transition) {}
                            @Override public void onTransitionPause(Transition transition) {}
                            @Override public void onTransitionResume(Transition transition) {}
                        }));


                        titleText.setText(R.string.registration_input_number_title_auth);
                        numberLayout.setError(null);
                        // Passing false requests nothing, so focus is left unchanged; continue is
                        // disabled and the keypad hidden while the request is pending.
                        requestNumberFocus(false);
                        setContinueEnabled(false);
                        keypadView.setVisibility(View.GONE);

                        // listen for the verification SMS
                        RegistrationManager registrationMgr = RegistrationManager.getInstance(InputNumberActivity.this);
                        // The receiver is kept on the RegistrationManager singleton, so it is
                        // created once, reused across presses, and registered on the manager's
                        // context rather than this activity's.
                        if(registrationMgr.smsReceiver == null) {
                            registrationMgr.smsReceiver = new SmsRetrieverReceiver();
                        }
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                        registrationMgr.context.registerReceiver(registrationMgr.smsReceiver, filter);
                        // Success or failure in starting the SMS retriever goes to listeners that
                        // hold the RegistrationManager; the network job below is scheduled
                        // whatever that outcome is.
                        Task<Void> retrieverTask = SmsRetriever.getClient(registrationMgr.context).startSmsRetriever();
                        retrieverTask.addOnSuccessListener(new SmsRetrieverStartedListener(registrationMgr));
                        retrieverTask.addOnFailureListener(new SmsRetrieverUnavailableListener(registrationMgr));

                        // Stored account data is cleared before the new number is written, and the
                        // number is stored only when normalization gave a non-empty value.
                        Account.getInstance(registrationMgr.context).clear();
                        Account account = Account.getInstance(registrationMgr.context);
                        if(number != null && !number.isEmpty()) {
                            account.phoneNumber = number;
                            account.putPreference("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", number);
                        }

                        DeviceInfo deviceInfo = DeviceInfoCollector.collect(registrationMgr.context);
                        // Schedules the first registration phase with the collected device info
                        // and the normalized number; its result returns through EventBus to
                        // onRegPhaseOneResponseMsg.
                        ClientNetworkJob.schedule(registrationMgr.context,
                                ClientNetworkJob.TYPE_REG_PHASE_ONE,
                                new InteractionModels.DeviceStringHolder(deviceInfo, number));

                        EventBus.getDefault().post(new RFReport(RFReport.Type.PHONE_NUMBER_CHECK));
                    } else{
                        // Invalid input removes any pending timeout, and continue stays disabled
                        // until the next text change runs updateInputState again.
                        inputState = InputState.AUTHENTICATION_ERROR_NUMBER_INVALID;
                        TransitionManager.beginDelayedTransition(outerLayout);
                        cancelTimeout();
                        titleText.setText(R.string.registration_input_number_title);
                        numberLayout.setError(getString(R.string.text_registration_number_msg_error));
                        setContinueEnabled(false);
                        keypadView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Looked up after the keypad listener is set, which works because that listener runs only
        // on later key presses; it must come before the updateInputState call below, which hides
        // it.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_activity_registration_input_number_spinner);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);

        // EventBus rejects registering the same subscriber twice, hence the check; onDestroy
        // unregisters.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        EventBus.getDefault().post(new RFReport(RFReport.Type.PHONE_NUMBER_SCREEN));

        // Initial state: keypad shown, no error, continue disabled and no focus request.
        updateInputState(false);

        Context context = getApplicationContext();
        // The line number is read if READ_PHONE_STATE (checked through PermissionManager) or
        // READ_SMS is granted.
        boolean permissionsGranted = PermissionManager.PermissionType.READ_PHONE_STATE.isGranted(context)
                || PermissionManager.hasPermission(context, Manifest.permission.READ_SMS);

        // A sentinel string marks that no number is known; only a non-null getLine1Number result
        // replaces it.
        String strPhone = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        if(permissionsGranted){
            TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tMgr != null){
                strPhone = tMgr.getLine1Number();
                if(strPhone == null){
                    strPhone = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
                }
            }
        }

        // A known number replaces the field contents, and the resulting text change runs
        // updateInputState(true), so the field gets focus and continue is enabled. An empty result
        // leaves the field untouched.
        if(strPhone.length()>0 && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(strPhone)){
            numberEdit.getEditableText().clear();
            numberEdit.getEditableText().insert(0, strPhone);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Warnings are checked again on every resume, so changes that happened while the activity
        // was hidden are shown or dismissed.
        showWarnings();
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // Removes a pending timeout so it cannot run against the views of a destroyed activity.
        cancelTimeout();

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        RegistrationManager registrationMgr = RegistrationManager.getInstance(this);
        // Backing out cancels the registration in progress through the shared RegistrationManager
        // before the activity closes.
        registrationMgr.cancel();

        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegPhaseOneResponseMsg(InteractionModels.IntStringHolder intStringHolder)
    {
        // Only SUCCESS and FAILURE are handled; any other id is ignored and leaves the form
        // waiting until the timeout fires.
        switch (intStringHolder.id){
            case InteractionModels.IntStringHolder.IntStringConstants.SUCCESS:
                String number = intStringHolder.s;

                inputState = InputState.AUTHENTICATION_SUCCESS;
                cancelTimeout();

                // The number passed on comes from the response, not from the field. This activity
                // stays open in AUTHENTICATION_SUCCESS until an AppEvent finishes it.
                startActivity(new Intent(this, InputCodeActivity.class).putExtra("com.veldetia.smpl.registration.InputNumberActivity.EXTRA_MSG_NUMBER", number));
                break;
            case InteractionModels.IntStringHolder.IntStringConstants.FAILURE:
                // Failure details are read from ErrorCodeRegistry's current config, not from the
                // event itself.
                String code = ErrorCodeRegistry.getInstance().getConfig().code;

                if(ErrorCodeRegistry.isAuthError(this, code)){
                    inputState = InputState.AUTHENTICATION_ERROR;
                    cancelTimeout();
                    // The code is compared with the resource entry name of err_old_client, which
                    // is the resource's identifier and not its text.
                    if(code.equals(getResources().getResourceEntryName(R.string.err_old_client))){
                        startActivity(new Intent(this, WarningOldClientActivity.class));
                    } else {
                        String msg = ErrorCodeRegistry.getInstance().getConfig().message;
                        startActivity(new Intent(this, WarningIneligibleActivity.class).putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE", code).putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG", msg));
                    }
                } else{
                    // Recoverable failure: the server message is shown on the field and continue
                    // is re-enabled, so the same number can be sent again without editing.
                    inputState = InputState.AUTHENTICATION_ERROR_TEMPORARY;
                    TransitionManager.beginDelayedTransition(outerLayout);
                    cancelTimeout();
                    titleText.setText(R.string.registration_input_number_title);
                    numberLayout.setError(ErrorCodeRegistry.getInstance().getConfig().message);
                    setContinueEnabled(true);
                    keypadView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent event) {
        // Both types end this screen; other event types are ignored.
        switch ((AppEvent.AppEventType) event.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceStateEvent event){
        switch((DeviceStateEvent.DeviceStateEventType) event.type){
            case CONNECTIVITY_CHANGED:
            case SIM_CHANGED:
                // Warnings are updated for connectivity or SIM changes only while the app is in
                // the foreground; otherwise onPostResume updates them later.
                if(MainApplication.ForegroundTracker.isForeground(this)){
                    showWarnings();
                }
                break;
        }
    }


    private void updateInputState(boolean isUserInput){
        // Always returns to NUMBER_EDIT and clears the field error, whatever the previous state
        // was.
        inputState = InputState.NUMBER_EDIT;
        TransitionManager.beginDelayedTransition(outerLayout);
        titleText.setText(R.string.registration_input_number_title);
        numberLayout.setError(null);

        // On the first user input the hint is cleared and the cursor shown; later calls find an
        // empty hint and skip this.
        if(isUserInput && numberEdit.getHint().length() > 0){
            numberEdit.setCursorVisible(true);
            numberEdit.setHint("");
        }

        if(isUserInput)
            numberEdit.getBackground().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);

        requestNumberFocus(isUserInput);
        setContinueEnabled(isUserInput);
        keypadView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only gains focus; passing false does not clear it.
     */
    private void requestNumberFocus(boolean focus){
        if(focus) {
            numberEdit.requestFocus();
        }
    }


    private void setContinueEnabled(boolean enable){
        keypadView.setEnableContinue(enable);
    }

    private void showWarnings(){
        if(warningsSheet == null){
            warningsSheet = new WarningsBottomSheet();
            warningsSheet.setCancelable(true);
        }

        // isAllowed decides whether the reused sheet is shown or any sheet attached under the same
        // tag is dismissed.
        if(WarningsBottomSheet.isAllowed(this))
            warningsSheet.show(getSupportFragmentManager(), "com.veldetia.smpl.registration.WarningsBottomSheet.TAG");
        else
            WarningsBottomSheet.dismiss(getSupportFragmentManager(), "com.veldetia.smpl.registration.WarningsBottomSheet.TAG");
    }

    private void cancelTimeout(){
        // Removes any pending post of timeoutTask from the handler.
        if(handler != null)
            handler.removeCallbacks(timeoutTask);
    }
}
