/*
 * Holds the two colours chart series cycle through, orange first and then blue.
 */
package com.torritor.moneylocker.activity.datareport.chart.theme;

import android.graphics.Color;

/**
 * 图表数据列的颜色；第 i 列用 COLORS[i % COLORS.length]
 */
public class ChartColors {

    public static final int[] COLORS = {Color.rgb(255, 140, 46), Color.rgb(52, 152, 219)};
}
