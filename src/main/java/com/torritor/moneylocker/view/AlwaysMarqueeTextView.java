/*
 * A TextView that always reports itself as focused, so a marquee set on it keeps scrolling even
 * when another view holds real focus.
 */
package com.torritor.moneylocker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {
    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Marquee scrolling runs only while the view counts as focused, so returning true keeps it
     * moving.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
