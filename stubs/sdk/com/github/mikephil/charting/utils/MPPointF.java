// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.utils.MPPointF (not served here).
package com.github.mikephil.charting.utils;

/**
 * A point in pixels; markers give their offset from the touched point with it.
 */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
