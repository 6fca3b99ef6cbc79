/*
 * Base for chart renderers, holding the chart data, the Context used to inflate and style views,
 * and the x-axis label formatter that subclasses apply.
 */
package com.torritor.moneylocker.activity.datareport.chart.base;

import android.content.Context;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class ChartRenderer {

    protected Context context;
    protected ChartData data;
    protected IAxisValueFormatter formatter;

    public ChartRenderer(ChartData data, Context context, IAxisValueFormatter formatter) {
        this.data = data;
        this.context = context;
        this.formatter = formatter;
    }

    /**
     * Stored as a view's tag, so a recycled view finds its chart again.
     */
    protected static class ChartViewHolder {
        Chart chart;
    }
}
