package com.veldetia.smpl.registration;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.support.DisplayUtil;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.LocalizedStrings;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.StringRotator;
import com.uxcam.UXCam;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The purpose of this screen is to enter the digits of the code, to initiate phase II of registration, to handle error
 * messages and in case of success, to open the outro screen.
 * <p/>
 * Entering the code may be interrupted by a timeout.
 * <p/>
 * The background of the page will display a short message which is rotated through during waiting for the response of
 * phase II of registration.
 * <p/>
 * The page also fills in the code automatically when it is received.
 */
public class InputCodeActivity extends AppCompatActivity {
	//
	// Constants
	//

	/**
	 * Defines the possible states of authentication.
	 */
	enum AuthState {
		CODE_EDIT,
		WAITING_AUTHENTICATION,
		AUTHENTICATION_SUCCESS,
		AUTHENTICATION_ERROR,
		AUTHENTICATION_ERROR_TEMPORARY,
		AUTHENTICATION_ERROR_TIMEOUT,
		AUTHENTICATION_ERROR_CODE_INVALID,
		AUTHENTICATION_ERROR_CODE_EXPIRED;
	}

	//
	// Class members
	//

	// Authentication state
	AuthState authState;

	// Whether registration was completed
	private boolean registrationCompleted;

	// The entry fields for digits of the code
	EditText[] codeDigits;

	// The currently active field for the digits of the code
	int currentDigit;

	// The text view holding the error message
	TextView errorView;

	// The button below the error message
	Button actionButton;

	// Keypad view
	KeypadView keypadView;

	// Component to setup keypad listener
	private KeypadView.KeypadListener keypadListener;

	// The switcher view containing the strings to be rotated in the background during SMS confirmation
	TextSwitcher messageSwitcher;

	// The progress spinner
	ProgressBar spinner;

	// The colors used for highlighting code entry fields
	private int focusColor, defaultColor, errorColor;

	// The handler for delayed execution
	private Handler handler;

	// Strings to alternate when waiting for authentication
	private StringRotator waitingMessage;

	// Strings to alternate when authentication timed out
	private StringRotator timeoutMessage;

	// The outer layout
	RelativeLayout outerLayout;

	// The title text view
	TextView titleView;

	// Runnables
	private Runnable timeoutRunnable, rotatingRunnable;

	// Array of runnables for auto fill
	private Runnable[] autoFillRunnables;

	// Allowed timeout
	private long timeoutMillis;

	//
	// Methods
	//

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_input_code);

		handler = new Handler();

		// Get timeout value
		ConfigManager configManager = ConfigManager.getInstance(this);
		// The configured value is cast to int and then widened to long. It is the delay in
		// milliseconds used by every startTimeout call.
		timeoutMillis = (int) configManager.getResourceValue(R.integer.timeout_registration_ms, ConfigManager.ConfigType.integer);

		// Prepare waiting message once
		createWaitingMessage();
		timeoutMessage = LocalizedStrings.getLocalizedStrings(this, R.string.text_registration_number_msg_timeout);

		// Find the outer layout
		outerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_input_code_outer);

		// Hide the toolbar on small screens
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_input_code_toolbar);
		if (DisplayUtil.isSmallScreen(this)) {
			toolbar.setVisibility(View.GONE);
		}

		// Find the title
		titleView = (TextView) findViewById(R.id.text_view_activity_registration_input_code_title);

		// Find the message switcher...
		messageSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_input_code_msg);

		// and setup the factory for the switcher and the initial message
		Animation anim = messageSwitcher.getInAnimation();
		if (anim != null) {
			// The offset is set once on the switcher's in-animation, so it applies to every later
			// setText.
			anim.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
		}
		messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				LayoutInflater inflater = LayoutInflater.from(messageSwitcher.getContext());
				// attachToRoot must be false, because the switcher adds the returned view itself.
				return inflater.inflate(R.layout.registration_number_msg_template, messageSwitcher, false);
			}
		});

		// Hide the switcher from screen recordings
		UXCam.occludeSensitiveView(messageSwitcher);

		// Find digits of the code
		currentDigit = 0;
		// The array length of five sets the minimum length for auto fill, the index where the
		// keypad wraps and submits, and which field counts as last.
		codeDigits = new EditText[5];
		codeDigits[0] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_0);
		codeDigits[1] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_1);
		codeDigits[2] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_2);
		codeDigits[3] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_3);
		codeDigits[4] = (EditText) findViewById(R.id.edit_text_activity_registration_input_code_digit_4);

		// Install touch listeners to prevent keyboard from showing up
		installTouchListeners(codeDigits);

		// Cancel the timeout as soon as the first digit is entered
		codeDigits[0].addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {

				// Cancel timeout if not already done
				if (s.length() > 0) {
					// Fires on the first typed digit and on the first auto-filled digit. Clearing
					// the field reports an empty text, which is ignored.
					cancelTimeout();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Submit the code as soon as the last digit is entered
		codeDigits[codeDigits.length - 1].addTextChangedListener(new TextWatcher() {
			// Reacts only in CODE_EDIT or AUTHENTICATION_ERROR_TIMEOUT. In any other state,
			// changes to the last field (clearing after an error, a late auto-fill digit) don't
			// start waiting again.
			@Override
			public void afterTextChanged(final Editable s) {

				// Start checking the code
				if (AuthState.CODE_EDIT.equals(authState) || AuthState.AUTHENTICATION_ERROR_TIMEOUT.equals(authState)) {

					// Only react when the last field was filled
					if (s.length() > 0) {

						// Check if we have some digits entered
						String enteredCode = getEnteredCode();
						if (!enteredCode.isEmpty()) {

							// Change authentication state
							authState = AuthState.WAITING_AUTHENTICATION;

							// Start timeout (if not restarted by the timer)
							startTimeout();

							// Start transition, showing the spinner once it runs
							TransitionManager.beginDelayedTransition(outerLayout, new AutoTransition().addListener(new Transition.TransitionListener() {

								@Override
								public void onTransitionStart(Transition transition) {
								}

								@Override
								public void onTransitionEnd(Transition transition) {
									// The transition ends later, and by then an error, timeout or
									// success may have changed the state, so the spinner is shown
									// only while still waiting.
									if (AuthState.WAITING_AUTHENTICATION.equals(authState)) {
										spinner.setVisibility(View.VISIBLE);
									}
								}

								@Override
								public void onTransitionCancel(Transition transition) {
								}

								@Override
								public void onTransitionPause(Transition transition) {
								}

								@Override
								public void onTransitionResume(Transition transition) {
								}
							}));

							// Change title
							titleView.setText(R.string.registration_input_code_title_auth);

							// Show progress and hide others
							messageSwitcher.setVisibility(View.GONE);
							setDigitsHighlighted(false);
							updateFocus(false);
							errorView.setVisibility(View.GONE);
							actionButton.setVisibility(View.GONE);
							setKeypadListenerEnabled(false);
							keypadView.setVisibility(View.GONE);

							// Start timer to detect if we run into timeout
							startTimeout();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Setup colors
		focusColor = R.color.primary;
		// These hold color resource ids, not color values; they are resolved with getColor on
		// every tint.
		defaultColor = R.color.config_text_bg_window;
		errorColor = R.color.error_text;

		// Find the error view
		errorView = (TextView) findViewById(R.id.text_view_activity_registration_input_code_error);

		// Find the retry button
		actionButton = (Button) findViewById(R.id.button_activity_registration_input_code_auxiliary);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Cancel running timeout if any
				cancelTimeout();

				// Cancel running rotation if any
				cancelRotatingMessages();

				// Cancel auto sequence if any
				cancelAutoFill();

				// Start input number activity after clearing backstack
				Intent registrationInputIntent = new Intent(InputCodeActivity.this, InputNumberActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if InputNumberActivity is already in the task,
				// this activity and any others above it are finished, and onDestroy then clears
				// the handler.
				registrationInputIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(registrationInputIntent);
			}
		});

		// Find the keypad view
		keypadView = (KeypadView) findViewById(R.id.keypad_view_activity_registration_input_code_keypad);

		// Setup listener
		setKeypadListenerEnabled(true);
		// Setup the spinners
		spinner = (ProgressBar) findViewById(R.id.progress_bar_activity_registration_input_code_spinner);
		spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);

		// Install listener for application events (incl. sync-related)
		if (!EventBus.getDefault().isRegistered(this)) {
			// EventBus refuses to register the same subscriber twice, hence the check.
			EventBus.getDefault().register(this);
		}

		// Send code screen report
		EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_SCREEN));

		// Show code edit part
		showCodeEntry();

		// Reset status of registration
		registrationCompleted = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Refresh the waiting message while waiting for authentication
		if (AuthState.WAITING_AUTHENTICATION.equals(authState)) {
			// While still waiting, each start rebuilds the waiting message from the intent extra
			// and restarts the rotation from its first string.
			createWaitingMessage();
			showWaitingMessage(waitingMessage);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Cancel timeout
		cancelTimeout();

		// Cancel messages
		cancelRotatingMessages();

		// Cancel the other pending tasks (auto fill, return after an error)
		handler.removeCallbacksAndMessages(null);

		// Reset runnables
		timeoutRunnable = null;
		rotatingRunnable = null;

		// Reset status of registration
		registrationCompleted = false;

		// Remove listener
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		// Destroy
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		// Cancel in registration manager
		RegistrationManager.getInstance(this).cancel();

		// Handle back behavior in base class
		super.onBackPressed();
	}

	/**
	 * Fills in a received code automatically.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(InteractionModels.StringPairHolder data) {

		// Get the entered code
		String enteredCode = getEnteredCode();

		// Check if we need to initiate auto fill
		if (!data.first.equals(enteredCode)) {

			// Produce first string for auto fill
			String code = data.first;

			// If sufficient length, initiate auto fill
			if (!code.isEmpty() && code.length() >= codeDigits.length) {

				// Clear code first
				clearCode();

				// Prepare runnables which set digits
				autoFillRunnables = new Runnable[codeDigits.length];
				// Only the first codeDigits.length characters are used, so a received "123456"
				// fills 1, 2, 3, 4, 5. Shorter codes are ignored, and a code equal to what is
				// already entered is not filled again. Characters are not checked to be digits.
				for (int i = 0; i < codeDigits.length; i++) {
					autoFillRunnables[i] = new DigitSetter(i, code.charAt(i));
				}

				// Schedule setting digits
				for (int i = 0; i < codeDigits.length; i++) {
					// Digits appear 100 ms apart: with five fields at 0, 100, 200, 300 and 400 ms.
					// The first digit cancels the timeout through the first-field watcher, and the
					// last one triggers the last-field watcher. The runnables are kept so
					// cancelAutoFill can remove those not yet run.
					handler.postDelayed(autoFillRunnables[i], i * 100);
				}

				// Send automatic fill report
				EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_FILLED_AUTOMATIC));
			}
		}
	}

	/**
	 * Handles the response of phase II of registration.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRegPhaseTwoResponseMsg(InteractionModels.IntHolder data) {

		// Switch by type
		switch (data.id) {
			default:
				break;
			// Only FAILURE is handled here. Success reaches the outro through REG_KEY_STORED in
			// onEventMainThread.
			case InteractionModels.IntHolder.IntConstants.FAILURE:

				// Get the error code
				String code = ErrorCodeRegistry.getInstance().getConfig().code;

				// Check if it is invalid registration key
				int invRegKeyId = R.string.err_invalid_reg_key;
				String invRegKeyValue = getResources().getResourceEntryName(invRegKeyId);

				// The registry code is compared with the resource entry name of
				// err_invalid_reg_key, not its translated text, so the received code must match
				// the resource name exactly. code must be non-null, as equals is called on it.
				if (code.equals(invRegKeyValue)) {
					authState = AuthState.AUTHENTICATION_ERROR_CODE_INVALID;

					// Reset transitions
					TransitionManager.beginDelayedTransition(outerLayout);

					// Cancel timeout
					cancelTimeout();

					// Change title
					titleView.setText(R.string.registration_input_code_title);

					// Hide waiting message and button, show error and keypad
					messageSwitcher.setVisibility(View.GONE);
					setDigitsHighlighted(true);
					errorView.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.GONE);
					// The keypad stays visible but ignores presses while the error shows. After
					// 3000 ms the fields are cleared and showCodeEntry re-enables it.
					setKeypadListenerEnabled(false);
					keypadView.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);

					// Wait a bit
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {

							// Clear code
							clearCode();

							// Show code entry again
							showCodeEntry();
						}
					}, 3000);

				} else {

					// Check if it is expired registration key
					int expiredRegKeyId = R.string.err_reg_key_expired;
					String expiredRegKeyValue = getResources().getResourceEntryName(expiredRegKeyId);

					// Same name comparison as above. An expired key can't be retried here; after
					// 3000 ms the flow goes back to InputNumberActivity.
					if (code.equals(expiredRegKeyValue)) {
						authState = AuthState.AUTHENTICATION_ERROR_CODE_EXPIRED;

						// Reset transitions
						TransitionManager.beginDelayedTransition(outerLayout);

						// Cancel timeout
						cancelTimeout();

						// Change title
						titleView.setText(R.string.registration_input_code_title);

						// Hide waiting message and button, show error and keypad
						messageSwitcher.setVisibility(View.GONE);
						setDigitsHighlighted(true);
						errorView.setText(getString(R.string.err_reg_key_expired));
						errorView.setVisibility(View.VISIBLE);
						actionButton.setVisibility(View.GONE);
						setKeypadListenerEnabled(false);
						keypadView.setVisibility(View.VISIBLE);
						spinner.setVisibility(View.GONE);

						// Wait a bit
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Start input number activity after clearing backstack
								cancelTimeout();
								// startActivity returns before this activity is destroyed, so the
								// timeout, rotation and auto fill would otherwise still run on the
								// handler.
								cancelRotatingMessages();
								cancelAutoFill();
								Intent registrationInputIntent = new Intent(InputCodeActivity.this, InputNumberActivity.class);
								registrationInputIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(registrationInputIntent);
							}
						}, 3000);

					} else {

						// Check if other auth errors
						if (ErrorCodeRegistry.isAuthError(InputCodeActivity.this, code)) {
							showAuthenticationError(code);
						} else {

							// Handle temporary error
							showTemporaryError();
						}
					}
				}
				break;
		}
	}

	/**
	 * Handles application events.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppEvent event) {

		// Check event type
		switch ((AppEvent.AppEventType) event.type) {
			default:
				break;
			case REGISTRATION_FLOW_COMPLETED:
			case REGISTRATION_FLOW_INTERRUPTED:
				// Both end the flow for this screen. Unregistering and handler cleanup follow in
				// onDestroy.
				finish();
				break;
			// REG_KEY_STORED may arrive more than once, and registrationCompleted makes only the
			// first one start OutroActivity. The flag is reset only in onCreate and onDestroy.
			case REG_KEY_STORED:

				// Check if registration was already completed
				if (!registrationCompleted) {

					// Change authentication state
					authState = AuthState.AUTHENTICATION_SUCCESS;

					// Cancel timeout
					cancelTimeout();

					// Cancel messages
					cancelRotatingMessages();

					// Cancel any auto-fill
					cancelAutoFill();

					// Start outro activity
					Intent outroIntent = new Intent(this, OutroActivity.class);
					startActivity(outroIntent);

					// Set status
					registrationCompleted = true;
				}
				break;

			case FULL_SYNC_FAILED:
			case SYNC_FAILED:

				// Get the error code
				String code = ErrorCodeRegistry.getInstance().getConfig().code;

				// Check if it is an auth error
				if (ErrorCodeRegistry.isAuthError(InputCodeActivity.this, code)) {
					showAuthenticationError(code);
				} else {

					// Show temporary error
					showTemporaryError();
				}
				break;
		}
	}

	/**
	 * Prepare waiting message
	 */
	private void createWaitingMessage() {

		// Prepare waiting message
		waitingMessage = LocalizedStrings.getLocalizedStrings(this, R.string.text_registration_number_msg_waiting, getIntent() != null ? getIntent().getStringExtra("com.veldetia.smpl.registration.InputNumberActivity.EXTRA_MSG_NUMBER") : "");
	}

	/**
	 * Enables or disables keypad listener.
	 * 
	 * @param isEnabled
	 *            whether to enable the listener
	 */
	private void setKeypadListenerEnabled(boolean isEnabled) {

		// Define listener
		KeypadView.KeypadListener listener;
		if (isEnabled) {

			// Set up listener to update entry fields only on first invocation
			if (keypadListener == null) {
				keypadListener = new KeypadView.KeypadListener() {

					@Override
					public void onKeyPressed(int keyCode) {

						// Check if the digit was pressed
						if (keyCode >= 0 && keyCode <= 9) {

							// Then, fill the current entry field with the pressed digit
							String digit = Integer.toString(keyCode);
							// Setting the last field runs its TextWatcher synchronously, so the
							// state becomes WAITING_AUTHENTICATION and this listener is detached
							// before submitCode below runs. currentDigit must lie in 0..4 here; it
							// is reset to 0 after the fifth digit.
							codeDigits[currentDigit].setText(digit);

							// Change the highlight color of the field
							setDigitHighlighted(codeDigits[currentDigit], false);

							// Advance the current digit
							currentDigit++;
							// After the increment, 1..4 moves focus to the next field. 5 means all
							// fields are filled, so focus is dropped, the index wraps to 0 and the
							// code is submitted once.
							if (currentDigit >= 0 && currentDigit < codeDigits.length) {

								// Request the focus to shift to the new field
								codeDigits[currentDigit].requestFocus();

								// Change the highlight color of the new field
								setDigitHighlighted(codeDigits[currentDigit], true);

							} else if (currentDigit >= codeDigits.length) {

								// Remove focus from the last field
								codeDigits[currentDigit - 1].clearFocus();

								// Change the highlight color of the last field
								setDigitHighlighted(codeDigits[currentDigit - 1], false);

								// Reset to the first field
								currentDigit = 0;

								// Send manual fill report
								EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_FILLED_MANUAL));

								// Submit the code to start the second phase of the registration process
								RegistrationManager.getInstance(InputCodeActivity.this).submitCode(getEnteredCode());
							}

						} else if (101 == keyCode) {

							// Change the highlight of the field
							setDigitHighlighted(codeDigits[currentDigit], false);

							// Delete the content of the current field and move to the previous field
							currentDigit--;
							// Key 101 steps back one field: with currentDigit at 3, field 2 is
							// cleared and focused. At the first field the index stays 0 and field
							// 0 is not cleared.
							if (currentDigit >= 0 && currentDigit < codeDigits.length) {

								// Delete current contents of the field
								codeDigits[currentDigit].getText().clear();

								// Request the focus to shift to the previous field
								codeDigits[currentDigit].requestFocus();

								// Change the highlight color of the new current field
								setDigitHighlighted(codeDigits[currentDigit], true);

							} else if (currentDigit < 0) {

								// Stay at the first field
								currentDigit = 0;

								// Change the highlight color of the current field
								setDigitHighlighted(codeDigits[currentDigit], true);
							}
						}
					}
				};
			}
			// The same listener object is reused on every enable. Passing null detaches it, so key
			// presses are ignored while disabled.
			listener = keypadListener;
		} else {

			// Setup null listener
			listener = null;
		}

		// Use keypad listener
		keypadView.setOnKeypadListener(listener);
	}

	/**
	 * Install touch listeners on edit text views in order to hide the system keyboard
	 */
	private void installTouchListeners(EditText[] views) {

		// Create listener
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NavigationHelper.hideKeyboard(InputCodeActivity.this);
				// Consuming every touch keeps taps from focusing a field or opening the system
				// keyboard; digits come only from KeypadView and auto fill.
				return true;
			}
		};

		// Assign to all views
		for (int i = 0; i < views.length; i++) {
			views[i].setOnTouchListener(listener);
		}
	}

	/**
	 * Shows the code entry part.
	 */
	final void showCodeEntry() {

		// Change authentication state
		authState = AuthState.CODE_EDIT;

		// Reset transitions
		TransitionManager.beginDelayedTransition(outerLayout);

		// Start timeout (if not restarted by the timer)
		startTimeout();

		// Show waiting message
		showWaitingMessage(waitingMessage);

		// Change title
		titleView.setText(R.string.registration_input_code_title);

		// Show keypad, switcher, entry fields, hide error and action button
		messageSwitcher.setVisibility(View.VISIBLE);
		// beginDelayedTransition above must run before these visibility changes so it can animate
		// from the old layout to this one.
		setDigitsHighlighted(false);
		updateFocus(true);
		errorView.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
		setKeypadListenerEnabled(true);
		keypadView.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);

		// Send code screen report
		EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_CODE_SCREEN));
	}

	/**
	 * Shows temporary error message.
	 */
	private void showTemporaryError() {

		// Change authentication state
		authState = AuthState.AUTHENTICATION_ERROR_TEMPORARY;

		// Reset transitions
		TransitionManager.beginDelayedTransition(outerLayout);

		// Cancel timeout
		cancelTimeout();

		// Cancel rotation
		cancelRotatingMessages();

		// Change title
		titleView.setText(R.string.registration_input_code_title);

		// Show the error message in the switcher, show button and keypad
		String message = ErrorCodeRegistry.getInstance().getConfig().message;
		// Rotation was cancelled above, so this error text is not replaced by a rotating message.
		messageSwitcher.setText(message);
		messageSwitcher.setVisibility(View.VISIBLE);
		setDigitsHighlighted(false);
		updateFocus(true);
		errorView.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		// The keypad is shown without a listener, so digits are ignored and the action button is
		// the only way on.
		setKeypadListenerEnabled(false);
		keypadView.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	/**
	 * Shows waiting message
	 */
	private void showWaitingMessage(StringRotator stringRotator) {

		// Show the first message, then schedule the next
		messageSwitcher.setText(stringRotator.restart());

		// Cancel running rotation (if any)
		cancelRotatingMessages();

		// Schedule rotations (if needed)
		startRotatingMessages(stringRotator);
	}

	/**
	 * Cancels the flow and opens the screen for the authentication error.
	 * 
	 * @param code
	 *            the authentication error code
	 */
	private void showAuthenticationError(String code) {

		// Change authentication state
		authState = AuthState.AUTHENTICATION_ERROR;

		// Cancel timeout
		cancelTimeout();

		// Cancel rotation
		cancelRotatingMessages();

		// Cancel any auto-fill
		cancelAutoFill();

		// Check error to open appropriate activity
		int oldClientId = R.string.err_old_client;
		// As with the other errors, the code is matched against the resource entry name.
		String oldClientErr = getResources().getResourceEntryName(oldClientId);

		// Handle auth error
		if (code.equals(oldClientErr)) {

			// Redirect to old client warning activity
			Intent warningOldClientIntent = new Intent(InputCodeActivity.this, WarningOldClientActivity.class);
			startActivity(warningOldClientIntent);

		} else {

			// Handle other errors with generic warning
			String message = ErrorCodeRegistry.getInstance().getConfig().message;

			// Start warning ineligible activity
			Intent errorConfirmIntent = new Intent(InputCodeActivity.this, WarningIneligibleActivity.class);
			errorConfirmIntent.putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE", code).putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG", message);
			startActivity(errorConfirmIntent);
		}
	}

	/**
	 * Returns the code entered in the digit entry fields.
	 * 
	 * @return the code entered
	 */
	final String getEnteredCode() {

		// Go through the fields
		String enteredCode = "";
		// Fields are joined in order, so the result is shorter than five characters when some
		// fields are empty.
		for (int i = 0; i < codeDigits.length; i++) {

			// Concatenate
			enteredCode += codeDigits[i].getText().toString();
		}
		return enteredCode;
	}

	/**
	 * Clears the code entry fields.
	 */
	final void clearCode() {

		// Cancel auto sequence if any
		cancelAutoFill();

		// Go through the fields
		for (int i = 0; i < codeDigits.length; i++) {

			// Delete the contents and remove focus
			codeDigits[i].getText().clear();
			// Clearing reports empty text to the watchers, which react only to a non-empty field,
			// so it neither cancels the timeout nor starts authentication. cancelAutoFill ran
			// first, so no pending digit refills a cleared field.
			codeDigits[i].clearFocus();
		}

		// Start again at the first field
		currentDigit = 0;
	}

	/**
	 * Highlights or dehighlights the digits of the code.
	 * 
	 * @param isError
	 *            if <code>true</code> the digits are highlighted in the error color, if <code>false</code> they are
	 *            put in the default state
	 */
	private void setDigitsHighlighted(boolean isError) {

		// Determine color
		int color = isError ? errorColor : defaultColor;

		// Loop to all digits
		for (int i = 0; i < codeDigits.length; i++) {

			// Tint the field background
			codeDigits[i].getBackground().setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Highlights or dehighlights the current digit of the code.
	 * 
	 * @param field
	 *            the underlying text view field
	 * @param isFocused
	 *            if <code>true</code> the field is highlighted in the focus color, if <code>false</code> it is put in
	 *            the default state
	 */
	final void setDigitHighlighted(EditText field, boolean isFocused) {

		// Determine color
		int color = isFocused ? focusColor : defaultColor;

		// Tint the field background
		field.getBackground().setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Updates focus of the entry fields based on their contents.
	 * 
	 * @param moveFocus
	 *            whether to move focus
	 */
	final void updateFocus(boolean moveFocus) {

		// If the focus can move
		if (moveFocus) {

			// If the current field index is valid
			if (currentDigit >= 0 && currentDigit < codeDigits.length) {

				// Check contents of the code entry fields
				EditText currentField = codeDigits[currentDigit];
				// Focus moves only to an empty current field; a filled one keeps its state.
				if (currentField.length() == 0) {
					currentField.requestFocus();
					setDigitHighlighted(codeDigits[currentDigit], true);
				}
			}
		} else {

			// Just clear the focus
			for (int i = 0; i < codeDigits.length; i++) {
				codeDigits[i].clearFocus();
			}
		}
	}

	/**
	 * Runnable which sets one digit of the code
	 */
	private final class DigitSetter implements Runnable {

		// The index of the field to set
		private final int index;

		// The digit to set
		private final char character;

		/**
		 * Constructor.
		 * 
		 * @param index
		 *            the index of the field to set
		 * @param character
		 *            the digit to set
		 */
		public DigitSetter(final int index, final char character) {

			this.index = index;
			this.character = character;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {

			// Update field
			codeDigits[index].setText(Character.toString(character));
		}
	}

	/**
	 * Cancels running auto fill attempt if any.
	 */
	final void cancelAutoFill() {

		// Just remove runnables
		if (autoFillRunnables != null) {
			for (int i = 0; i < autoFillRunnables.length; i++) {
				handler.removeCallbacks(autoFillRunnables[i]);
			}
			// Nulling makes a repeated call a no-op; onEvent builds a fresh set of runnables.
			autoFillRunnables = null;
		}
	}

	/**
	 * Starts the timer for timeout.
	 */
	final void startTimeout() {

		// Set up runnable if needed
		if (timeoutRunnable == null) {
			// The timeout runnable is created once and reused. On later calls the pending post is
			// removed first, so every call restarts the countdown from timeoutMillis and at most
			// one timeout is queued. Calling this twice in a row, as the last-field watcher does,
			// still leaves a single timeout.
			timeoutRunnable = new Runnable() {

				@Override
				public void run() {

					// Change authentication state
					authState = AuthState.AUTHENTICATION_ERROR_TIMEOUT;

					// Reset transitions
					TransitionManager.beginDelayedTransition(outerLayout);

					// Show timeout message
					showWaitingMessage(timeoutMessage);

					// Change title
					titleView.setText(R.string.registration_input_code_title);

					// Hide error, show keypad, action button and timeout message
					messageSwitcher.setVisibility(View.VISIBLE);
					// clearCode runs before updateFocus so the index is 0 and focus lands on the
					// empty first field; it also drops pending auto-fill digits. The listener is
					// re-enabled, and the last-field watcher accepts the timeout state, so the
					// code can be typed again.
					clearCode();
					setDigitsHighlighted(false);
					updateFocus(true);
					errorView.setVisibility(View.GONE);
					actionButton.setVisibility(View.VISIBLE);
					setKeypadListenerEnabled(true);
					keypadView.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);

					// Send timeout report
					EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_TIMEOUT));
				}
			};
		} else {
			// Cancel to simulate rescheduling
			cancelTimeout();
		}

		// Start again
		handler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	/**
	 * Cancels the timer for timeout.
	 */
	final void cancelTimeout() {

		// Just remove any pending runnable
		if (handler != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Starts rotating messages by starting a new runnable (if needed).
	 */
	private void startRotatingMessages(final StringRotator stringRotator) {

		// Make sure rotating has at least two messages
		if (stringRotator.hasMultiple()) {

			// Create runnable if needed
			if (rotatingRunnable == null) {
				// Built once per rotation and reposted by itself every 4500 ms. It holds the
				// rotator passed on the first call, so a different rotator needs
				// cancelRotatingMessages first, as showWaitingMessage does.
				rotatingRunnable = new Runnable() {
					@Override
					public void run() {

						// Show next message
						String nextMessage = stringRotator.next();
						messageSwitcher.setText(nextMessage);

						// Schedule next
						startRotatingMessages(stringRotator);
					}
				};
			}

			// Schedule rotation
			handler.postDelayed(rotatingRunnable, 4500L);
		}
	}

	/**
	 * Cancels running rotation
	 */
	final void cancelRotatingMessages() {

		// Only if existing
		if (rotatingRunnable != null) {
			// Nulling the runnable matters: startRotatingMessages builds a new one only when this
			// field is null, and the runnable keeps the rotator it was built with. Without it,
			// switching from the waiting messages to the timeout messages would keep rotating the
			// old strings.
			handler.removeCallbacks(rotatingRunnable);
			rotatingRunnable = null;
		}
	}
}
