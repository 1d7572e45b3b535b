package com.veldetia.smpl.keyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import bd.com.robi.comptelfwd.smpl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeypadViewTest {

    private final List<Integer> keys = new ArrayList<>();

    private static void touch(KeypadView keypad, int id, int action) {
        long now = SystemClock.uptimeMillis();
        // The event is sent straight to the key's view, at coordinates 0,0.
        keypad.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private static void tap(KeypadView keypad, int id) {
        touch(keypad, id, MotionEvent.ACTION_DOWN);
        touch(keypad, id, MotionEvent.ACTION_UP);
    }

    @Test
    public void raisesKeysToItsListener() {
        KeypadView keypad = new KeypadView(RuntimeEnvironment.getApplication());
        keypad.setOnKeypadListener(new KeypadView.KeypadListener() {
            @Override
            public void onKeyPressed(int keycode) {
                keys.add(keycode);
            }
        });

        tap(keypad, R.id.keypad_template_key_7);
        tap(keypad, R.id.keypad_template_key_0);
        tap(keypad, R.id.keypad_template_key_continue);
        // holding delete repeats it until released
        touch(keypad, R.id.keypad_template_key_delete, MotionEvent.ACTION_DOWN);
        // A 250 ms hold lets the delete key repeat before it is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        touch(keypad, R.id.keypad_template_key_delete, MotionEvent.ACTION_UP);
        // Idles 500 ms after release, so any repeat that continued would show up in the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // a cancelled hold stops too
        touch(keypad, R.id.keypad_template_key_delete, MotionEvent.ACTION_DOWN);
        touch(keypad, R.id.keypad_template_key_delete, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // a disabled continue key raises nothing
        keypad.setEnableContinue(false);
        tap(keypad, R.id.keypad_template_key_continue);

        // 7, 0, then continue as 102. The four 101s come from the two delete holds; nothing comes
        // after the release or the cancel, or from the disabled continue.
        assertEquals(Arrays.asList(7, 0, 102, 101, 101, 101, 101), keys);
    }
}
