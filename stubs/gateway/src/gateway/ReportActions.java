// Part of the gateway stand-in (see Gateway.java): the actions the report screens send. Every figure is computed from
// the state: "trades" {listid, mch_id, pay_type, total_money, pay_time, trade_state "2" = paid}, "settlements"
// {listid, mch_id, settle_amount, bank_time, settle_type, state "1" done, "0"/"3" in progress, "2" failed, and the
// settled order's total_money, pay_type, pay_time},
// "profits" {listid of the trade, agent_id who earns it, profit_amount, account_flag "1" credited / "0" not},
// "reg_codes" (see AgentActions; status "2" activated, on "active_time" else "create_time"), "d0_buys"
// {mch_id, buy_time} and the merchants' "parent" / "agent_type" ("0" terminal merchant, else agent).
// The report forms cover the last 30 days up to today; rankings and profit lists rank the direct subordinates.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToLongFunction;

class ReportActions {
    static final int DAYS = 30;

    static void register(Gateway g) {
        g.on("trade_month_qry", r -> month(r, "trades", "pay_time", "total_money", "trade", true));
        g.on("settle_month_qry", r -> month(r, "settlements", "bank_time", "settle_amount", "settle", false));
        g.on("trade_day_qry", r -> day(r, "trades", "pay_time", "trade_state"));
        g.on("settle_day_qry", r -> day(r, "settlements", "bank_time", "state"));

        g.on("agent_profit_form_qry", r -> {
            String me = id(r.merchant());
            ObjectNode d = obj();
            for (String side : new String[]{"agent", "term"}) {
                boolean agents = side.equals("agent");
                long[] trade = new long[DAYS];
                long[] profit = new long[DAYS];
                for (JsonNode t : r.g.state.path("trades")) {
                    JsonNode m = merchantOrNull(r.g, t.path("mch_id").asText());
                    int day = dayIndex(t.path("pay_time").asText());
                    if (m != null && me.equals(m.path("parent").asText()) && isAgent(m) == agents && paid(t) && day >= 0) {
                        trade[day] += t.path("total_money").asLong();
                        profit[day] += profitOf(r.g, t, me);
                    }
                }
                ArrayNode info = d.putArray(side + "_info");
                for (int i = 0; i < DAYS; i++) {
                    info.addObject().put("date", dayString(i)).put(side + "_day_trade", trade[i])
                            .put(side + "_day_profit", profit[i]);
                }
                d.put(side + "_trade_amount", Arrays.stream(trade).sum());
                d.put(side + "_profit_amount", Arrays.stream(profit).sum());
            }
            return d;
        });

        g.on("agent_regcode_form_qry", r -> {
            String me = id(r.merchant());
            int[] perDay = new int[DAYS];
            int all = 0;
            for (JsonNode c : r.g.state.path("reg_codes")) {
                JsonNode owner = merchantOrNull(r.g, c.path("mch_id").asText());
                if (owner != null && (me.equals(id(owner)) || me.equals(owner.path("parent").asText())) && activated(c)) {
                    all++;
                    int day = dayIndex(c.path(c.has("active_time") ? "active_time" : "create_time").asText());
                    if (day >= 0) {
                        perDay[day]++;
                    }
                }
            }
            ObjectNode d = obj().put("acctived", all).put("last_acctived", Arrays.stream(perDay).sum());
            ArrayNode info = d.putArray("acctived_info");
            for (int i = 0; i < DAYS; i++) {
                info.addObject().put("date", dayString(i)).put("count", perDay[i]);
            }
            return d;
        });

        g.on("agent_D0_buy_form_qry", r -> {
            String me = id(r.merchant());
            int[] perDay = new int[DAYS];
            int all = 0;
            for (JsonNode b : r.g.state.path("d0_buys")) {
                JsonNode buyer = merchantOrNull(r.g, b.path("mch_id").asText());
                if (buyer != null && me.equals(buyer.path("parent").asText())) {
                    all++;
                    int day = dayIndex(b.path("buy_time").asText());
                    if (day >= 0) {
                        perDay[day]++;
                    }
                }
            }
            int week = 0;
            for (int i = DAYS - 7; i < DAYS; i++) {
                week += perDay[i];
            }
            ObjectNode d = obj().put("pay_count", all).put("sub_pay_count", week);
            ArrayNode info = d.putArray("pay_info");
            for (int i = 0; i < DAYS; i++) {
                info.addObject().put("date", dayString(i)).put("day_pay_count", perDay[i]);
            }
            return d;
        });

        g.on("agent_trade_sequence_qry", r -> ranking(r, "trade_info", "amount", false, m -> {
            long sum = 0;
            for (JsonNode t : r.g.state.path("trades")) {
                sum += id(m).equals(t.path("mch_id").asText()) && paid(t) ? t.path("total_money").asLong() : 0;
            }
            return sum;
        }));

        g.on("agent_profit_sequence_qry", r -> {
            String me = id(r.merchant());
            return ranking(r, "profit_info", "profit_amount", false, m -> {
                long sum = 0;
                for (JsonNode t : r.g.state.path("trades")) {
                    sum += id(m).equals(t.path("mch_id").asText()) && paid(t) ? profitOf(r.g, t, me) : 0;
                }
                return sum;
            });
        });

        g.on("agent_regcode_sequence_qry", r -> ranking(r, "reg_info", "count", true, m -> {
            long count = 0;
            for (JsonNode c : r.g.state.path("reg_codes")) {
                count += id(m).equals(c.path("mch_id").asText()) && activated(c) ? 1 : 0;
            }
            return count;
        }));

        g.on("agent_D0_buy_sequence_qry", r -> ranking(r, "results", "pay_count", true, m -> {
            long count = 0;
            for (JsonNode b : r.g.state.path("d0_buys")) {
                JsonNode buyer = merchantOrNull(r.g, b.path("mch_id").asText());
                count += buyer != null && (id(m).equals(id(buyer)) || id(m).equals(buyer.path("parent").asText())) ? 1 : 0;
            }
            return count;
        }));

        g.on("share_profit_query", r -> {
            List<ObjectNode> rows = profitByMerchant(r);
            long accounted = 0, notAccounted = 0;
            for (ObjectNode row : rows) {
                accounted += row.remove("accounted").asLong();
                notAccounted += row.remove("not_accounted").asLong();
            }
            ObjectNode d = obj().put("accounted_amount", accounted).put("not_accounted_amount", notAccounted);
            d.set("records", Gateway.page(new ArrayList<>(rows), r.num("page"), r.num("limit")));
            return d;
        });

        g.on("share_profit_search", r -> {
            ArrayNode out = Gateway.JSON.createArrayNode();
            for (ObjectNode row : profitByMerchant(r)) {
                row.remove("accounted");
                row.remove("not_accounted");
                out.add(row);
            }
            return obj().set("records", out);
        });

        g.on("share_profit_detail_query", r -> {
            String me = id(r.merchant());
            List<JsonNode> rows = new ArrayList<>();
            for (JsonNode t : r.g.state.path("trades")) {
                JsonNode p = profitRow(r.g, t, me);
                if (p != null && r.text("agent_id").equals(t.path("mch_id").asText()) && inRange(r, t)) {
                    rows.add(obj().put("trade_time", t.path("pay_time").asText())
                            .put("trade_amount", t.path("total_money").asText())
                            .put("profit_amount", p.path("profit_amount").asText())
                            .put("account_flag", p.path("account_flag").asText()));
                }
            }
            rows.sort(Comparator.comparing((JsonNode n) -> n.path("trade_time").asText()).reversed());
            return obj().set("records", Gateway.page(rows, r.num("page"), r.num("limit")));
        });
    }

    /** One row per day of the month: count and sum of the merchant's records (trades: paid ones only). */
    private static JsonNode month(Gateway.Req r, String key, String timeField, String moneyField, String prefix,
                                  boolean paidOnly) throws Gateway.Fail {
        String me = id(r.merchant());
        Map<String, long[]> days = new TreeMap<>(Comparator.reverseOrder());
        for (JsonNode t : r.g.state.path(key)) {
            String date = t.path(timeField).asText();
            if (me.equals(t.path("mch_id").asText()) && date.startsWith(r.text("month") + "-") && (!paidOnly || paid(t))) {
                long[] sum = days.computeIfAbsent(date.substring(0, 10), k -> new long[2]);
                sum[0]++;
                sum[1] += t.path(moneyField).asLong();
            }
        }
        ArrayNode records = Gateway.JSON.createArrayNode();
        for (Map.Entry<String, long[]> e : days.entrySet()) {
            records.addObject().put(prefix + "_date", e.getKey()).put(prefix + "_total_count", e.getValue()[0])
                    .put(prefix + "_total_money", e.getValue()[1]);
        }
        return obj().set("records", records);
    }

    /**
     * One page of the merchant's records of the day, newest first, whose state is in the comma list sent under
     * stateKey ("null" or empty: any state; a settlement "0" in progress also takes "3"). "limit" is the number of rows sent.
     */
    private static JsonNode day(Gateway.Req r, String key, String timeField, String stateKey) throws Gateway.Fail {
        String me = id(r.merchant());
        String state = r.text(stateKey);
        List<String> states = new ArrayList<>(Arrays.asList(state.split(",")));
        if (stateKey.equals("state") && states.contains("0")) {
            states.add("3");
        }
        boolean any = state.isEmpty() || "null".equals(state);
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode t : r.g.state.path(key)) {
            if (me.equals(t.path("mch_id").asText()) && t.path(timeField).asText().startsWith(r.text("date"))
                    && (any || states.contains(t.path(stateKey).asText()))) {
                rows.add(t);
            }
        }
        rows.sort(Comparator.comparing((JsonNode n) -> n.path(timeField).asText()).reversed());
        ArrayNode page = Gateway.page(rows, r.num("page"), r.num("limit"));
        ObjectNode d = obj().put("total", rows.size()).put("limit", page.size());
        d.set("records", page);
        return d;
    }

    /**
     * The direct subordinates (only the agents when agentsOnly), ranked by the metric, highest first, one page
     * under key; each row {lower_mch_id, owner_name, mch_attr "1" agent / "0" terminal, field}.
     */
    private static JsonNode ranking(Gateway.Req r, String key, String field, boolean agentsOnly,
                                    ToLongFunction<JsonNode> metric) throws Gateway.Fail {
        String me = id(r.merchant());
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode m : r.g.state.path("merchants")) {
            if (me.equals(m.path("parent").asText()) && (!agentsOnly || isAgent(m))) {
                rows.add(obj().put("lower_mch_id", id(m)).put("owner_name", m.path("owner_name").asText())
                        .put("mch_attr", isAgent(m) ? "1" : "0").put(field, metric.applyAsLong(m)));
            }
        }
        rows.sort(Comparator.comparingLong((JsonNode n) -> -n.path(field).asLong())
                .thenComparing(n -> n.path("lower_mch_id").asText()));
        return obj().set(key, Gateway.page(rows, r.num("page"), r.num("limit")));
    }

    /**
     * The profit the merchant earned from each direct subordinate's paid trades in [begin_date, end_date], those
     * whose name or mobile contains "condition" when sent; the credited and uncredited parts kept aside per row.
     */
    private static List<ObjectNode> profitByMerchant(Gateway.Req r) throws Gateway.Fail {
        String me = id(r.merchant());
        String condition = r.text("condition");
        Map<String, ObjectNode> rows = new LinkedHashMap<>();
        for (JsonNode m : r.g.state.path("merchants")) {
            if (me.equals(m.path("parent").asText()) && (m.path("mch_abbr").asText().contains(condition)
                    || m.path("mobile").asText().contains(condition))) {
                rows.put(id(m), obj().put("mch_id", id(m)).put("name", m.path("mch_abbr").asText()));
            }
        }
        Map<String, long[]> sums = new LinkedHashMap<>();
        for (JsonNode t : r.g.state.path("trades")) {
            JsonNode p = profitRow(r.g, t, me);
            if (p != null && rows.containsKey(t.path("mch_id").asText()) && inRange(r, t)) {
                long[] s = sums.computeIfAbsent(t.path("mch_id").asText(), k -> new long[4]);
                s[0] += t.path("total_money").asLong();
                s[1] += p.path("profit_amount").asLong();
                s["1".equals(p.path("account_flag").asText()) ? 2 : 3] += p.path("profit_amount").asLong();
            }
        }
        List<ObjectNode> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            long[] s = e.getValue();
            out.add(rows.get(e.getKey()).put("trade_amount", String.valueOf(s[0])).put("profit_amount", String.valueOf(s[1]))
                    .put("accounted", s[2]).put("not_accounted", s[3]));
        }
        out.sort(Comparator.comparingLong((ObjectNode n) -> -n.path("profit_amount").asLong()));
        return out;
    }

    private static boolean inRange(Gateway.Req r, JsonNode trade) {
        String date = trade.path("pay_time").asText().substring(0, 10);
        return date.compareTo(r.text("begin_date")) >= 0 && date.compareTo(r.text("end_date")) <= 0;
    }

    /** The profit record of a paid trade for the agent, or null. */
    private static JsonNode profitRow(Gateway g, JsonNode trade, String agentId) {
        if (!paid(trade)) {
            return null;
        }
        for (JsonNode p : g.state.path("profits")) {
            if (p.path("listid").asText().equals(trade.path("listid").asText()) && agentId.equals(p.path("agent_id").asText())) {
                return p;
            }
        }
        return null;
    }

    private static long profitOf(Gateway g, JsonNode trade, String agentId) {
        JsonNode p = profitRow(g, trade, agentId);
        return p == null ? 0 : p.path("profit_amount").asLong();
    }

    private static boolean paid(JsonNode trade) {
        return "2".equals(trade.path("trade_state").asText());
    }

    private static boolean activated(JsonNode code) {
        return "2".equals(code.path("status").asText());
    }

    private static boolean isAgent(JsonNode m) {
        return !"0".equals(m.path("agent_type").asText());
    }

    /** Index of the date in the report period (0 = 29 days ago, 29 = today), or -1 outside it. */
    private static int dayIndex(String time) {
        if (time.length() < 10) {
            return -1;
        }
        long back = LocalDate.now().toEpochDay() - LocalDate.parse(time.substring(0, 10)).toEpochDay();
        return back >= 0 && back < DAYS ? (int) (DAYS - 1 - back) : -1;
    }

    private static String dayString(int index) {
        return LocalDate.now().minusDays(DAYS - 1 - index).toString();
    }

    private static JsonNode merchantOrNull(Gateway g, String mchId) {
        try {
            return g.merchant(mchId);
        } catch (Gateway.Fail e) {
            return null;
        }
    }

    private static String id(JsonNode m) {
        return m.path("mch_id").asText();
    }

    private static ObjectNode obj() {
        return Gateway.JSON.createObjectNode();
    }
}
