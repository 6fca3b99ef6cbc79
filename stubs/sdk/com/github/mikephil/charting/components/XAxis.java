// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.components.XAxis (not served here).
package com.github.mikephil.charting.components;

/**
 * The x axis; LineChart draws it at the bottom, the one position the app sets.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
