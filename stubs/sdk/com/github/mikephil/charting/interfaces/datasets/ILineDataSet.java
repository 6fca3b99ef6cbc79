// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.interfaces.datasets.ILineDataSet (not served here).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * One line of a line chart: its points and its label.
 */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();
}
