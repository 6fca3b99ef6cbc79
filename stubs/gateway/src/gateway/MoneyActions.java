// Part of the gateway stand-in (see Gateway.java): the actions the money screens send (withdraw, safe-pay real-name
// service). Balances are the merchants' "balance_amount" (cash) and "sum_profit" (reward) fields, in fen; withdrawals
// are kept in "draws", safe-pay orders in "realname_orders", checks in "realname_verifies". Orders stay unpaid until a
// test calls markPaid.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoneyActions {
    static void register(Gateway g) {
        g.on("draw_req", r -> {
            ObjectNode m = r.merchant();
            if (m.path("pay_pass").asText().isEmpty()) {
                throw new Gateway.Fail("2100", "请先设置提现密码");
            }
            if (!m.path("pay_pass").asText().equalsIgnoreCase(r.text("pay_pass"))) {
                throw new Gateway.Fail("2101", "提现密码错误");
            }
            String field = r.num("type") == 0 ? "sum_profit" : "balance_amount";
            int money = r.num("draw_money");
            if (money <= 0) {
                throw new Gateway.Fail("2102", "提现金额错误");
            }
            if (money > m.path(field).asInt()) {
                throw new Gateway.Fail("2103", "提现金额大于可提现金额");
            }
            m.put(field, m.path(field).asInt() - money);
            int fee = (money * 3 + 999) / 1000; // 0.3%, rounded up
            ObjectNode d = r.g.state.withArray("draws").addObject();
            d.put("drawid", "D" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + String.format("%04d", r.g.state.withArray("draws").size()));
            d.put("mch_id", m.path("mch_id").asText());
            d.put("type", r.num("type"));
            d.put("draw_money", money);
            d.put("fee", fee);
            d.put("recv_money", money - fee);
            d.put("draw_state", 1);
            d.put("create_time", now());
            ObjectNode out = Gateway.JSON.createObjectNode();
            out.put("draw_id", d.path("drawid").asText());
            out.put("draw_money", money);
            out.put("fee", fee);
            out.put("recv_money", money - fee);
            return out;
        });
        g.on("draw_list_qry", r -> {
            String mchId = r.merchant().path("mch_id").asText();
            List<JsonNode> rows = new ArrayList<>();
            for (JsonNode d : r.g.state.withArray("draws")) {
                String day = d.path("create_time").asText().substring(0, 10);
                if (d.path("mch_id").asText().equals(mchId)
                        && (!r.data.has("type") || d.path("type").asInt() == r.num("type"))
                        && (r.text("start_date").isEmpty() || day.compareTo(r.text("start_date")) >= 0)
                        && (r.text("end_date").isEmpty() || day.compareTo(r.text("end_date")) <= 0)) {
                    rows.add(0, d);
                }
            }
            return pageReply(rows, r);
        });
        g.on("realname_service_query", r -> {
            String mchId = r.merchant().path("mch_id").asText();
            ObjectNode out = Gateway.JSON.createObjectNode();
            out.put("total", total(r.g, mchId));
            out.put("left", total(r.g, mchId) - used(r.g, mchId));
            out.set("price_scheme", r.g.state.withArray("realname_schemes"));
            return out;
        });
        g.on("realname_service_buy", r -> {
            ArrayNode schemes = r.g.state.withArray("realname_schemes");
            int scheme = r.num("scheme_type");
            if (scheme < 0 || scheme >= schemes.size()) {
                throw new Gateway.Fail("2201", "套餐不存在");
            }
            ObjectNode o = r.g.state.withArray("realname_orders").addObject();
            o.put("order_id", "R" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + String.format("%04d", r.g.state.withArray("realname_orders").size()));
            o.put("mch_id", r.merchant().path("mch_id").asText());
            o.put("pay_type", r.num("pay_type"));
            o.put("scheme_type", scheme);
            o.put("count", schemes.get(scheme).path("first").asInt());
            o.put("amount", schemes.get(scheme).path("second").asInt());
            o.put("remarks", (scheme == 0 ? "开通安全服务" : "购买安全服务") + o.path("count").asInt() + "次");
            o.put("qr_code", r.g.base() + "/pay/" + o.path("order_id").asText());
            o.put("paid", false);
            ObjectNode out = Gateway.JSON.createObjectNode();
            out.put("order_id", o.path("order_id").asText());
            out.put("qr_code", o.path("qr_code").asText());
            return out;
        });
        g.on("realname_service_pay_record", r -> {
            String mchId = r.merchant().path("mch_id").asText();
            List<JsonNode> rows = new ArrayList<>();
            for (JsonNode o : r.g.state.withArray("realname_orders")) {
                if (o.path("paid").asBoolean() && o.path("mch_id").asText().equals(mchId)
                        && o.path("pay_time").asText().startsWith(r.text("month"))) {
                    rows.add(0, o);
                }
            }
            return pageReply(rows, r);
        });
        g.on("realname_verify", r -> {
            ObjectNode m = r.merchant();
            String mchId = m.path("mch_id").asText();
            if (total(r.g, mchId) - used(r.g, mchId) <= 0) {
                throw new Gateway.Fail("2202", "剩余认证次数不足，请购买");
            }
            int result = 1;
            if (!validCertId(r.text("cert_id"))) {
                result = 2;
            } else {
                for (JsonNode p : r.g.state.withArray("identities")) {
                    if (p.path("cert_id").asText().equalsIgnoreCase(r.text("cert_id"))
                            && p.path("name").asText().equals(r.text("name"))) {
                        result = 0;
                    }
                }
            }
            ObjectNode v = r.g.state.withArray("realname_verifies").addObject();
            v.put("order_id", "V" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + String.format("%04d", r.g.state.withArray("realname_verifies").size()));
            v.put("mch_id", mchId);
            v.put("name", r.text("name"));
            v.put("cert_id", r.text("cert_id"));
            v.put("result", result);
            v.put("time", now());
            ObjectNode out = Gateway.JSON.createObjectNode();
            out.put("verify_result", result);
            return out;
        });
        g.on("realname_verify_record_query", r -> {
            String mchId = r.merchant().path("mch_id").asText();
            List<JsonNode> rows = new ArrayList<>();
            for (JsonNode v : r.g.state.withArray("realname_verifies")) {
                if (v.path("mch_id").asText().equals(mchId) && v.path("time").asText().startsWith(r.text("month"))) {
                    rows.add(0, v);
                }
            }
            return pageReply(rows, r);
        });
    }

    /** Marks a realname_service_buy order paid (what the payer's scan would do); opens the service. */
    public static void markPaid(Gateway g, String orderId) throws Gateway.Fail {
        for (JsonNode o : g.state.withArray("realname_orders")) {
            if (o.path("order_id").asText().equals(orderId)) {
                ((ObjectNode) o).put("paid", true);
                ((ObjectNode) o).put("pay_time", now());
                g.merchant(o.path("mch_id").asText()).put("rns_flag", 1);
                return;
            }
        }
        throw new Gateway.Fail("2203", "订单不存在");
    }

    /** Checks bought: the counts of the merchant's paid orders. */
    static int total(Gateway g, String mchId) {
        int n = 0;
        for (JsonNode o : g.state.withArray("realname_orders")) {
            if (o.path("paid").asBoolean() && o.path("mch_id").asText().equals(mchId)) {
                n += o.path("count").asInt();
            }
        }
        return n;
    }

    /** Checks used: results 0 (passed) and 1 (not passed) use one each. */
    static int used(Gateway g, String mchId) {
        int n = 0;
        for (JsonNode v : g.state.withArray("realname_verifies")) {
            if (v.path("mch_id").asText().equals(mchId) && v.path("result").asInt() <= 1) {
                n++;
            }
        }
        return n;
    }

    /** 18-character resident ID with its ISO 7064 MOD 11-2 check character. */
    static boolean validCertId(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /** {total, limit: rows on this page, records}; the page size is the request's limit (20 if missing). */
    static ObjectNode pageReply(List<JsonNode> rows, Gateway.Req r) {
        ArrayNode page = Gateway.page(rows, r.num("page"), r.num("limit") > 0 ? r.num("limit") : 20);
        ObjectNode out = Gateway.JSON.createObjectNode();
        out.put("total", rows.size());
        out.put("limit", page.size());
        out.set("records", page);
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
