// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.charts.Chart (not served here): the base view of
// the charts, written from the app's callers. It keeps the data, legend, x axis and marker, draws the no-data text,
// animates by growing a phase from 0 to 1, and highlights the point nearest a touch.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Unlike MPAndroidChart's Chart, this stub has no renderers, viewport handler or touch listener;
 * subclasses draw everything in onDraw from the fields kept here.
 */
public abstract class Chart<T extends ChartData> extends View {
    protected T mData;
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected Description mDescription = new Description();
    protected String mNoDataText = "No chart data available.";
    protected MarkerView mMarker;
    protected Highlight mHighlight;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** null draws no description. */
    public void setDescription(Description desc) {
        mDescription = desc;
    }

    /** Drawn in the middle while there is no data. */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setMarkerView(MarkerView marker) {
        mMarker = marker;
    }

    /** Draws the lines from left to right over the given milliseconds. */
    public void animateX(int durationMillis) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        a.addUpdateListener(animation -> {
            mPhaseX = (float) animation.getAnimatedValue();
            invalidate();
        });
        a.start();
    }

    /** Raises the lines from the bottom over the given milliseconds. */
    public void animateY(int durationMillis) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        a.addUpdateListener(animation -> {
            mPhaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        a.start();
    }

    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    protected void drawNoData(Canvas canvas) {
        mPaint.setColor(Color.rgb(247, 189, 51));
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** The entry index nearest to the touched x, or -1 when nothing is drawn. */
    protected abstract int indexForTouch(float x);

    /** The y value of entry index in the first line. */
    protected abstract float valueAt(int index);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasData()) {
            return false;
        }
        // Touch only sets the highlight on the first line's entry nearest the touched x, on down
        // and on every move; the library's line charts also drag and scale on touch, which this
        // stub doesn't.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            int index = indexForTouch(event.getX());
            mHighlight = index < 0 ? null : new Highlight(index, valueAt(index));
            invalidate();
        }
        return true;
    }
}
