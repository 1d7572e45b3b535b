package com.veldetia.smpl.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.DeviceStateEvent;
import com.veldetia.smpl.event.DeviceStateEvent.DeviceStateEventType;
import com.veldetia.smpl.net.JobRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DrawOverOtherAppsActivityTest {

    public static final class Recorder {
        final List<Enum> types = new ArrayList<>();

        @Subscribe
        public void onEvent(DeviceStateEvent event) {
            types.add(event.type);
        }
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void promptsUntilOverlaysAreAllowedAndReportsThatPermission() {
        Application app = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);

        // With overlays refused the prompt stays open until its button is pressed, which reports
        // DISABLED exactly once.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(DrawOverOtherAppsActivity.shouldShow(app));
        DrawOverOtherAppsActivity prompt = Robolectric.buildActivity(DrawOverOtherAppsActivity.class).setup().get();
        assertFalse(prompt.isFinishing());
        prompt.findViewById(R.id.button_activity_draw_over_other_apps_button_main_app).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Collections.singletonList(DeviceStateEventType.DRAW_OVER_OTHER_APPS_DISABLED), recorder.types);

        recorder.types.clear();
        // Once overlays are allowed the activity finishes straight after setup and reports ENABLED
        // instead.
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(DrawOverOtherAppsActivity.shouldShow(app));
        assertTrue(Robolectric.buildActivity(DrawOverOtherAppsActivity.class).setup().get().isFinishing());
        assertEquals(Collections.singletonList(DeviceStateEventType.DRAW_OVER_OTHER_APPS_ENABLED), recorder.types);
    }
}
