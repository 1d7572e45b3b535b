/*
 * Records text entry in an EditText as a focus/blur event pair on the screen session's list. A run
 * of edits in the same field collapses into one entry by refreshing the last event's time.
 * ViewEventHooks adds one instance per field and passes the field's ordinal as position, which
 * becomes part of the event name.
 */
package com.uxcam.events;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.uxcam.core.ScreenSession;
import com.uxcam.util.CommonUtils;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public final class TextChangeTracker implements TextWatcher {
    private final View view;
    private final int position;
    private ArrayList events;

    /**
     * TextChangeTracker keeps track of text change events in Text Views
     */
    public TextChangeTracker(View view, int position, ScreenSession session) {
        this.view = view;
        this.position = position;
        this.events = session.getEvents();
    }

    @Override
    public final void afterTextChanged(Editable s) {

    }

    /**
     * Only this callback does work; the other two are empty, so each edit is handled once.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        UserEvent lastEvent;

        if (!events.isEmpty()) {

            lastEvent = (UserEvent) events.get(events.size() - 1);

            // If the newest event belongs to another view, typing has moved to this field, so a
            // fresh focus and blur pair is added; if it belongs to this field, only its time is
            // updated. For example, three keystrokes in one field after a tap elsewhere add one
            // pair and then move the blur's time twice.
            if (!lastEvent.getId().equals(String.valueOf(view.getId()))) {
                events.add(new UserEvent(5, view.getX(), view.getY(), view.getWidth(), view.getHeight(), String.valueOf(view.getId()), CommonUtils.indexLabel(position) + " Textfield", "focus", null, CommonUtils.currentTime()));
                events.add(new UserEvent(5, view.getX(), view.getY(), view.getWidth(), view.getHeight(), String.valueOf(view.getId()), CommonUtils.indexLabel(position) + " Textfield", "blur", null, CommonUtils.currentTime()));
            } else {

                lastEvent.setTime(CommonUtils.currentTime());
            }

        } else {

            events.add(new UserEvent(5, view.getX(), view.getY(), view.getWidth(), view.getHeight(), String.valueOf(view.getId()), CommonUtils.indexLabel(position) + " Textfield", "focus", null, CommonUtils.currentTime()));
            events.add(new UserEvent(5, view.getX(), view.getY(), view.getWidth(), view.getHeight(), String.valueOf(view.getId()), CommonUtils.indexLabel(position) + " Textfield", "blur", null, CommonUtils.currentTime()));
        }

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }


}
