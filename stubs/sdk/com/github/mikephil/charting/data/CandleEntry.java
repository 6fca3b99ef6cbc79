// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.data.CandleEntry (not served here).
package com.github.mikephil.charting.data;

/**
 * A candle point; only its high value is read.
 */
public class CandleEntry extends Entry {

    /**
     * Takes only x and the high value, where the library's CandleEntry also needs low, open and
     * close.
     */
    public CandleEntry(float x, float high) {
        super(x, high);
    }

    public float getHigh() {
        return getY();
    }
}
