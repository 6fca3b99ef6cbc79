// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.charts.LineChart (not served here): draws its
// lines plainly with android.graphics (legend above on the left, left axis labels, x labels at the bottom through
// the x axis formatter, fill, line, circles, and the highlight with the marker view), as the app sets it up.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Unlike the library's LineChart, the y range here runs exactly from the data's lowest value (or
 * the left axis minimum) to its highest, with no spacing above or below, and the left axis always
 * gets five evenly spaced labels instead of rounded steps.
 */
public class LineChart extends Chart<LineData> {
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mPinchZoom;
    private boolean mDrawGridBackground = true;
    /** The content area, set by each draw. */
    private float left, top, right, bottom, yMin, yMax;
    private int count;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Kept only: this stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Entry x values are taken as indices 0 to count-1 and spread evenly across the width, while
     * the library places points by their x value between the data's smallest and largest x.
     */
    private float xFor(float x) {
        return count > 1 ? left + (right - left) * x / (count - 1) : (left + right) / 2;
    }

    private float yFor(float value) {
        return bottom - (bottom - top) * (value * mPhaseY - yMin) / (yMax - yMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            drawNoData(canvas);
            return;
        }
        count = 0;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            count = Math.max(count, set.getEntryCount());
            for (int i = 0; i < set.getEntryCount(); i++) {
                yMin = Math.min(yMin, set.getEntryForIndex(i).getY());
                yMax = Math.max(yMax, set.getEntryForIndex(i).getY());
            }
        }
        if (mAxisLeft.getAxisMinimum() != null) {
            yMin = mAxisLeft.getAxisMinimum();
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        mPaint.setTextSize(px(10));
        mPaint.setStyle(Paint.Style.FILL);
        left = px(8) + mPaint.measureText(Utils.formatNumber(yMax, 0, false));
        top = px(28);
        right = getWidth() - px(12);
        bottom = getHeight() - px(20);

        // legend: a circle in the line's colour and its label, above the chart on the left
        float legendX = px(8);
        for (ILineDataSet set : mData.getDataSets()) {
            mPaint.setColor(((LineDataSet) set).getColor());
            canvas.drawCircle(legendX + px(4), px(12), px(4), mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), legendX + px(12), px(16), mPaint);
            legendX += px(24) + mPaint.measureText(set.getLabel());
        }

        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        // left axis: five labels from the lowest to the highest value, with grid lines
        for (int i = 0; i <= 4; i++) {
            float y = bottom - (bottom - top) * i / 4;
            mPaint.setColor(Color.LTGRAY);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, y, right, y, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            if (mAxisLeft.isDrawLabelsEnabled()) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(Utils.formatNumber(yMin + (yMax - yMin) * i / 4, 0, false), left - px(4), y + px(4), mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        // X labels are drawn only when a formatter was set; the library falls back to a default
        // formatter.
        if (mXAxis.isDrawLabelsEnabled() && mXAxis.getValueFormatter() != null) {
            // labels at each granularity step, spread further when they would overlap
            float widest = mPaint.measureText("00-00") + px(6);
            int step = Math.max(Math.max(1, (int) mXAxis.getGranularity()), (int) Math.ceil(count * widest / (right - left)));
            for (int i = 0; i < count; i += step) {
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(i, mXAxis), xFor(i), bottom + px(14), mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < count; i++) {
                canvas.drawLine(xFor(i), top, xFor(i), bottom, mPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, bottom, right, bottom, mPaint);
        }
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        // The right axis only ever draws its line here and its label and grid settings are
        // ignored, while the library draws right axis labels by default.
        if (mAxisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(right, top, right, bottom, mPaint);
        }

        for (ILineDataSet s : mData.getDataSets()) {
            drawLine(canvas, (LineDataSet) s);
        }

        if (mHighlight != null && mHighlight.getX() < count) {
            LineDataSet set = (LineDataSet) mData.getDataSets().get(0);
            float x = xFor(mHighlight.getX());
            float y = yFor(mHighlight.getY());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(px(set.getHighlightLineWidth()));
            canvas.drawLine(x, top, x, bottom, mPaint);
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(left, y, right, y, mPaint);
            }
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL);
            if (mMarker != null) {
                mMarker.refreshContent(set.getEntryForIndex((int) mHighlight.getX()), mHighlight);
                mMarker.draw(canvas, x, y);
            }
        }
    }

    /** One line: the fill below it, the line, its circles and its values, up to the animation's phase. */
    private void drawLine(Canvas canvas, LineDataSet set) {
        int shown = (int) Math.ceil((set.getEntryCount() - 1) * mPhaseX) + 1;
        shown = Math.min(shown, set.getEntryCount());
        Path path = new Path();
        for (int i = 0; i < shown; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(xFor(e.getX()), yFor(e.getY()));
            } else {
                path.lineTo(xFor(e.getX()), yFor(e.getY()));
            }
        }
        if (set.isDrawFilledEnabled() && shown > 0) {
            Path fill = new Path(path);
            fill.lineTo(xFor(set.getEntryForIndex(shown - 1).getX()), bottom);
            fill.lineTo(xFor(set.getEntryForIndex(0).getX()), bottom);
            fill.close();
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(px(set.getLineWidth()));
        canvas.drawPath(path, mPaint);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < shown; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = xFor(e.getX());
            float y = yFor(e.getY());
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, px(set.getCircleRadius()), mPaint);
            if (set.isDrawCircleHoleEnabled()) {
                mPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, px(set.getCircleHoleRadius()), mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextSize(px(set.getValueTextSize()));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(Utils.formatNumber(e.getY(), 1, false), x, y - px(6), mPaint);
                mPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    @Override
    protected int indexForTouch(float x) {
        if (count == 0) {
            return -1;
        }
        int index = count > 1 ? Math.round((x - left) / (right - left) * (count - 1)) : 0;
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected float valueAt(int index) {
        return mData.getDataSets().get(0).getEntryForIndex(index).getY();
    }
}
