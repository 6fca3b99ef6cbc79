// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.components.Legend (not served here).
package com.github.mikephil.charting.components;

/**
 * Where the legend sits and the shape of its colour key. The only values the app sets are listed; LineChart
 * draws that legend: a circle and the label of each line above the chart on the left.
 */
public class Legend {

    public enum LegendPosition {
        ABOVE_CHART_LEFT
    }

    public enum LegendForm {
        CIRCLE
    }

    private LegendPosition position = LegendPosition.ABOVE_CHART_LEFT;
    private LegendForm form = LegendForm.CIRCLE;

    /**
     * Stored only: the drawn legend doesn't change with the position or form set here.
     */
    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
