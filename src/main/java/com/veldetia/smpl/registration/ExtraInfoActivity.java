/*
 * Runs one registration screen whose title, body and confirm-button texts cycle through localized
 * string variants, and ends the registration when the button is pressed. onCreate wires the views
 * and loads the three string rotators. onStart starts a Handler loop that swaps the texts, and
 * onStop cancels it. The activity finishes itself when an event-bus event reports that the
 * registration flow was interrupted or completed.
 */
package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.support.LocalizedStrings;
import com.veldetia.smpl.support.StringRotator;
import com.veldetia.smpl.pojo.RFReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtraInfoActivity extends AppCompatActivity {

    /**
     * Rotators are loaded only while null in onCreate, and restart() supplies each view's first
     * text.
     */
    private StringRotator   titleSource,
                            bodySource,
                            buttonSource;
    /**
     * Pending rotation callbacks; null means nothing is queued, and onStop uses these references
     * to remove them from the handler.
     */
    private Runnable        textRunnable,
                            buttonRunnable;
    private TextSwitcher    titleSwitcher,
                            bodySwitcher;
    private Button          confirmButton;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * the views directly.
     */
    private final Handler   handler = new Handler();

    /**
     * Grabs references to all the UI elements, sets up some listeners, retrieves strings
     * and registers to the event bus.
     *
     * @param savedInstanceState saved hierarchy state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration_extra_info);

        {
            titleSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_extra_info_title);
            // Delays the switcher's incoming-text animation by the same millisecond value that
            // scheduleRotation later uses to delay the button update.
            applyInAnimationOffset(titleSwitcher);
            titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public final View makeView() {
                    return LayoutInflater
                            .from(titleSwitcher.getContext())
                            .inflate(R.layout.text_view_activity_registration_extra_info_title_template, titleSwitcher, false);
                }
            });
        }

        {
            bodySwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_extra_info_body);
            applyInAnimationOffset(bodySwitcher);
            bodySwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public final View makeView() {
                    return LayoutInflater
                            .from(bodySwitcher.getContext())
                            .inflate(R.layout.text_view_activity_registration_extra_info_body_template, bodySwitcher, false);
                }
            });
        }

        {
            confirmButton = (Button) findViewById(R.id.button_activity_registration_extra_info_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The check report is posted before complete() is called.
                    EventBus.getDefault().post(new RFReport(RFReport.Type.EXTRA_INFO_CHECK));
                    RegistrationManager.getInstance(ExtraInfoActivity.this).complete();
                }
            });
        }

        if (titleSource == null)
            titleSource = LocalizedStrings.getLocalizedStrings(this, R.string.text_registration_extra_info_title);
        if (bodySource == null)
            bodySource = LocalizedStrings.getLocalizedStrings(this, R.string.text_registration_extra_info_body);
        if (buttonSource == null)
            buttonSource = LocalizedStrings.getLocalizedStrings(this, R.string.text_registration_extra_info_button_confirm);
        // setCurrentText shows the first string without animation, so only later rotations
        // animate.
        titleSwitcher.setCurrentText(titleSource.restart());
        bodySwitcher.setCurrentText(bodySource.restart());
        confirmButton.setText(buttonSource.restart());

        // EventBus rejects a second registration of the same subscriber, so the state is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * If registered to the event bus, then unregister.
     */
    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * No-op to effectively disable Back.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Starts text rotation, sends the corresponding notification.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStop nulls both runnables, so every onStart builds a fresh rotation loop.
        scheduleRotation(titleSource, bodySource, buttonSource);
        EventBus.getDefault().post(new RFReport(RFReport.Type.EXTRA_INFO_SCREEN));
    }

    /**
     * Stops text rotation.
     */
    @Override
    protected void onStop() {
        // Removing textRunnable breaks the loop, because only a running textRunnable posts the
        // next one.
        if (textRunnable != null) {
            handler.removeCallbacks(textRunnable);
            textRunnable = null;
        }
        if (buttonRunnable != null) {
            handler.removeCallbacks(buttonRunnable);
            buttonRunnable = null;
        }
        super.onStop();
    }

    /**
     * Finishes the activity when the registration flow is interrupted or completed.
     *
     * @param appEvent the triggering event instance
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent appEvent) {
        // Any other event type is ignored.
        switch ((AppEvent.AppEventType) appEvent.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED: {
                finish();
                break;
            }
        }
    }

    private void applyInAnimationOffset(TextSwitcher textSwitcher) {
        Animation animation = textSwitcher.getInAnimation();
        // A switcher without an in-animation gets no offset.
        if (animation != null) animation.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
    }

    /**
     * Rotates title and body every 4.5 seconds when all sources have several strings;
     * the button text follows after the rotation animation delay.
     */
    private void scheduleRotation(final StringRotator titleSource, final StringRotator bodySource, final StringRotator buttonSource) {
        // If any of the three sources has only one string, nothing is scheduled and all texts keep
        // their initial values.
        if (titleSource.hasMultiple() && bodySource.hasMultiple() && buttonSource.hasMultiple()) {
            // The runnable is built once and reused, and each run re-enters scheduleRotation to
            // post the same instance again.
            if (textRunnable == null) textRunnable = new Runnable() {
                public final void run() {
                    titleSwitcher.setText(titleSource.next());
                    bodySwitcher.setText(bodySource.next());
                    // The button runnable is likewise created once, so repeated posts reuse one
                    // instance that onStop can remove.
                    if (buttonRunnable == null) buttonRunnable = new Runnable() {
                        public final void run() {
                            confirmButton.setText(buttonSource.next());
                        }
                    };
                    // With an offset of, say, 400 ms, title and body switch at 4500 ms and the
                    // button follows at 4900 ms.
                    handler.postDelayed(buttonRunnable, getResources().getInteger(R.integer.anim_rotating_strings_ms));
                    // Queues the next cycle 4500 ms after this one, so the rotation continues
                    // until onStop removes the callbacks.
                    scheduleRotation(titleSource, bodySource, buttonSource);
                }
            };
            // The first change happens 4.5 seconds after onStart, and later changes follow at the
            // same interval.
            handler.postDelayed(textRunnable, 4500L);
        }
    }
}
