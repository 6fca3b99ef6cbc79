// Part of the gateway stand-in (see Gateway.java): log in, SMS codes and the two loaders' queries.
package gateway;

import com.fasterxml.jackson.databind.node.ObjectNode;

class LoginActions {
    static void register(Gateway g) {
        g.on("fetch_sms_verifycode", r -> {
            String mobile = r.text("mobile");
            if (mobile.isEmpty() && r.session.hasNonNull("session_id")) {
                mobile = r.merchant().path("mobile").asText();
            }
            g.merchantByMobile(mobile);
            g.sendSms(mobile);
            ObjectNode data = Gateway.JSON.createObjectNode();
            data.put("serialno", Long.toString(System.nanoTime()));
            return data;
        });
        g.on("login_by_pass", r -> {
            ObjectNode m = g.merchantByMobile(r.text("uin"));
            boolean byGesture = r.num("figure_login") == 1
                    && m.withArray("devices").toString().contains('"' + r.text("device_id") + '"');
            if (!byGesture && (r.text("login_pass").isEmpty()
                    || !r.text("login_pass").equalsIgnoreCase(m.path("login_pass").asText()))) {
                throw new Gateway.Fail("1005", "用户名或密码错误");
            }
            return login(g, r, m);
        });
        g.on("login_by_verifycode", r -> {
            ObjectNode m = g.merchantByMobile(r.text("mobile"));
            g.checkSms(r.text("mobile"), r.text("verifycode"));
            return login(g, r, m);
        });
        g.on("mchinfo_query", r -> {
            ObjectNode m = r.merchant().deepCopy();
            m.remove(java.util.Arrays.asList("login_pass", "pay_pass", "card", "devices", "gesture"));
            return m;
        });
        g.on("settle_card_query", r -> r.merchant().path("card").isObject()
                ? r.merchant().get("card").deepCopy() : Gateway.JSON.createObjectNode());
    }

    private static ObjectNode login(Gateway g, Gateway.Req r, ObjectNode m) {
        if (!r.text("device_id").isEmpty() && !m.withArray("devices").toString().contains('"' + r.text("device_id") + '"')) {
            m.withArray("devices").add(r.text("device_id"));
        }
        ObjectNode data = Gateway.JSON.createObjectNode();
        data.put("mch_id", m.path("mch_id").asText());
        data.put("mobile", m.path("mobile").asText());
        data.put("agent_type", m.path("agent_type").asText());
        data.put("session_id", g.issueSession(m.path("mch_id").asText()));
        return data;
    }
}
