package com.torritor.moneylocker.activity.datareport.chart;

import android.content.Context;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.e.d;
import com.github.mikephil.charting.i.e;
import com.github.mikephil.charting.i.i;

/**
 * Custom implementation of the MarkerView.
 */
public class ChartMarkerView extends h {

    protected TextView label;
    private int decimalPlaces;
    private String unit;
    /**
     * Nothing in this class changes scale, so both branches below multiply by 1.
     */
    private int scale = 1;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }

    public ChartMarkerView(Context context, int decimalPlaces, String unit) {
        this(context, R.layout.layout_markview);
        label = (TextView)findViewById(R.id.tvContent);
        this.decimalPlaces = decimalPlaces;
        this.unit = unit;
    }

    @Override
    public void a(Entry e, d highlight) {
        // CandleEntry goes through ce.a() and every other entry through e.b(). Both use the same
        // scale, decimal places and unit suffix.
        if(e instanceof CandleEntry){
            CandleEntry ce = (CandleEntry) e;
            label.setText(i.a(ce.a()*scale, decimalPlaces, true) + unit);
        }else{
            label.setText(i.a(e.b()*scale, decimalPlaces, true) + unit);
        }
    }

    @Override
    public e getOffset() {
        // This uses integer division, so a 121x40 label gives (-60, -40).
        return new e(-(label.getWidth() / 2), -label.getHeight());
    }
}
