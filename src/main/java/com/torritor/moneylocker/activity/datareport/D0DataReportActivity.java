/*
 * Shows a daily purchase-count report. onCreate builds the screen and sends one query. On success,
 * the callback fills two count labels and turns the response's pay_info rows into chart points,
 * which it draws into the content container. A title-bar button opens the shared detail list in
 * its D0 mode (type 3).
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

public class D0DataReportActivity extends BaseActivity {

    private RelativeLayout chartContainer;
    private TextView detailButton;
    /**
     * Chart points collected from the response; the callback only appends, so rows from a second
     * successful response would follow those of the first.
     */
    private List<KeyValue> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d0_data_report);
        this.setTitleText("D0报表");

        detailButton = new TextView(this);
        this.addTitleButton(detailButton, "查看详情", R.color.white1);

        chartContainer = (RelativeLayout) findViewById(R.id.rlContent);

        // The chart appears only after this query succeeds; the failure handler defers entirely to
        // the base callback and adds nothing to the container.
        ReportQueries.queryD0BuyForm(this, dataCallback);
    }
    @Override
    protected void onViewClick(View v) {
        if (v.equals(detailButton)) {
            // Type 3 makes DetailActivity use its D0 title, column header and query.
            DetailActivity.start(this, 3);
        }
    }

    private ResponseCallback dataCallback = new ResponseCallback() {
        @Override
        public void onFailure(int status, String msg, JSONObject jsonData) {
            super.onFailure(status, msg, jsonData);
        }

        @Override
        public void onSuccess(String msg, JSONObject jsonData) {

            ((TextView) findViewById(R.id.tv_amount)).setText(jsonData.optString("pay_count")+"个");
            ((TextView) findViewById(R.id.tv_amount_aweek)).setText(jsonData.optString("sub_pay_count")+"个");

            // optJSONArray gives null when pay_info is absent, and the loop reads its length, so
            // the key has to be present as an array.
            JSONArray infoData = jsonData.optJSONArray("pay_info");
            try {
                for (int i = 0; i < infoData.length(); i++) {
                    JSONObject j = (JSONObject) infoData.get(i);
                    // substring(5, 10) keeps the characters at indexes 5 to 9, so a date shaped
                    // yyyy-MM-dd becomes MM-dd. A shorter date or a non-numeric count throws an
                    // exception that the JSONException handler does not catch.
                    dataList.add(new KeyValue(j.optString("date").substring(5, 10),
                                                    Float.valueOf(j.optString("day_pay_count"))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            LineChartRenderer chart =
                    new LineChartRenderer.LineChartBuilder(D0DataReportActivity.this)
                            .setTitle("单位(日)")
                            .setSubtitle("单位(个)")
                            .setLabels(new String[]{"每日购买数"})
                            .addSeries(dataList)
                            .build();

            chartContainer.addView(chart.createView());
        }
    };

}
