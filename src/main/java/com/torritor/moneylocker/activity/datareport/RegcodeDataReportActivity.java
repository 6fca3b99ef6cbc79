/*
 * Shows a daily activation report. onCreate builds the screen and sends one query. On success, the
 * callback fills two count labels from acctived and last_acctived and plots the acctived_info rows
 * as a line chart in the content container. The title-bar button opens the detail list in its
 * activation mode (type 2).
 */
package com.torritor.moneylocker.activity.datareport;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.datareport.chart.base.LineChartRenderer;
import com.torritor.moneylocker.activity.datareport.pairs.KeyValue;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegcodeDataReportActivity extends BaseActivity {

    private RelativeLayout chartContainer;
    private TextView detailButton;
    /**
     * Accumulates chart points across successful responses; nothing here clears it.
     */
    private List<KeyValue> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regcode_data_report);
        this.setTitleText("发码分析报表");

        detailButton = new TextView(this);
        this.addTitleButton(detailButton, "查看详情", R.color.white1);

        chartContainer = (RelativeLayout) findViewById(R.id.rlContent);

        // Only a successful response adds the chart; the failure handler defers entirely to the
        // base callback.
        ReportQueries.queryRegcodeForm(this, dataCallback);
    }

    @Override
    protected void onViewClick(View v) {
        if (v.equals(detailButton)) {
            DetailActivity.start(this, 2);
        }
    }

    private ResponseCallback dataCallback = new ResponseCallback() {
        @Override
        public void onFailure(int status, String msg, JSONObject jsonData) {
            super.onFailure(status, msg, jsonData);
        }

        @Override
        public void onSuccess(String msg, JSONObject jsonData) {

            ((TextView) findViewById(R.id.tv_amount)).setText(jsonData.optString("acctived")+"个");
            ((TextView) findViewById(R.id.tv_amount_amonth)).setText(jsonData.optString("last_acctived")+"个");

            // optJSONArray gives null when acctived_info is absent, and the loop reads its length,
            // so the key has to be present.
            JSONArray regInfo = jsonData.optJSONArray("acctived_info");
            try {
                for (int i = 0; i < regInfo.length(); i++) {
                    JSONObject j = (JSONObject) regInfo.get(i);
                    // Keeps date characters 5 through 9, which turns a yyyy-MM-dd value into MM-dd
                    // for the x axis. count must parse as a float, and the JSONException handler
                    // catches neither a short date nor a bad number.
                    dataList.add(new KeyValue(j.optString("date").substring(5, 10),
                                                    Float.valueOf(j.optString("count"))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LineChartRenderer chart =
                    new LineChartRenderer.LineChartBuilder(RegcodeDataReportActivity.this)
                            .setTitle("单位(日)")
                            .setSubtitle("单位(个)")
                            .setLabels(new String[]{"每日激活数"})
                            .addSeries(dataList)
                            .build();

            chartContainer.addView(chart.createView());
        }
    };

}
