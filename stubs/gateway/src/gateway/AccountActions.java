// Part of the gateway stand-in (see Gateway.java): the actions the account screens send (passwords, certification
// pictures, VIP upgrade, receiving and share codes) and the two picture uploads. A password change runs as steps kept
// per merchant and password type: an SMS check (find_pass_req), an identity check (find_pass_confirm), then
// prepare_set_pass issues the serialno/verifytoken that set_pass must bring back. Pictures are kept in the merchant's
// "pics", VIP orders in "vip_orders"; orders stay unpaid until a test calls markVipPaid.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AccountActions {
    static void register(Gateway g) {
        // "<mch_id>/<pass_type>" -> {level: session|sms|identity, serialno, verifytoken}
        Map<String, ObjectNode> steps = new HashMap<>();

        g.on("find_pass_req", r -> {
            ObjectNode m = g.merchantByMobile(r.text("mobile"));
            g.checkSms(r.text("mobile"), r.text("verifycode"));
            ObjectNode step = step(steps, m.path("mch_id").asText(), r.num("pass_type"), "sms");
            ObjectNode data = Gateway.JSON.createObjectNode();
            data.put("mch_id", m.path("mch_id").asText());
            data.put("verifytoken", step.path("verifytoken").asText());
            return data;
        });
        g.on("find_pass_confirm", r -> {
            ObjectNode m = g.merchant(r.text("mch_id"));
            ObjectNode step = steps.get(r.text("mch_id") + "/" + r.num("pass_type"));
            if (step == null || !step.path("verifytoken").asText().equals(r.text("verifytoken"))) {
                throw new Gateway.Fail("2101", "请先验证手机号码");
            }
            if (!r.text("name").equals(m.path("owner_name").asText())
                    || !r.text("creid").equalsIgnoreCase(m.path("owner_cert_id").asText())
                    || !r.text("cardid").equals(m.path("card").path("cardid").asText())) {
                throw new Gateway.Fail("2102", "身份信息不符");
            }
            step = step(steps, r.text("mch_id"), r.num("pass_type"), "identity");
            return tokens(step);
        });
        g.on("prepare_set_pass", r -> {
            String key = r.text("mch_id") + "/" + r.num("pass_type");
            if (!steps.containsKey(key)) {
                // a first-time setting: only the merchant's own session may ask
                if (!r.merchant().path("mch_id").asText().equals(r.text("mch_id"))) {
                    throw new Gateway.Fail("2103", "无权操作");
                }
                step(steps, r.text("mch_id"), r.num("pass_type"), "session");
            }
            ObjectNode step = steps.get(key);
            // Each call replaces serialno and verifytoken but keeps the level, so tokens handed
            // out by an earlier find_pass_confirm or prepare_set_pass stop matching in set_pass.
            step.put("serialno", UUID.randomUUID().toString());
            step.put("verifytoken", UUID.randomUUID().toString());
            return tokens(step);
        });
        g.on("set_pass", r -> {
            ObjectNode m = g.merchant(r.text("mch_id"));
            String field = r.num("pass_type") == 2 ? "pay_pass" : "login_pass";
            ObjectNode step = steps.get(r.text("mch_id") + "/" + r.num("pass_type"));
            if (step == null || !step.path("serialno").asText().equals(r.text("serialno"))
                    || !step.path("verifytoken").asText().equals(r.text("verifytoken"))) {
                throw new Gateway.Fail("2104", "校验信息已失效，请重新操作");
            }
            String level = step.path("level").asText();
            switch (r.num("set_type")) {
                case 1:
                    if (!m.path(field).asText().isEmpty()) {
                        throw new Gateway.Fail("2105", "密码已设置");
                    }
                    break;
                case 2:
                    if (level.equals("session")) {
                        throw new Gateway.Fail("2101", "请先验证手机号码");
                    }
                    if (!r.text("old_pass").equalsIgnoreCase(m.path(field).asText())) {
                        throw new Gateway.Fail("2106", "原密码错误");
                    }
                    break;
                case 3:
                    if (!level.equals("identity")) {
                        throw new Gateway.Fail("2107", "请先验证身份信息");
                    }
                    break;
                default:
                    throw new Gateway.Fail("2108", "设置类型有误");
            }
            if (r.text("pass").isEmpty() || !r.text("pass").equals(r.text("pass_confirm"))) {
                throw new Gateway.Fail("2109", "两次输入的密码不一致");
            }
            m.put(field, r.text("pass"));
            m.put(r.num("pass_type") == 2 ? "has_pay_pass" : "has_login_pass", 1);
            steps.remove(r.text("mch_id") + "/" + r.num("pass_type"));
            return null;
        });

        g.on("profile_pic_query", r -> {
            ObjectNode m = r.merchant();
            ObjectNode data = Gateway.JSON.createObjectNode();
            data.put("pic_rejuect", m.path("pic_reject").asText());
            data.set("pic_records", m.withArray("pics").deepCopy());
            return data;
        });
        g.onUpload("/upload/cert", u -> {
            Map<String, String> reply = new LinkedHashMap<>();
            try {
                ObjectNode m = g.merchant(u.fields.get("mch_id"));
                String type = u.fields.getOrDefault("pic_type", "");
                if (u.bytes == null || u.bytes.length == 0 || !type.matches("[3-9]")) {
                    throw new Gateway.Fail("2201", "上传内容有误");
                }
                for (int i = m.withArray("pics").size() - 1; i >= 0; i--) {
                    if (m.withArray("pics").get(i).path("pic_type").asText().equals(type)) {
                        m.withArray("pics").remove(i);
                    }
                }
                ObjectNode pic = m.withArray("pics").addObject();
                pic.put("pic_type", type);
                // The picture bytes are not written anywhere by this stub; the address is served
                // only if state "files" maps "/pics/<mch_id>/<file_name>", otherwise file()
                // answers 404.
                pic.put("pic_url", g.base() + "/pics/" + m.path("mch_id").asText() + "/" + u.fields.get("file_name"));
                // new pictures go (back) to review
                m.put("cert_audit", 1);
                reply.put("err_code", "0");
                reply.put("err_msg", "上传成功");
            } catch (Gateway.Fail f) {
                reply.put("err_code", f.code);
                reply.put("err_msg", f.getMessage());
            }
            return reply;
        });
        g.onUpload("/upload", u -> {
            Map<String, String> reply = new LinkedHashMap<>();
            try {
                String mchId = u.fields.get("mch_id");
                // the D0 ID-card pictures name the merchant only in the file name: <mch_id>_1.png
                ObjectNode m = g.merchant(mchId != null ? mchId : u.fields.getOrDefault("file_name", "").split("_")[0]);
                if (u.bytes == null || u.bytes.length == 0) {
                    throw new Gateway.Fail("2201", "上传内容有误");
                }
                // Without mch_id the picture is only checked for a known merchant and non-empty
                // bytes, and nothing is stored on the merchant.
                if (mchId != null) {
                    m.put("aptitude_pic", g.base() + "/pics/" + m.path("mch_id").asText() + "/" + u.fields.get("file_name"));
                    // the risk review now has its photo: the account waits for review
                    m.put("status", "2");
                }
                reply.put("err_code", "0");
                reply.put("err_msg", "上传成功");
            } catch (Gateway.Fail f) {
                reply.put("err_code", f.code);
                reply.put("err_msg", f.getMessage());
            }
            return reply;
        });

        g.on("vip_upgrade", r -> {
            ObjectNode m = r.merchant();
            ObjectNode o = g.state.withArray("vip_orders").addObject();
            // The number counts the orders after adding this one, so the first order is VIP000001
            // and the fifth VIP000005.
            o.put("order_id", "VIP" + String.format("%06d", g.state.withArray("vip_orders").size()));
            o.put("mch_id", m.path("mch_id").asText());
            o.put("pay_type", r.num("pay_type"));
            // The amount is the seed's vip_price whatever pay_type says; paid turns true only
            // through markVipPaid, since nothing in this stub answers the /pay address.
            o.put("amount", g.state.path("vip_price").asInt());
            o.put("qr_code", g.base() + "/pay/" + o.path("order_id").asText());
            o.put("paid", false);
            ObjectNode data = Gateway.JSON.createObjectNode();
            data.put("order_id", o.path("order_id").asText());
            data.put("qr_code", o.path("qr_code").asText());
            return data;
        });
        g.on("vip_upgrade_query", r -> {
            ObjectNode m = r.merchant();
            for (JsonNode o : g.state.withArray("vip_orders")) {
                if (o.path("paid").asBoolean() && o.path("mch_id").asText().equals(m.path("mch_id").asText())) {
                    return null;
                }
            }
            throw new Gateway.Fail("2301", "尚未支付");
        });

        g.on("generate_recvcode", r -> {
            ObjectNode m = r.merchant();
            ObjectNode data = Gateway.JSON.createObjectNode();
            data.put("recvcode", g.base() + "/pay/qr?mch_id=" + m.path("mch_id").asText());
            data.put("service_tip", g.state.path("service_tip").asText());
            return data;
        });
        g.on("generate_sharecode", r -> {
            ObjectNode data = Gateway.JSON.createObjectNode();
            data.put("sharecode", g.base() + "/registe/share.html?referrer=" + r.merchant().path("mch_id").asText());
            return data;
        });
    }

    /** Marks a vip_upgrade order paid (what the payer's scan would do); the merchant becomes a VIP (mch_level 1). */
    public static void markVipPaid(Gateway g, String orderId) throws Gateway.Fail {
        for (JsonNode o : g.state.withArray("vip_orders")) {
            if (o.path("order_id").asText().equals(orderId)) {
                ((ObjectNode) o).put("paid", true);
                g.merchant(o.path("mch_id").asText()).put("mch_level", 1);
                return;
            }
        }
        throw new Gateway.Fail("2302", "订单不存在");
    }

    /** Records the step reached for the merchant's password type, with a fresh verifytoken. */
    private static ObjectNode step(Map<String, ObjectNode> steps, String mchId, int passType, String level) {
        ObjectNode step = Gateway.JSON.createObjectNode();
        step.put("level", level);
        step.put("serialno", UUID.randomUUID().toString());
        step.put("verifytoken", UUID.randomUUID().toString());
        steps.put(mchId + "/" + passType, step);
        return step;
    }

    private static ObjectNode tokens(ObjectNode step) {
        ObjectNode data = Gateway.JSON.createObjectNode();
        data.put("serialno", step.path("serialno").asText());
        data.put("verifytoken", step.path("verifytoken").asText());
        return data;
    }
}
