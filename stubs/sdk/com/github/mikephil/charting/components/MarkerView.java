// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.components.MarkerView (not served here): a layout
// drawn over the chart at the touched point.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    /**
     * Inflates layoutResource into this view.
     */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /**
     * Fills the views for the touched entry; called before each draw.
     */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /**
     * Where the marker's top left sits relative to the touched point.
     */
    public MPPointF getOffset() {
        // Always (0, 0) unless overridden; the library's MarkerView also has setOffset, which this
        // stub lacks.
        return new MPPointF(0, 0);
    }

    /**
     * Lays the marker out at its wanted size and draws it at the point plus getOffset().
     */
    public void draw(Canvas canvas, float posX, float posY) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        MPPointF offset = getOffset();
        int saved = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
