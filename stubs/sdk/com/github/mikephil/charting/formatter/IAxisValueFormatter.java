// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.formatter.IAxisValueFormatter (not served here).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns an axis position into the label drawn there.
 */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
