/*
 * Reformats an EditText's text in place by removing every separator and then inserting one after
 * each full group of charsInGroup characters, and reports the result to an optional callback. The
 * watcher attaches itself in its constructor. onTextChanged records whether the user's edit was a
 * deletion, and afterTextChanged uses that to move the caret past a separator. Because setText
 * fires the watcher again, the updating flag turns those nested callbacks into no-ops.
 */
package com.veldetia.smpl.keyboard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches the contents of an EditText and manages how it is visually grouped.
 * It inserts the separator after every group of the given number of characters.
 */
public final class GroupingTextWatcher implements TextWatcher {

    // Callback interface of this component. It is invoked with the formatted text after each reformatting.
    public interface Callback {
        void onFormatted(String formattedText);
    }

    private final String separator;
    private final String replacement;
    private final String pattern;
    private final EditText editText;

    /**
     * Set for the whole reformat, so the callbacks fired by setText neither reformat again nor
     * overwrite deleting.
     */
    private boolean updating;
    private boolean deleting;

    public Callback listener;

    /**
     * Holds the current text with every separator removed, or the unchanged text when the
     * separator is empty.
     */
    public String rawText;

    public GroupingTextWatcher(EditText editText, String separator, int charsInGroup) {
        this.separator = separator;
        replacement = "$1" + separator;
        pattern = "(.{" + charsInGroup + "})";
        this.editText = editText;

        editText.addTextChangedListener(this);
        updating = false;
        deleting = false;
        rawText = "";
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (!updating) {
            deleting = count == 0 && before > 0;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable == null || updating) {
            return;
        }

        updating = true;
        if (separator.length() > 0) {
            int caret = editText.getSelectionEnd();
            rawText = editable.toString().replace(separator, "");
            // With charsInGroup 4 and separator " ", "12345678" becomes "1234 5678 ", and the
            // trailing separator is cut below, giving "1234 5678".
            String formatted = rawText.replaceAll(pattern, replacement);
            if (formatted.endsWith(separator)) {
                formatted = formatted.substring(0, formatted.length() - separator.length());
            }

            if (caret > formatted.length()) {
                caret = formatted.length();
            } else if (caret < 0) {
                caret = 0;
            } else if (caret > 1 && separator.charAt(0) == formatted.charAt(caret - 1)) {
                if (deleting) {
                    caret--;
                } else {
                    caret++;
                }
            }

            editText.setText(formatted);
            editText.setSelection(caret);

            if (null != listener) {
                listener.onFormatted(formatted);
            }
        } else {
            rawText = editable.toString();
        }
        updating = false;
    }

}
