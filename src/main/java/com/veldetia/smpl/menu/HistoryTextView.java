/*
 * A TextView that also holds an integer state, starting at STATE_ONE, which callers can read and
 * set.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HistoryTextView extends TextView {

    public static final class State {

        public static final int STATE_ONE = 1;
        public static final int STATE_TWO = 2;
        public static final int STATE_THREE = 3;

        /**
         * Lists the three constants, but setState stores any int exactly as given.
         */
        private static final int[] VALUES = new int[] {STATE_ONE,STATE_TWO,STATE_THREE};


        protected State(){}

    }

    private int state = State.STATE_ONE;

    public HistoryTextView(Context context) {
        super(context);
    }

    public HistoryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
