// Stand-in for the UXCam SDK (com.uxcam), which no registry serves: only the members this app calls.
package com.uxcam.core;

import com.uxcam.events.UserEvent;

import java.util.ArrayList;

/** One recorded screen and the user events tracked on it. */
public class ScreenSession {

    private final ArrayList<UserEvent> events = new ArrayList<>();

    public ArrayList<UserEvent> getEvents() {
        return events;
    }
}
