/*
 * Records taps and toggles on instrumented views by acting as their accessibility delegate, then
 * passes each event on to the delegate that was installed before it. ViewEventHooks installs it on
 * views. When a view is instrumented again, ViewEventHooks calls setEvents, so later events land
 * in the newer screen session's list.
 */
package com.uxcam.events;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.uxcam.core.ScreenSession;
import com.uxcam.util.CommonUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class AccessibilityTracker extends View.AccessibilityDelegate {
    /**
     * The delegate that was on the view before this one. It may be null, in which case events are
     * recorded but not forwarded.
     */
    View.AccessibilityDelegate delegate;
    private ArrayList events;

    /**
     * AccessibilityTracker audits View accessibility events. It allows tracking of various view interactions
     */
    public AccessibilityTracker(
            View.AccessibilityDelegate delegate, ScreenSession session) {

        this.delegate = delegate;
        this.events = session.getEvents();
    }

    /**
     * Redirects future events to another list without replacing the delegate, so the view keeps a
     * single tracker across screen sessions.
     */
    public final void setEvents(ArrayList newEvents) {
        this.events = newEvents;
    }

    /**
     * CompoundButton is tested before Button because it is itself a Button. It is recorded for
     * every event type, with its checked state as "on" or "off", while the other branches record a
     * tap only for TYPE_VIEW_CLICKED.
     */
    @Override
    public final void sendAccessibilityEvent(View host, int eventType) {


        //Button & images
        if (host instanceof CompoundButton) {
            CompoundButton cmb = (CompoundButton) host;
            UserEvent e = new UserEvent(3, host.getX(), host.getY(), host.getWidth(), host.getHeight(), String.valueOf(host.getId()), ((Button) host).getText().toString(), "toggled"
                    , cmb.isChecked() ? "on" : "off", CommonUtils.currentTime());
            e.className = cmb.getClass().getSimpleName();

            this.events.add(e);

        } else if (host instanceof ImageButton) {

            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                this.events.add(new UserEvent(5, host.getX(), host.getY(), host.getWidth(), host.getHeight(), String.valueOf(host.getId()), host.getClass().getSimpleName(), "tapped", null, CommonUtils.currentTime()));
            }
        } else if (host instanceof Button) {

            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED &&
                    host instanceof Button) {
                this.events.add(new UserEvent(5, host.getX(), host.getY(), host.getWidth(), host.getHeight(), String.valueOf(host.getId()), ((Button) host).getText().toString(), "tapped", null, CommonUtils.currentTime()));
            }
        } else if (host instanceof ViewGroup) {

            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                String name = host.getClass().getSimpleName();
                this.events.add(new UserEvent(5, host.getX(), host.getY(), host.getWidth(), host.getHeight(), String.valueOf(host.getId()), name, "tapped", null,
                        CommonUtils.currentTime()));
            }
        }

        if (this.delegate != null) {
            this.delegate.sendAccessibilityEvent(host, eventType);
        }

    }


}
