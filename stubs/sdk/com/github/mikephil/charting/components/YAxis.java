// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.components.YAxis (not served here).
package com.github.mikephil.charting.components;

/**
 * A value axis, left or right of the chart.
 */
public class YAxis extends AxisBase {
}
