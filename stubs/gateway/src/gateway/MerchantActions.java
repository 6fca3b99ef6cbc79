// Part of the gateway stand-in (see Gateway.java): the actions the merchant screens send.
// State: on each merchant "mch_abbr", "mch_mcc", "mch_addr" ("省_市_区_详细地址"), "status" ("5" not activated),
// "mch_type" (0 personal, 2 company), "card" {cardid, truename, bank_name, bank_segment}, "pay_pass" (md5),
// "d0_flag" ("0" T1, "1" D0 to card, "2" D0 under review, "3" D0 to balance), "mch_level" (1 VIP),
// "agent_fee_records"/"trade_fee_records" (agents) or "fee_records" (terminal merchants).
// Top level: "card_bins" (card number prefix -> bank), "level_fees" (member level -> rates), "freezes" (frozen orders,
// freeze_state "1" frozen / "4" released), "recommend_profits" (profit a merchant earned from a recommended one),
// "code_stock" and "reg_codes" (the agents' registration codes, see AgentActions).
// The ID card picture of the D0 application arrives at "/upload" (AccountActions answers that path) as
// "<mch_id>_1.png"; D0_open_confirm looks it up among the received uploads.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class MerchantActions {
    static void register(Gateway g) {
        // serialno + verifytoken issued by settle_card_modify_req, per merchant, used once
        Map<String, String> cardTokens = new HashMap<>();

        g.on("mchinfo_modify", r -> {
            ObjectNode m = r.merchant();
            for (String key : new String[]{"mch_abbr", "mch_mcc"}) {
                if (r.data.has(key)) {
                    if (r.text(key).trim().isEmpty()) {
                        throw new Gateway.Fail("4001", "mch_abbr".equals(key) ? "商户简称不能为空" : "主营类目不能为空");
                    }
                    m.put(key, r.text(key));
                }
            }
            return null;
        });

        g.on("addr_modify", r -> {
            r.merchant().put("mch_addr", address(r));
            return null;
        });

        g.on("user_activate", r -> {
            ObjectNode m = notActivated(r);
            required(r, "owner_name", "owner_cert_id", "bank_card_id", "mobile", "province", "city", "county", "detail_addr");
            m.set("card", card(g, r.text("bank_card_id"), r.text("owner_name")));
            m.put("owner_mobile", r.text("mobile"));
            return activate(r, m, 0);
        });

        g.on("public_user_activate", r -> {
            ObjectNode m = notActivated(r);
            required(r, "owner_name", "owner_cert_id", "bank_account_name", "bank_account_no", "license_id", "province",
                    "city", "county", "detail_addr");
            m.set("card", card(g, r.text("bank_account_no"), r.text("bank_account_name")));
            m.put("license_id", r.text("license_id"));
            return activate(r, m, 2);
        });

        g.on("settle_feeinfo", r -> {
            ObjectNode m = r.merchant();
            ObjectNode d = Gateway.JSON.createObjectNode();
            if ("1".equals(m.path("agent_type").asText())) {
                d.set("trade_fee_records", m.path("trade_fee_records"));
                d.set("agent_fee_records", m.path("agent_fee_records"));
            } else {
                d.set("trade_fee_records", terminalRates(g, m));
                d.putArray("agent_fee_records");
            }
            return d;
        });

        g.on("query_mch_fee", r -> {
            r.merchant();
            JsonNode fees = g.state.path("level_fees").get(r.text("mch_level"));
            if (fees == null) {
                throw new Gateway.Fail("4003", "会员等级不存在");
            }
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.set("fee_info", fees);
            return d;
        });

        g.on("settle_card_modify_req", r -> {
            ObjectNode m = r.merchant();
            if (m.path("pay_pass").asText().isEmpty()) {
                throw new Gateway.Fail("4004", "请先设置支付密码");
            }
            if (!m.path("pay_pass").asText().equalsIgnoreCase(r.text("pay_pass"))) {
                throw new Gateway.Fail("4005", "支付密码错误");
            }
            String serialno = Long.toString(System.nanoTime());
            String token = UUID.randomUUID().toString().replace("-", "");
            cardTokens.put(m.path("mch_id").asText(), serialno + "/" + token);
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("serialno", serialno);
            d.put("verifytoken", token);
            return d;
        });

        g.on("settle_card_modify", r -> {
            ObjectNode m = r.merchant();
            String issued = cardTokens.get(m.path("mch_id").asText());
            if (issued == null || !issued.equals(r.text("serialno") + "/" + r.text("verifytoken"))) {
                throw new Gateway.Fail("4006", "验证已失效，请重新验证支付密码");
            }
            ObjectNode card = card(g, r.text("cardid"), m.path("card").path("truename").asText());
            card.put("mobile", r.text("mobile").trim());
            m.set("card", card);
            cardTokens.remove(m.path("mch_id").asText());
            return null;
        });

        g.on("settle_type_modify", r -> {
            ObjectNode m = r.merchant();
            String to = r.text("to_type");
            if (!Arrays.asList("0", "1", "3").contains(to)) {
                throw new Gateway.Fail("4007", "结算方式错误");
            }
            m.put("d0_flag", to);
            return null;
        });

        g.on("D0_open_confirm", r -> {
            ObjectNode m = r.merchant();
            String name = m.path("mch_id").asText() + "_1.png";
            for (Gateway.Upload u : g.uploads) {
                if (name.equals(u.fields.get("file_name")) && u.bytes != null
                        && md5(u.bytes).equalsIgnoreCase(r.text("file_md5"))) {
                    // applied: D0 waits for review, shown as T1 until then
                    m.put("d0_flag", "2");
                    return null;
                }
            }
            throw new Gateway.Fail("4008", "请先上传身份证照片");
        });

        g.on("freeze_list_query", r -> {
            String mchId = r.merchant().path("mch_id").asText();
            List<String> states = Arrays.asList(r.text("freeze_state").split(","));
            List<JsonNode> rows = new ArrayList<>();
            for (JsonNode f : g.state.path("freezes")) {
                if (mchId.equals(f.path("mch_id").asText()) && states.contains(f.path("freeze_state").asText())) {
                    rows.add(f);
                }
            }
            rows.sort((a, b) -> b.path("update_time").asText().compareTo(a.path("update_time").asText()));
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.set("records", Gateway.page(rows, r.num("page"), r.num("limit")));
            return d;
        });

        g.on("recommend_mch_qry", r -> {
            ObjectNode me = r.merchant();
            ArrayNode records = Gateway.JSON.createArrayNode();
            for (JsonNode m1 : recommended(g, me)) {
                records.add(recommendRow(g, me, m1, 1));
                for (JsonNode m2 : recommended(g, m1)) {
                    records.add(recommendRow(g, me, m2, 2));
                }
            }
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.set("records", records);
            return d;
        });

        g.on("stock_query", r -> {
            ObjectNode me = r.merchant();
            int[] issued = issued(g, me);
            int assigned = 0;
            for (JsonNode sub : subAgents(g, me)) {
                assigned += received(g, sub);
            }
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("total", received(g, me));
            d.put("stock_left", g.state.path("code_stock").path(me.path("mch_id").asText()).asInt());
            d.put("not_used", issued[0]);
            d.put("not_active_num", issued[1]);
            d.put("active_num", issued[2]);
            d.put("agent_assign", assigned);
            return d;
        });
    }

    private static void required(Gateway.Req r, String... keys) throws Gateway.Fail {
        for (String key : keys) {
            if (r.text(key).trim().isEmpty()) {
                throw new Gateway.Fail("4009", "请填写完整信息");
            }
        }
    }

    private static String address(Gateway.Req r) throws Gateway.Fail {
        required(r, "province", "city", "county", "detail_addr");
        return r.text("province") + "_" + r.text("city") + "_" + r.text("county") + "_" + r.text("detail_addr");
    }

    private static ObjectNode notActivated(Gateway.Req r) throws Gateway.Fail {
        ObjectNode m = r.merchant();
        if (!"5".equals(m.path("status").asText())) {
            throw new Gateway.Fail("4010", "账户已激活");
        }
        return m;
    }

    private static JsonNode activate(Gateway.Req r, ObjectNode m, int mchType) throws Gateway.Fail {
        m.put("mch_addr", address(r));
        m.put("owner_name", r.text("owner_name"));
        m.put("owner_cert_id", r.text("owner_cert_id"));
        m.put("mch_type", mchType);
        m.put("status", "1");
        return null;
    }

    /** A settle card for the number; the bank comes from the number's prefix. */
    private static ObjectNode card(Gateway g, String cardid, String truename) throws Gateway.Fail {
        cardid = cardid.trim();
        if (!cardid.matches("\\d{12,19}")) {
            throw new Gateway.Fail("4011", "银行卡号格式错误");
        }
        for (JsonNode bin : g.state.path("card_bins")) {
            if (cardid.startsWith(bin.path("prefix").asText())) {
                ObjectNode card = Gateway.JSON.createObjectNode();
                card.put("bank_name", bin.path("bank_name").asText());
                card.put("bank_segment", bin.path("bank_segment").asText());
                card.put("cardid", cardid);
                card.put("truename", truename);
                return card;
            }
        }
        throw new Gateway.Fail("4012", "暂不支持该银行的银行卡");
    }

    /** A terminal merchant's own rates, else its agent's default terminal rates, else the agent's floor rates. */
    private static JsonNode terminalRates(Gateway g, JsonNode m) throws Gateway.Fail {
        if (m.has("fee_records")) {
            return m.get("fee_records");
        }
        String parent = m.path("parent").asText();
        JsonNode d = g.state.path("term_fee_defaults").get(parent);
        return d != null ? d : parent.isEmpty() ? Gateway.JSON.createArrayNode() : g.merchant(parent).path("agent_fee_records");
    }

    private static List<JsonNode> recommended(Gateway g, JsonNode by) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode m : g.state.withArray("merchants")) {
            if (by.path("mobile").asText().equals(m.path("referrer_mobile").asText())) {
                out.add(m);
            }
        }
        return out;
    }

    private static ObjectNode recommendRow(Gateway g, JsonNode me, JsonNode m, int level) {
        long profit = 0;
        for (JsonNode p : g.state.path("recommend_profits")) {
            if (me.path("mch_id").asText().equals(p.path("mch_id").asText())
                    && m.path("mch_id").asText().equals(p.path("from_mch_id").asText())) {
                profit += p.path("amount").asLong();
            }
        }
        ObjectNode row = Gateway.JSON.createObjectNode();
        row.put("level", level);
        row.put("mch_id", m.path("mch_id").asText());
        row.put("mch_level", m.path("mch_level").asInt());
        row.put("mch_name", m.path("mch_abbr").asText());
        row.put("profit_amount", profit);
        return row;
    }

    private static List<JsonNode> subAgents(Gateway g, JsonNode me) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode m : g.state.withArray("merchants")) {
            if (me.path("mch_id").asText().equals(m.path("parent").asText()) && "1".equals(m.path("agent_type").asText())) {
                out.add(m);
            }
        }
        return out;
    }

    /** My issued registration codes by status "0" not registered, "1" not activated, "2" activated. */
    private static int[] issued(Gateway g, JsonNode me) {
        int[] counts = new int[3];
        for (JsonNode c : g.state.path("reg_codes")) {
            int status = c.path("status").asInt();
            if (me.path("mch_id").asText().equals(c.path("mch_id").asText()) && status >= 0 && status < 3) {
                counts[status]++;
            }
        }
        return counts;
    }

    /** Every code an agent received: still in stock, issued by it, or handed on to its sub-agents. */
    private static int received(Gateway g, JsonNode agent) {
        int[] issued = issued(g, agent);
        int total = g.state.path("code_stock").path(agent.path("mch_id").asText()).asInt() + issued[0] + issued[1] + issued[2];
        for (JsonNode sub : subAgents(g, agent)) {
            total += received(g, sub);
        }
        return total;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
