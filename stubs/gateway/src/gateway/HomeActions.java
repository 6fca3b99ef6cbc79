// Part of the gateway stand-in (see Gateway.java): the actions the home screens send. Figures come from the state:
// "trades" (trade_state "2" = paid), "settlements" (state "1" done, "0"/"3" in progress, "2" failed), the merchant's
// "balance_amount"/"sum_profit" and "hint" {type, msg}, "freezes" (freeze_state "1" = frozen), "notices", "banners",
// "app_version" {current, min, download_url} and the city file served at "/cities.json".
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HomeActions {
    static void register(Gateway g) {
        g.on("settle_sum_qry", r -> {
            ObjectNode m = r.merchant();
            String mchId = m.path("mch_id").asText();
            long trade = 0, settled = 0, unsettle = 0, frozen = 0;
            for (JsonNode t : r.g.state.path("trades")) {
                if (mchId.equals(t.path("mch_id").asText()) && "2".equals(t.path("trade_state").asText())) {
                    trade += t.path("total_money").asLong();
                }
            }
            for (JsonNode s : r.g.state.path("settlements")) {
                if (mchId.equals(s.path("mch_id").asText())) {
                    String state = s.path("state").asText();
                    if ("1".equals(state)) {
                        settled += s.path("settle_amount").asLong();
                    } else if ("0".equals(state) || "3".equals(state)) {
                        unsettle += s.path("settle_amount").asLong();
                    }
                }
            }
            for (JsonNode f : r.g.state.path("freezes")) {
                if (mchId.equals(f.path("mch_id").asText()) && "1".equals(f.path("freeze_state").asText())) {
                    frozen += f.path("amount").asLong();
                }
            }
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("sum_trade", trade);
            d.put("sum_settled", settled);
            d.put("sum_unsettle", unsettle);
            d.put("freeze_amount", frozen);
            d.put("balance_amount", m.path("balance_amount").asLong());
            d.put("sum_profit", m.path("sum_profit").asLong());
            return d;
        });
        g.on("query_banner_info", r -> {
            r.merchant();
            ObjectNode d = Gateway.JSON.createObjectNode();
            ArrayNode out = d.putArray("banner_url");
            for (JsonNode b : r.g.state.path("banners")) {
                out.addObject().put("url", absolute(r.g, b.path("url").asText()))
                        .put("jump", absolute(r.g, b.path("jump").asText()));
            }
            return d;
        });
        g.on("hint_msg_query", r -> {
            JsonNode hint = r.merchant().path("hint");
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("type", hint.path("type").asText());
            d.put("msg", hint.path("msg").asText());
            return d;
        });
        g.on("query_push_msg", r -> {
            r.merchant();
            long after = Long.parseLong(r.text("id").isEmpty() ? "0" : r.text("id"));
            ArrayNode out = Gateway.JSON.createArrayNode();
            for (JsonNode n : r.g.state.path("notices")) {
                if (n.path("id").asLong() > after) {
                    out.add(n);
                }
            }
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("msg", out.toString());
            return d;
        });
        g.on("app_version_upgrade", r -> {
            JsonNode v = r.g.state.path("app_version");
            int cur = Integer.parseInt(r.text("cur_version"));
            int result = cur < v.path("min").asInt() ? 2 : cur < v.path("current").asInt() ? 1 : 0;
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("result", result);
            d.put("new_version", v.path("current").asText());
            d.put("download_url", absolute(r.g, v.path("download_url").asText()));
            return d;
        });
        g.on("addr_file_md5_query", r -> {
            r.merchant();
            ObjectNode d = Gateway.JSON.createObjectNode();
            d.put("file_md5", md5(new File(r.g.state.path("files").path("/cities.json").asText())));
            d.put("download_url", r.g.base() + "/cities.json");
            return d;
        });
    }

    /** A path of this stand-in ("/...") made into its full address; other values as they are. */
    private static String absolute(Gateway g, String path) {
        return path.startsWith("/") ? g.base() + path : path;
    }

    private static String md5(File f) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
