/*
 * Provides a numeric keypad view that inflates its key layout into itself, tags each key, and
 * turns touches into integer key codes for a KeypadListener. One shared touch listener handles
 * every key. On press it reports the key code, but reports the continue key only while that key is
 * shown and enabled. Holding delete starts a self-reposting runnable on a Handler, which repeats
 * delete every 120 ms until release or cancel. The showContinue and enableContinue flags come from
 * XML attributes or setters and are copied onto the continue button.
 */
package com.veldetia.smpl.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import bd.com.robi.comptelfwd.smpl.R;

public class KeypadView extends GridLayout {

    private static final String TAG_NUM_0 = "tag_num_0";
    private static final String TAG_NUM_1 = "tag_num_1";
    private static final String TAG_NUM_2 = "tag_num_2";
    private static final String TAG_NUM_3 = "tag_num_3";
    private static final String TAG_NUM_4 = "tag_num_4";
    private static final String TAG_NUM_5 = "tag_num_5";
    private static final String TAG_NUM_6 = "tag_num_6";
    private static final String TAG_NUM_7 = "tag_num_7";
    private static final String TAG_NUM_8 = "tag_num_8";
    private static final String TAG_NUM_9 = "tag_num_9";
    private static final String TAG_ACTION_DELETE = "tag_action_delete";
    private static final String TAG_ACTION_CONTINUE = "tag_action_continue";

    /**
     * Read only when a key event fires, so it may be set or replaced at any time. While it is
     * null, presses produce no callback and the delete repeat stops rescheduling itself.
     */
    KeypadListener keypadListener;
    /**
     * Field initializers run before the constructor bodies, so these defaults are what the
     * single-argument constructor keeps and what loadAttributes overwrites.
     */
    private boolean showContinue = true;
    private boolean enableContinue = true;

    /**
     * Created lazily on the first delete press, which arrives on the UI thread, so the repeats run
     * on that thread's looper.
     */
    Handler handler;
    Runnable repeatRunnable;

    public interface KeypadListener {
        /**
         * @param keycode digit value (0-9), 101 for delete, 102 for continue, -1 for an unknown key
         */
        void onKeyPressed(int keycode);
    }

    /**
     * TAG_NUM_0 relies on the initial value 0, and any tag not listed maps to -1.
     */
    private static int getKeyCode(String tag) {
        int keyCode = 0;
        switch (tag) {
            case TAG_NUM_0:
                break;
            case TAG_NUM_1:
                keyCode = 1;
                break;
            case TAG_NUM_2:
                keyCode = 2;
                break;
            case TAG_NUM_3:
                keyCode = 3;
                break;
            case TAG_NUM_4:
                keyCode = 4;
                break;
            case TAG_NUM_5:
                keyCode = 5;
                break;
            case TAG_NUM_6:
                keyCode = 6;
                break;
            case TAG_NUM_7:
                keyCode = 7;
                break;
            case TAG_NUM_8:
                keyCode = 8;
                break;
            case TAG_NUM_9:
                keyCode = 9;
                break;
            case TAG_ACTION_DELETE:
                keyCode = 101;
                break;
            case TAG_ACTION_CONTINUE:
                keyCode = 102;
                break;
            default:
                keyCode = -1;
                break;
        }
        return keyCode;
    }

    public KeypadView(Context context) {
        super(context);
        setupKeys(context);
    }

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before setupKeys, because setupKeys applies showContinue and
        // enableContinue to the continue button at its end.
        loadAttributes(context, attrs);
        setupKeys(context);
    }

    public KeypadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        setupKeys(context);
    }

    public void setOnKeypadListener(KeypadListener l) {
        keypadListener = l;
    }

    /**
     * Takes effect on the button immediately, so it can be called at any time after construction.
     */
    public void setShowContinue(boolean showContinue) {
        this.showContinue = showContinue;
        updateContinueVisibility();
    }

    public void setEnableContinue(boolean enableContinue) {
        this.enableContinue = enableContinue;
        updateContinueEnabled();
    }

    /**
     * Both attributes default to true when absent from the XML, and the TypedArray is recycled in
     * finally even if a read throws.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeypadView, 0, 0);
        try {
            showContinue = a.getBoolean(R.styleable.KeypadView_showContinue, true);
            enableContinue = a.getBoolean(R.styleable.KeypadView_enableContinue, true);
        } finally {
            a.recycle();
        }
    }

    /**
     * Inflates the keypad layout with this view as root, so the keys become children of the grid.
     * In the layout editor preview only this inflation happens: no listeners are bound and the
     * continue state is not applied.
     */
    private void setupKeys(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.keypad, this);

        if (!isInEditMode()) {
            // Returning true consumes every event, so the key's own touch handling never runs.
            // That is why pressed state is set by hand, and why this listener also receives the
            // matching UP or CANCEL.
            OnTouchListener touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    final String tag = (String) v.getTag();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            v.setPressed(true);

                            // Equivalent to: any key other than continue, or continue while it is
                            // both shown and enabled.
                            if (!TAG_ACTION_CONTINUE.equals(tag)
                                    || (TAG_ACTION_CONTINUE.equals(tag)
                                    && KeypadView.this.showContinue
                                    && KeypadView.this.enableContinue)) {
                                if (keypadListener != null) {
                                    int keyCode = getKeyCode(tag);
                                    keypadListener.onKeyPressed(keyCode);
                                }
                            }

                            // holding the delete key repeats it until the key is released or the touch is cancelled
                            if (TAG_ACTION_DELETE.equals(tag)) {
                                if (handler == null) {
                                    handler = new Handler();
                                }
                                // The runnable is built once and reused. Each run reports one
                                // delete and reposts itself, so the chain continues until its
                                // callbacks are removed.
                                if (repeatRunnable == null) {
                                    repeatRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (keypadListener != null) {
                                                int keyCode = getKeyCode(TAG_ACTION_DELETE);
                                                keypadListener.onKeyPressed(keyCode);
                                                if (handler != null) {
                                                    handler.postDelayed(repeatRunnable, 120);
                                                }
                                            }
                                        }
                                    };
                                }
                                if (handler != null) {
                                    // The first repeat follows 120 ms after the press already
                                    // reported above. For example, holding delete for 400 ms gives
                                    // reports at 0, 120, 240 and 360 ms.
                                    handler.postDelayed(repeatRunnable, 120);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.setPressed(false);
                            if(TAG_ACTION_DELETE.equals(tag)) {
                                if (handler != null) {
                                    // Dropping the pending repost ends the chain started on press.
                                    handler.removeCallbacks(repeatRunnable);
                                }
                            }
                            break;
                    }
                    return true;
                }
            };

            bindKey(R.id.keypad_template_key_1, TAG_NUM_1, touchListener);
            bindKey(R.id.keypad_template_key_2, TAG_NUM_2, touchListener);
            bindKey(R.id.keypad_template_key_3, TAG_NUM_3, touchListener);
            bindKey(R.id.keypad_template_key_4, TAG_NUM_4, touchListener);
            bindKey(R.id.keypad_template_key_5, TAG_NUM_5, touchListener);
            bindKey(R.id.keypad_template_key_6, TAG_NUM_6, touchListener);
            bindKey(R.id.keypad_template_key_7, TAG_NUM_7, touchListener);
            bindKey(R.id.keypad_template_key_8, TAG_NUM_8, touchListener);
            bindKey(R.id.keypad_template_key_9, TAG_NUM_9, touchListener);
            bindKey(R.id.keypad_template_key_0, TAG_NUM_0, touchListener);
            bindKey(R.id.keypad_template_key_delete, TAG_ACTION_DELETE, touchListener);
            bindKey(R.id.keypad_template_key_continue, TAG_ACTION_CONTINUE, touchListener);

            updateContinueVisibility();
            updateContinueEnabled();
        }
    }

    /**
     * Each id must exist in the inflated layout. The tag set here is what onTouch passes to
     * getKeyCode.
     */
    private void bindKey(int resourceId, String tag, OnTouchListener touchListener) {
        View button = KeypadView.this.findViewById(resourceId);
        button.setTag(tag);
        button.setOnTouchListener(touchListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's cell in the grid so the other keys stay in
     * place. Nothing is redrawn when the visibility already matches.
     */
    private void updateContinueVisibility() {
        View btnContinue = KeypadView.this.findViewById(R.id.keypad_template_key_continue);
        if (showContinue) {
            if (btnContinue.getVisibility() != VISIBLE) {
                btnContinue.setVisibility(VISIBLE);
                invalidate();
                requestLayout();
            }
        } else {
            if (btnContinue.getVisibility() == VISIBLE) {
                btnContinue.setVisibility(INVISIBLE);
                invalidate();
                requestLayout();
            }
        }
    }

    /**
     * Only changes the button, and requests a redraw, when its enabled state differs from the
     * flag.
     */
    private void updateContinueEnabled() {
        View btnContinue = KeypadView.this.findViewById(R.id.keypad_template_key_continue);
        if (btnContinue.isEnabled() != enableContinue) {
            btnContinue.setEnabled(enableContinue);
            invalidate();
            requestLayout();
        }
    }
}
