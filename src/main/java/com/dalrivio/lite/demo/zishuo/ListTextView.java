/*
 * A TextView that shows a list of strings joined by newlines and lets the user scroll the text
 * when it is taller than the view.
 */
package com.dalrivio.lite.demo.zishuo;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of strings, one a line, scrolling when they don't fit.
 */
public class ListTextView extends TextView {

    public ListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ScrollingMovementMethod lets the text scroll by touch inside the view's fixed bounds;
        // without it, lines past the bottom could not be reached.
        setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Null shows nothing.
     */
    public void setStringList(List<String> list) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // A newline goes only between items, so [a, b] gives "a\nb" with no trailing empty
                // line, and an empty list gives empty text.
                if (i > 0) {
                    builder.append('\n');
                }
                builder.append(list.get(i));
            }
        }
        // The whole text is always replaced, so a later call with null or an empty list clears
        // what was shown.
        setText(builder.toString());
    }
}
