package com.uxcam.events;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.uxcam.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewEventHooksTest {

    @Test
    public void seekBarOfASubclassIsTracked() {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        AppCompatSeekBar seekBar = new AppCompatSeekBar(RuntimeEnvironment.getApplication());
        layout.addView(seekBar);
        // Cleared so get(0) below reads this seek bar's session, not one left from before.
        SessionManager.getInstance().getScreenSessions().clear();
        ViewEventHooks.instrumentViewTree(layout);

        // A full down/up pair; the event must carry the subclass's own name, AppCompatSeekBar.
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("AppCompatSeekBar", SessionManager.getInstance().getScreenSessions().get(0).getEvents().get(0).className);
    }
}
