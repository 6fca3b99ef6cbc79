// Part of the gateway stand-in (see Gateway.java): the actions the agent screens send.
// State: merchants with "parent" (the agent above them) and "agent_type" ("1" sub-agent, "0" terminal merchant);
// a sub-agent keeps "agent_fee_records" (floor) and "trade_fee_records" (transfer), a terminal merchant "fee_records"
// (else its agent's default terminal rates). Rates are lists of {fee_type "0".."7", fee_rate hundredths of a percent}.
// "code_stock": unissued registration codes per agent; "term_fee_defaults": an agent's default terminal rates
// (else its floor rates); "reg_codes": issued codes {code_id, mch_id, status "0"/"1"/"2", create_time, qrcode, fee_info}.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class AgentActions {
    static void register(Gateway g) {
        g.on("default_term_fee_query", r -> obj().set("fee_info", termDefaults(r.g, r.merchant())));

        g.on("unassigned_code_set", r -> {
            ObjectNode me = r.merchant();
            r.g.state.with("term_fee_defaults").set(id(me), checkedRates(r, "fee_records", me));
            return null;
        });

        g.on("agent_upgrade", r -> {
            ObjectNode me = r.merchant();
            ObjectNode target = r.g.merchantByMobile(r.text("agent_mobile"));
            if (!id(me).equals(target.path("parent").asText())) {
                throw new Gateway.Fail("3001", "该商户不是您的下级商户");
            }
            if ("1".equals(target.path("agent_type").asText())) {
                throw new Gateway.Fail("3002", "该商户已是代理商");
            }
            ArrayNode rates = checkedRates(r, "fee_records", me);
            moveCodes(r, me, target, r.text("qr_number"));
            target.put("agent_type", "1");
            target.put("agent_name", r.text("agent_name"));
            target.put("upgrade_time", now());
            target.set("trade_fee_records", "1".equals(r.text("modify_flag")) ? rates : terminalRates(r.g, target));
            target.set("agent_fee_records", rates);
            return null;
        });

        g.on("agent_assign", r -> {
            ObjectNode me = r.merchant();
            moveCodes(r, me, subordinate(r, me, r.g.merchantByMobile(r.text("agent_mobile")), "1"), r.text("number"));
            return null;
        });

        g.on("next_agent_query", r -> queryPage(r, "1"));
        g.on("terminal_query", r -> queryPage(r, "0"));
        g.on("agent_search", r -> obj().set("records", search(r, "1")));
        g.on("terminal_search", r -> obj().set("records", search(r, "0")));

        g.on("agent_detail_query", r -> {
            ObjectNode me = r.merchant();
            ObjectNode a = subordinate(r, me, r.g.merchant(r.text("agent_id")), "1");
            ObjectNode out = detail(a);
            out.put("qr_number", stock(r.g, a));
            out.put("upgrade_time", a.path("upgrade_time").asText());
            out.set("agent_fee_records", a.get("agent_fee_records"));
            out.set("trade_fee_records", a.get("trade_fee_records"));
            return out;
        });

        g.on("terminal_detail_query", r -> {
            ObjectNode me = r.merchant();
            ObjectNode t = subordinate(r, me, r.g.merchant(r.text("terminal_id")), "0");
            return detail(t).set("fee_records", terminalRates(r.g, t));
        });

        g.on("modify_fee_rate", r -> {
            ObjectNode me = r.merchant();
            ObjectNode target = r.g.merchant(r.text("lower_mch_id"));
            if (!id(me).equals(target.path("parent").asText())) {
                throw new Gateway.Fail("3001", "该商户不是您的下级商户");
            }
            ArrayNode trade = checkedRates(r, "trade_fee", me);
            if ("1".equals(target.path("agent_type").asText())) {
                target.set("agent_fee_records", checkedRates(r, "cost_fee", me));
                target.set("trade_fee_records", trade);
            } else {
                target.set("fee_records", trade);
            }
            return null;
        });

        g.on("terminal_reg_code_set", r -> {
            ObjectNode me = r.merchant();
            ArrayNode rates = checkedRates(r, "fee_records", me);
            if (stock(r.g, me) < 1) {
                throw new Gateway.Fail("3004", "二维码库存不足");
            }
            r.g.state.with("code_stock").put(id(me), stock(r.g, me) - 1);
            // Ids start at 800001 and each new code takes one above the highest present;
            // reclaiming the highest code removes it, so its id is issued again.
            int next = 800001;
            for (JsonNode c : r.g.state.withArray("reg_codes")) {
                next = Math.max(next, c.path("code_id").asInt() + 1);
            }
            ObjectNode code = r.g.state.withArray("reg_codes").addObject();
            code.put("code_id", String.valueOf(next));
            code.put("mch_id", id(me));
            code.put("status", "0");
            code.put("create_time", now());
            code.put("qrcode", r.g.base() + "/register?code_id=" + next);
            code.set("fee_info", rates);
            return obj().put("reg_url", code.get("qrcode").asText()).put("term_id", String.valueOf(next))
                    .set("fee_records", rates);
        });

        g.on("terminal_reg_code_set_list", r -> {
            String me = id(r.merchant());
            String status = r.text("status");
            List<JsonNode> rows = new ArrayList<>();
            for (JsonNode c : r.g.state.withArray("reg_codes")) {
                if (me.equals(c.path("mch_id").asText()) && (status.isEmpty() || status.equals(c.path("status").asText()))) {
                    // Inserting at the front lists the newest codes first before paging.
                    rows.add(0, c);
                }
            }
            return obj().set("records", Gateway.page(rows, r.num("page"), r.num("limit")));
        });

        g.on("terminal_reg_code_reclaim", r -> {
            ObjectNode me = r.merchant();
            ArrayNode codes = r.g.state.withArray("reg_codes");
            for (int i = 0; i < codes.size(); i++) {
                JsonNode c = codes.get(i);
                if (c.path("code_id").asText().equals(r.text("code_id")) && id(me).equals(c.path("mch_id").asText())) {
                    if (!"0".equals(c.path("status").asText())) {
                        throw new Gateway.Fail("3005", "只能回收未注册的注册码");
                    }
                    codes.remove(i);
                    r.g.state.with("code_stock").put(id(me), stock(r.g, me) + 1);
                    return null;
                }
            }
            throw new Gateway.Fail("3006", "注册码不存在");
        });
    }

    private static ObjectNode obj() {
        return Gateway.JSON.createObjectNode();
    }

    private static String id(JsonNode m) {
        return m.path("mch_id").asText();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String name(JsonNode m) {
        return m.hasNonNull("agent_name") ? m.get("agent_name").asText() : m.path("owner_name").asText();
    }

    private static int stock(Gateway g, JsonNode m) {
        return g.state.path("code_stock").path(id(m)).asInt();
    }

    private static JsonNode termDefaults(Gateway g, JsonNode agent) {
        JsonNode d = g.state.path("term_fee_defaults").get(id(agent));
        return d != null ? d : agent.get("agent_fee_records");
    }

    private static JsonNode terminalRates(Gateway g, JsonNode t) throws Gateway.Fail {
        return t.has("fee_records") ? t.get("fee_records") : termDefaults(g, g.merchant(t.path("parent").asText()));
    }

    /** The merchant, when it is my direct sub-agent (type "1") or terminal merchant (type "0"). */
    private static ObjectNode subordinate(Gateway.Req r, JsonNode me, ObjectNode m, String type) throws Gateway.Fail {
        if (!id(me).equals(m.path("parent").asText()) || !type.equals(m.path("agent_type").asText())) {
            throw new Gateway.Fail("3001", "1".equals(type) ? "该商户不是您的下级代理" : "该商户不是您的终端商户");
        }
        return m;
    }

    private static List<JsonNode> subordinates(Gateway.Req r, String type) throws Gateway.Fail {
        String me = id(r.merchant());
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode m : r.g.state.withArray("merchants")) {
            if (me.equals(m.path("parent").asText()) && type.equals(m.path("agent_type").asText())) {
                rows.add(obj().put("mch_id", id(m)).put("mobile", m.path("mobile").asText()).put("name", name(m)));
            }
        }
        return rows;
    }

    private static JsonNode queryPage(Gateway.Req r, String type) throws Gateway.Fail {
        List<JsonNode> rows = subordinates(r, type);
        return obj().put("total", rows.size()).set("records", Gateway.page(rows, r.num("page"), r.num("limit")));
    }

    private static ArrayNode search(Gateway.Req r, String type) throws Gateway.Fail {
        String cond = r.text("condition").trim();
        ArrayNode out = Gateway.JSON.createArrayNode();
        for (JsonNode m : subordinates(r, type)) {
            if (m.path("name").asText().contains(cond) || m.path("mobile").asText().contains(cond)) {
                out.add(m);
            }
        }
        return out;
    }

    private static ObjectNode detail(JsonNode m) {
        return obj().put("mobile", m.path("mobile").asText()).put("name", name(m))
                .put("reg_time", m.path("reg_time").asText());
    }

    /** Moves n unissued codes from one agent's stock to another's. */
    private static void moveCodes(Gateway.Req r, JsonNode from, JsonNode to, String number) throws Gateway.Fail {
        int n;
        try {
            n = Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            throw new Gateway.Fail("3003", "二维码数量错误");
        }
        // A count of 0 passes and moves nothing; a negative or non-numeric count is refused.
        if (n < 0 || n > stock(r.g, from)) {
            throw new Gateway.Fail("3004", "二维码库存不足");
        }
        ObjectNode stock = r.g.state.with("code_stock");
        stock.put(id(from), stock(r.g, from) - n);
        stock.put(id(to), stock(r.g, to) + n);
    }

    /** The eight rates under key, each between my floor rate of its type and 2 %. */
    private static ArrayNode checkedRates(Gateway.Req r, String key, JsonNode me) throws Gateway.Fail {
        JsonNode rates = r.data.path(key);
        if (!rates.isArray() || rates.size() != 8) {
            throw new Gateway.Fail("3007", "费率设置错误");
        }
        for (JsonNode rate : rates) {
            int value = rate.path("fee_rate").asInt(-1);
            // A fee type missing from my agent_fee_records gets floor 0, and a missing fee_rate
            // reads as -1 and is refused. The cap 200 is 2 % in hundredths of a percent. The types
            // are not checked for duplicates or range, so eight entries of one type also pass.
            int floor = 0;
            for (JsonNode f : me.path("agent_fee_records")) {
                if (f.path("fee_type").asText().equals(rate.path("fee_type").asText())) {
                    floor = f.path("fee_rate").asInt();
                }
            }
            if (value < floor || value > 200) {
                throw new Gateway.Fail("3008", "费率超出允许区间");
            }
        }
        return (ArrayNode) rates;
    }
}
