/*
 * A chart marker that shows the highlighted entry's value as text in a bubble drawn above the
 * touched point. The chart calls refreshContent to fill the label and then getOffset to position
 * the bubble, so the label must exist before either call.
 */
package com.torritor.moneylocker.activity.datareport.chart;

import android.content.Context;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Custom implementation of the MarkerView.
 */
public class ChartMarkerView extends MarkerView {

    protected TextView label;
    private int decimalPlaces;
    private String unit;
    /**
     * Each displayed value is multiplied by this before it is formatted. At its default of 1 the
     * value shows unchanged.
     */
    private int scale = 1;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }

    /**
     * Inflates layout_markview and binds the tvContent label. Only this constructor sets the
     * label, decimal places and unit; the layout-resource constructor leaves them unset.
     */
    public ChartMarkerView(Context context, int decimalPlaces, String unit) {
        this(context, R.layout.layout_markview);
        label = (TextView)findViewById(R.id.tvContent);
        this.decimalPlaces = decimalPlaces;
        this.unit = unit;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // CandleEntry goes through ce.getHigh() and every other entry through e.getY(). Both use the same
        // scale, decimal places and unit suffix.
        if(e instanceof CandleEntry){
            CandleEntry ce = (CandleEntry) e;
            label.setText(Utils.formatNumber(ce.getHigh()*scale, decimalPlaces, true) + unit);
        }else{
            label.setText(Utils.formatNumber(e.getY()*scale, decimalPlaces, true) + unit);
        }
    }

    @Override
    public MPPointF getOffset() {
        // Centres the bubble horizontally over the point and lifts it by its full height. A 120×40
        // label gives (-60, -40), so the bubble's bottom centre sits on the entry. The width is
        // halved with integer division.
        return new MPPointF(-(label.getWidth() / 2), -label.getHeight());
    }
}
