/*
 * Walks a view hierarchy and attaches trackers that append UserEvents to the current screen
 * session: accessibility delegates, item click wrappers for adapter views, text watchers for
 * EditTexts and listener wrappers for seek bars. Each hook checks for a tracker it already
 * installed, so the walk can run again without stacking wrappers. Separate entry points record
 * back navigation and watch the window's visible height to log the soft keyboard showing and
 * hiding. The three public entry points all write to the last entry of SessionManager's screen
 * session list.
 */
package com.uxcam.events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.uxcam.core.ScreenSession;
import com.uxcam.core.SdkConfig;
import com.uxcam.logging.Logger;
import com.uxcam.session.SessionManager;
import com.uxcam.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Tracks events for various different view types
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class ViewEventHooks {

    //Tracker for text field resource holders
    public static ArrayList editTextRefs = new ArrayList();

    /**
     * Reads the view's current delegate by reflection. If the lookup or call fails, the result is
     * null, so the caller installs a tracker with nothing to forward to. An exception thrown by
     * the getter itself is also logged.
     */
    private static View.AccessibilityDelegate findAccessibilityDelegate(View view) {
        View.AccessibilityDelegate delegate;
        try {
            Method method = view.getClass().getMethod("getAccessibilityDelegate");
            delegate = (View.AccessibilityDelegate) method.invoke(view);
        } catch (NoSuchMethodException e) {
            delegate = null; // the method is not available
        } catch (IllegalAccessException e) {
            delegate = null; // the method was not accessible
        } catch (InvocationTargetException e) {
            delegate = null;
            Logger.logWarning();
        }
        return delegate;
    }

    /**
     * Adds a back navigation event with zero geometry and an empty id to the newest screen
     * session, which must already exist.
     */
    public static void trackBackNavigation() {
        if (SdkConfig.eventTrackingEnabled) {

            int localSize = SessionManager.getInstance().getScreenSessions().size();
            SessionManager.getInstance().getScreenSessions().get(localSize - 1).getEvents().add(new UserEvent(7, 0, 0, 0, 0, "", "Navigated back", "tapped", "back", CommonUtils.currentTime()));

        }
    }

    /**
     * The context must be an Activity. A failed cast or an empty session list lands in the catch,
     * and nothing is installed.
     */
    public static void installKeyboardMonitor(Context context) {
        try {
            if (SdkConfig.eventTrackingEnabled) {
                final View rootView = ((Activity) context).getWindow().getDecorView();
                final KeyboardMonitor monitor = new KeyboardMonitor();

                int localSize = SessionManager.getInstance().getScreenSessions().size();
                // The session is captured once here, so keyboard events keep going to it even
                // after newer sessions are added.
                monitor.session = SessionManager.getInstance().getScreenSessions().get(localSize - 1);

                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final Rect visibleFrame = new Rect();
                    // Starts at zero, which marks the first layout; that layout only records a
                    // baseline height.
                    private int previousHeight;

                    @Override
                    public final void onGlobalLayout() {
                        rootView.getWindowVisibleDisplayFrame(visibleFrame);

                        final int height = visibleFrame.height();

                        if (previousHeight != 0) {
                            // A change counts only if it exceeds the 150 pixel threshold. For
                            // example, a drop from 1800 to 1000 falls by 800 and is logged as
                            // shown; a rise back from 1000 to 1800 passes 1000 + 150 < 1800 and is
                            // logged as hidden; a 100 pixel change logs nothing.
                            if ((previousHeight - height) > monitor.pixelThreshold) {

                                monitor.session.getEvents().add(new UserEvent(8, 0, 0, 0, 0, "keyboard", "keyboard", "shown", null, CommonUtils.currentTime()));

                            } else if ((previousHeight + monitor.pixelThreshold) < height) {

                                monitor.session.getEvents().add(new UserEvent(8, 0, 0, 0, 0, "keyboard", "keyboard", "hidden", null, CommonUtils.currentTime()));

                            }
                        }

                        // Updated on every layout, so each comparison is against the previous
                        // frame.
                        previousHeight = height;

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void attachAccessibilityDelegate(View view, ScreenSession session) {

        View.AccessibilityDelegate delegate = findAccessibilityDelegate(view);

        // A tracker already on the view is reused and pointed at this session's list. Otherwise a
        // new tracker wraps whatever delegate was there, so the app's own delegate keeps working.
        if (delegate instanceof AccessibilityTracker) {
            ((AccessibilityTracker) delegate).setEvents(session.getEvents());
        } else {
            view.setAccessibilityDelegate(new AccessibilityTracker(delegate, session));
        }
    }

    /**
     * Recurses through child view groups. The edit text and seek bar counters are local to each
     * call, so their numbering restarts within every nested group. If no screen session exists
     * yet, one is created and added so the hooks have a list to write to.
     */
    public static void instrumentViewTree(ViewGroup view) {

        int totalEditTexts = 0;
        int seekBarTotal = 0;
        int sessionCount = SessionManager.getInstance().getScreenSessions().size();
        ScreenSession session;
        if (SessionManager.getInstance().getScreenSessions().isEmpty()) {
            session = new ScreenSession();
            SessionManager.getInstance().getScreenSessions().add(session);
        } else {
            session = SessionManager.getInstance().getScreenSessions().get(sessionCount - 1);
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);


            if (child instanceof ViewGroup) {
                attachAccessibilityDelegate(child, session);

                //Wrap item click listeners of adapter views
                if (child instanceof AdapterView) {

                    //if there is no hooks; set uxcam ones.
                    if (((AdapterView) child).getOnItemClickListener() == null) {
                        ((AdapterView) child).setOnItemClickListener(new ItemClickTracker());

                    } else //if there is an onitemclick listener; then wrap them but don't duplicate them.
                    {
                        if (!(((AdapterView) child).getOnItemClickListener() instanceof ItemClickTracker)) {
                            ((AdapterView) child).setOnItemClickListener(new ItemClickTracker(((AdapterView) child).getOnItemClickListener()));

                        }

                    }
                }

                instrumentViewTree((ViewGroup) child);
            } else {
                //A child that is not null and not a view group
                if (child != null) {

                    // The type checks are independent, so a CompoundButton, which is also a
                    // Button, gets attachAccessibilityDelegate twice; the second call finds the
                    // tracker and only resets its list.
                    if (child instanceof Button) {
                        attachAccessibilityDelegate(child, session);
                    }

                    if (child instanceof ImageButton) {
                        attachAccessibilityDelegate(child, session);
                    }

                    if (child instanceof EditText) {
                        attachAccessibilityDelegate(child, session);
                        boolean exists = false;
                        totalEditTexts++;

                        //See here if its already hooked with an editText watcher
                        //We keep track of these in a resource holder
                        EditText t = (EditText) child;
                        // Entries whose views have been collected return null and are skipped. A
                        // field reached again by a later walk matches its live reference and gets
                        // no second watcher.
                        for (Object editTextRef1 : editTextRefs) {
                            WeakReference r = (WeakReference) editTextRef1;

                            if ((r.get()) != null) {
                                View editTextRawRef = (View) (r.get());
                                if (editTextRawRef.equals(child)) {
                                    exists = true;
                                }

                            }
                        }


                        // The position passed is the running count of edit texts in this group,
                        // including ones already hooked, so the first field is 1.
                        if (!exists) {
                            t.addTextChangedListener(new TextChangeTracker(t, totalEditTexts, session));
                            editTextRefs.add(new WeakReference<>(t));
                        }
                    }

                    if (child instanceof CompoundButton) {
                        attachAccessibilityDelegate(child, session);
                    }

                    if (child instanceof SeekBar) {
                        try {
                            SeekBar seekBar = (SeekBar) child;
                            seekBarTotal++;

                            // The current listener is read from SeekBar's private field because no
                            // getter is used. If the field is missing or inaccessible, the
                            // exception is printed, no wrapper is installed, and only the delegate
                            // below is attached.
                            Field delegateField = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
                            delegateField.setAccessible(true);
                            SeekBar.OnSeekBarChangeListener delegate = (SeekBar.OnSeekBarChangeListener) delegateField.get(child);

                            // Skips wrapping when an earlier walk already installed a tracker.
                            if (!(delegate instanceof SeekBarTracker)) {
                                seekBar.setOnSeekBarChangeListener(new SeekBarTracker(delegate, seekBarTotal, session));
                            }

                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        attachAccessibilityDelegate(child, session);
                    }


                }
            }
        }

    }

    /**
     * Forwards every callback to the previous listener when there is one, and records a single
     * changed event when a drag ends.
     */
    private static final class SeekBarTracker implements SeekBar.OnSeekBarChangeListener {
        private int index;
        private ArrayList events;
        private SeekBar.OnSeekBarChangeListener delegate;

        public SeekBarTracker(SeekBar.OnSeekBarChangeListener delegate, int index, ScreenSession session) {
            this.delegate = delegate;
            this.index = index;
            this.events = session.getEvents();
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (this.delegate != null) {
                this.delegate.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            if (this.delegate != null) {
                this.delegate.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            if (delegate != null) {
                this.delegate.onStopTrackingTouch(seekBar);
            }

            // For example, releasing the second seek bar in a group at progress 40 records the
            // value "value is 40" under a name built from index 2.
            UserEvent e = new UserEvent(3, seekBar.getX(), seekBar.getY(), seekBar.getWidth(), seekBar.getHeight(), String.valueOf(seekBar.getId()), CommonUtils.indexLabel(index) + " seekbar", "changed", "value is " + seekBar.getProgress(), CommonUtils.currentTime());
            e.className = seekBar.getClass().getSimpleName();
            this.events.add(e);
        }
    }
}
