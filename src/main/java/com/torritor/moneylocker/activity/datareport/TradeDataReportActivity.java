/*
 * Shows trade and profit totals with daily line charts for two groups, lower-level agents and
 * terminal merchants. One query fills four amount strings and four point lists, and both charts
 * first show trade data. Two radio groups share one listener, which swaps a group's total, caption
 * and chart between trade and profit. It does this by rebuilding the chart from the stored list.
 * The title-bar button opens the detail list in its trade mode (type 1).
 */
package com.torritor.moneylocker.activity.datareport;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.datareport.chart.base.LineChartRenderer;
import com.torritor.moneylocker.activity.datareport.pairs.KeyValue;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeDataReportActivity extends BaseActivity
        implements RadioGroup.OnCheckedChangeListener {

    private TextView amountTitle;
    private TextView terminalAmountTitle;
    private TextView amountText;
    private TextView terminalAmountText;
    private RelativeLayout agentChartContainer;
    private RelativeLayout termChartContainer;
    private TextView detailButton;

    /**
     * Raw amount strings from the response, kept so the radio listener can show either total again
     * without another query; they stay null until the callback runs.
     */
    private String agentTradeAmount;
    private String agentProfitAmount;
    private String termTradeAmount;
    private String termProfitAmount;

    private LineChartRenderer agentChart;
    private LineChartRenderer termChart;

    /**
     * Point lists that the callback builds and every radio switch reuses; they are only appended
     * to.
     */
    private List<KeyValue> agentTradeList = new ArrayList<>();
    private List<KeyValue> agentProfitList = new ArrayList<>();
    private List<KeyValue> termTradeList = new ArrayList<>();
    private List<KeyValue> termProfitList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_report);
        this.setTitleText(getString(R.string.title_activity_data_report_trade));

        amountText = (TextView) findViewById(R.id.tv_amount);
        terminalAmountText = (TextView) findViewById(R.id.tv_terminal_amount);
        amountTitle = (TextView) findViewById(R.id.tv_amount_title);
        terminalAmountTitle = (TextView) findViewById(R.id.tv_terminal_amount_title);
        agentChartContainer = (RelativeLayout) findViewById(R.id.rlContent);
        termChartContainer = (RelativeLayout) findViewById(R.id.rlContent2);

        detailButton = new TextView(this);
        this.addTitleButton(detailButton, "查看详情", R.color.white1);

        ((RadioGroup) findViewById(R.id.radio_group)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.radio_group2)).setOnCheckedChangeListener(this);

        // Until this query succeeds, the lists are empty and the amount strings null, so a radio
        // switch before then charts no points.
        ReportQueries.queryProfitForm(this, dataCallback);
    }

    @Override
    protected void onViewClick(View v) {
        if (v.equals(detailButton)) {
            DetailActivity.start(this, 1);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

        // Both groups report to this one method, and only checkedId is examined: ids 1 and 2 drive
        // the agent total and chart, and ids 3 and 4 drive the terminal ones.
        switch (checkedId) {
            case R.id.radioButton1:
                amountText.setText(StringUtil.formatAmountString(agentTradeAmount) + "元");
                amountTitle.setText("下级代理交易总金额：");
                agentChart = new LineChartRenderer.LineChartBuilder(this)
                        .setTitle("单位(日)")
                        .setSubtitle("单位(万)")
                        .setLabels(new String[]{"每日交易金额"})
                        .addSeries(agentTradeList)
                        .build();
                // The old chart view is removed before the new one is added, so the container
                // holds one chart after each switch.
                agentChartContainer.removeAllViews();
                agentChartContainer.addView(agentChart.createView());
                break;

            case R.id.radioButton2:
                amountText.setText(StringUtil.formatAmountString(agentProfitAmount) + "元");
                amountTitle.setText("下级代理分润总金额：");
                agentChart = new LineChartRenderer.LineChartBuilder(this)
                        .setTitle("单位(日)")
                        .setSubtitle("单位(万)")
                        .setLabels(new String[]{"每日分润金额"})
                        .addSeries(agentProfitList)
                        .build();
                agentChartContainer.removeAllViews();
                agentChartContainer.addView(agentChart.createView());
                break;

            case R.id.radioButton3:
                terminalAmountText.setText(StringUtil.formatAmountString(termTradeAmount) + "元");
                terminalAmountTitle.setText("终端商户交易总金额：");
                termChart = new LineChartRenderer.LineChartBuilder(this)
                        .setTitle("单位(日)")
                        .setSubtitle("单位(万)")
                        .setLabels(new String[]{"每日交易金额"})
                        .addSeries(termTradeList)
                        .build();
                termChartContainer.removeAllViews();
                termChartContainer.addView(termChart.createView());
                break;

            case R.id.radioButton4:
                terminalAmountText.setText(StringUtil.formatAmountString(termProfitAmount) + "元");
                terminalAmountTitle.setText("终端商户分润总金额：");
                termChart = new LineChartRenderer.LineChartBuilder(this)
                        .setTitle("单位(日)")
                        .setSubtitle("单位(万)")
                        .setLabels(new String[]{"每日分润金额"})
                        .addSeries(termProfitList)
                        .build();
                termChartContainer.removeAllViews();
                termChartContainer.addView(termChart.createView());
                break;
        }
    }

    private ResponseCallback dataCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String msg, JSONObject jsonData) {

            // optString yields an empty string for a missing key, so an absent total is stored as
            // an empty string rather than null.
            agentTradeAmount = jsonData.optString("agent_trade_amount");
            agentProfitAmount = jsonData.optString("agent_profit_amount");
            termTradeAmount = jsonData.optString("term_trade_amount");
            termProfitAmount = jsonData.optString("term_profit_amount");

            // The first totals shown are the trade figures, matching the trade series that both
            // charts start with below.
            amountText.setText(StringUtil.formatAmountString(agentTradeAmount) + "元");
            terminalAmountText.setText(StringUtil.formatAmountString(termTradeAmount) + "元");

            JSONArray agentData = jsonData.optJSONArray("agent_info");
            JSONArray termData = jsonData.optJSONArray("term_info");
            List<KeyValue> dataList = new ArrayList<>();

            try {
                // agentData and termData must both be present: optJSONArray returns null for a
                // missing key, and these loops read its length.
                for (int i = 0; i < agentData.length(); i++) {
                    JSONObject j = (JSONObject) agentData.get(i);
                    // Each amount goes through formatAmountString and then Float.valueOf, so the
                    // formatted text must parse as a float. A date shorter than ten characters or
                    // an unparsable amount throws an exception the JSONException handler does not
                    // catch.
                    agentTradeList.add(new KeyValue(j.optString("date").substring(5, 10),
                            Float.valueOf(StringUtil.formatAmountString(j.optString("agent_day_trade")))));
                }

                // The agent rows are walked a second time to build the profit series over the same
                // dates.
                for (int i = 0; i < agentData.length(); i++) {
                    JSONObject j = (JSONObject) agentData.get(i);
                    agentProfitList.add(new KeyValue(j.optString("date").substring(5, 10),
                            Float.valueOf(StringUtil.formatAmountString(j.optString("agent_day_profit")))));
                }

                // The terminal rows feed two series the same way, from term_day_trade and
                // term_day_profit.
                for (int i = 0; i < termData.length(); i++) {
                    JSONObject j = (JSONObject) termData.get(i);
                    termTradeList.add(new KeyValue(j.optString("date").substring(5, 10),
                            Float.valueOf(StringUtil.formatAmountString(j.optString("term_day_trade")))));
                }

                for (int i = 0; i < termData.length(); i++) {
                    JSONObject j = (JSONObject) termData.get(i);
                    termProfitList.add(new KeyValue(j.optString("date").substring(5, 10),
                            Float.valueOf(StringUtil.formatAmountString(j.optString("term_day_profit")))));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Charts start on the trade series; the profit lists appear only after a radio switch.
            agentChart =
                    new LineChartRenderer.LineChartBuilder(TradeDataReportActivity.this)
                            .setTitle("单位(日)")
                            .setSubtitle("单位(万)")
                            .setLabels(new String[]{"每日交易金额"})

                            .addSeries(agentTradeList)

                            .build();

            termChart =
                    new LineChartRenderer.LineChartBuilder(TradeDataReportActivity.this)
                            .setTitle("单位(日)")
                            .setSubtitle("单位(万)")
                            .setLabels(new String[]{"每日交易金额"})

                            .addSeries(termTradeList)

                            .build();

            // The first charts go into the containers as they stand, while later radio switches
            // clear a container before adding.
            agentChartContainer.addView(agentChart.createView());
            termChartContainer.addView(termChart.createView());
        }
    };

}
