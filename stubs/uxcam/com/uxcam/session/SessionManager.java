// Stand-in for the UXCam SDK (com.uxcam), which no registry serves: only the members this app calls.
package com.uxcam.session;

import com.uxcam.core.ScreenSession;

import java.util.ArrayList;
import java.util.List;

/** Holds the screens of the current session, the last one being the screen shown. */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private final List<ScreenSession> screenSessions = new ArrayList<>();

    public static SessionManager getInstance() {
        return instance;
    }

    public List<ScreenSession> getScreenSessions() {
        return screenSessions;
    }
}
