// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.highlight.Highlight (not served here).
package com.github.mikephil.charting.highlight;

/**
 * The touched point: its x position and its y value.
 */
public class Highlight {
    private final float x;
    private final float y;

    /**
     * Carries no data set index, unlike the library's Highlight, so LineChart always applies it to
     * the first line.
     */
    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
