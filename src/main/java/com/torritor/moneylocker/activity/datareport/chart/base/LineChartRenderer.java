/*
 * Draws one MPAndroidChart line chart from data prepared by the nested builder. LineChartBuilder
 * turns a list of key-value pairs into a LineDataSet, using positions 0, 1, 2 and so on as x
 * values and the keys as x-axis labels. It then hands the LineData, an axis formatter and an
 * optional marker to a new renderer. createView inflates or reuses a list item view, styles the
 * chart, attaches the data and starts the animation.
 */
package com.torritor.moneylocker.activity.datareport.chart.base;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.datareport.chart.ChartMarkerView;
import com.torritor.moneylocker.activity.datareport.chart.theme.ChartColors;
import com.torritor.moneylocker.activity.datareport.pairs.KeyValue;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChartRenderer extends ChartRenderer {

    /**
     * Points at the chart of the view last passed through createView, so it changes whenever a
     * recycled view is used.
     */
    private LineChart chart;
    private ChartMarkerView markerView;
    private String title;
    private String subtitle;


    /**
     * A marker given here replaces the default marker that createView installs.
     */
    public LineChartRenderer(ChartData data, final Context context, ChartMarkerView markerView, IAxisValueFormatter formatter) {
        super(data, context, formatter);
        this.markerView = markerView;
    }


    public LineChartRenderer(ChartData data, final Context context, IAxisValueFormatter formatter) {
        super(data, context, formatter);
    }

    /**
     * Inflates a fresh chart view, with nothing to recycle.
     */
    public View createView() {
        return createView(null);
    }

    /**
     * convertView must be a view this method returned earlier, because its tag is read back as the
     * holder.
     */
    public View createView(View convertView) {

        ChartViewHolder cvh = null;

        if (convertView == null) {
            cvh = new ChartViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_linechart, null);
            cvh.chart = (LineChart) convertView.findViewById(R.id.chart);
            convertView.setTag(cvh);
        } else {
            cvh = (ChartViewHolder) convertView.getTag();
        }

        chart = (LineChart) cvh.chart;
        chart.setBackgroundColor(context.getResources().getColor(R.color.chart_bg));

        chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);

        chart.setDescription(null);
        chart.setNoDataText(context.getResources().getString(R.string.chart_no_data));

        // title and subtitle are only checked here, nothing is drawn for them
        if (!title.equals("") || !subtitle.equals("")) {
        }

        chart.setPinchZoom(true);

        // A default marker is set first, and the one from the constructor, if there is one, is set
        // further down and takes its place.
        ChartMarkerView mv = new ChartMarkerView(context, 2, "");
        chart.setMarkerView(mv);

        chart.setDrawGridBackground(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps x labels at whole steps, which matches the integer x values the
        // builder gives each key.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);

        if (markerView != null) {
            chart.setMarkerView(markerView);
        }

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);

        YAxis leftAxis = chart.getAxisLeft();
        // The left axis starts at zero even when every value lies far above it.
        leftAxis.setAxisMinimum(0.0f);

        // The cast needs LineData, which the builder always supplies.
        chart.setData((LineData) data);

        cvh.chart.invalidate();

        // Both axes animate for 750 milliseconds, so the line draws in from the left as it rises.
        chart.animateX(750);
        chart.animateY(750);

        return convertView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public static class LineChartBuilder {

        /**
         * color表示结果数据列的颜色
         */
        private int[] colors = ChartColors.COLORS;
        /**
         * label表示结果数据列的名称
         */
        private String[] labels = {""};

        private String title = "";//title表示标题
        private String subtitle = "";

        /**
         * Holds at most one series, because addSeries clears the list before adding.
         */
        private List<List<KeyValue>> series = new ArrayList<>();


        /**
         * Filled anew by each build from the keys of its first series, in order.
         */
        private ArrayList<String> xLabels = new ArrayList<>();
        private LineData data;


        private boolean showValues;

        private Context context;

        public LineChartBuilder(Context context) {
            this.context = context;
        }




        private ILineDataSet createDataSet(ArrayList<Entry> values, String label, int color) {
            LineDataSet ds = new LineDataSet(values, label);

            ds.setLineWidth(2f);
            ds.setCircleRadius(3.5f);
            ds.setDrawFilled(true);
            ds.setValueTextSize(9f);
            ds.setHighlightLineWidth(2f);
            ds.setDrawHorizontalHighlightIndicator(showValues);
            ds.setFillAlpha(51);
            ds.setFillColor(color);
            ds.setDrawValues(false);
            ds.setValueTextSize(13f);
            ds.setColor(color);
            ds.setCircleColor(color);
            ds.setCircleColorHole(Color.WHITE);
            ds.setCircleHoleRadius(2f);
            ds.setDrawCircleHole(false);

            return ds;
        }


        public LineChartBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /**
         * Replaces any series added before instead of adding to them, so build always makes a
         * single data set.
         */
        public LineChartBuilder addSeries(List<KeyValue> series) {

            if (this.series.size() != 0) {
                this.series.clear();
            }

            this.series.add(series);

            return this;
        }

        public LineChartBuilder setLabels(String[] labels) {
            this.labels = labels;
            return this;
        }


        public LineChartRenderer build() {
            return build(null);
        }

        /**
         * Each call makes a new LineData and a new renderer from the current series, title and
         * subtitle.
         */
        public LineChartRenderer build(ChartMarkerView markerView) {

            List<ILineDataSet> dataSets = new ArrayList<>();
            // A list of this build's own, so a reused builder's chart shows no earlier keys.
            final ArrayList<String> xLabels = this.xLabels = new ArrayList<>();

            ArrayList<Entry> values = null;

            for (int i = 0; i < series.size(); i++) {
                values = new ArrayList<>();

                for (int j = 0; j < series.get(i).size(); j++) {
                    // x is the pair's position in the list, and the value is unboxed through
                    // Float, so the pairs must hold Float values.
                    values.add(new Entry(j, (float) series.get(i).get(j).value));

                    // Only the first series supplies the axis labels.
                    if (i == 0) {
                        xLabels.add(series.get(i).get(j).key);
                    }
                }

                // labels needs an entry at each series index, while colors wrap by modulo over
                // ChartColors.COLORS.
                dataSets.add(createDataSet(values, labels[i], colors[i % colors.length]));
            }

            IAxisValueFormatter formatter = new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Axis values map back to keys by index and wrap with modulo, so with 5 keys
                    // the value 6 reads key 1.
                    return xLabels.get((int) value % xLabels.size());
                }
            };


            // Kept on the builder as well as passed to the renderer.
            data = new LineData(dataSets);

            LineChartRenderer chartRenderer;
            if (markerView != null) {
                chartRenderer = new LineChartRenderer(data, context, markerView, formatter);
            } else {
                chartRenderer = new LineChartRenderer(data, context, formatter);
            }

            // The builder sets both to empty strings by default, and createView compares them
            // against the empty string.
            chartRenderer.setTitle(title);
            chartRenderer.setSubtitle(subtitle);


            return chartRenderer;
        }

        public LineChartBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
