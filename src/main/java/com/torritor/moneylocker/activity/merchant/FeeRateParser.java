/*
 * Turns a JSON array of fee entries into a map from fee type code to rate string, optionally
 * dividing integer rates by 100 to get a percentage. The string overload parses the text and hands
 * the array to parseFeeRateArray, which does the work.
 */
package com.torritor.moneylocker.activity.merchant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeRateParser {

    public static Map<String, String> parseFeeRates(String data) {
        return parseFeeRates(data, false);
    }

    /**
     * Malformed JSON is caught and gives an empty map, so this overload never returns null.
     */
    public static Map<String, String> parseFeeRates(String data, boolean setAsPercentage) {
        Map<String, String> ret = null;
        try {
            JSONArray jsonArray = new JSONArray(data);
            ret = parseFeeRateArray(jsonArray, setAsPercentage);
        } catch (JSONException e) {
            e.printStackTrace();
            ret = new HashMap<>();
        }
        return ret;
    }

    /**转化服务费为 百分数*/
    public static Map<String, String> parseFeeRateArray(JSONArray data, boolean setAsPercentage) {
        // A null array also yields an empty map rather than null.
        Map<String, String> ret = new HashMap<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject feeInfo = data.optJSONObject(i);
                String feeType = feeInfo.optString("fee_type");
                String feeRateStr = feeInfo.optString("fee_rate");
                // Example: fee_rate "60" gives 60.0 / 100 = 0.6, stored as "0.6". The int is cast
                // to double before dividing, so the result keeps its fraction. A non-integer such
                // as "0.6" or a missing rate ("") makes parseInt throw, and the string is kept
                // unchanged.
                if (setAsPercentage) {
                    double feeRateDouble = 0;
                    try {
                        feeRateDouble = (double) Integer.parseInt(feeRateStr) / 100;
                        feeRateStr = feeRateDouble + "";
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Only fee types "0" through "7" are stored, and any other type, including a
                // missing one, is skipped. If a type appears twice, the later entry overwrites the
                // earlier one.
                switch (feeType) {
                    case "0":
                        ret.put("0", feeRateStr);
                        break;
                    case "1":
                        ret.put("1", feeRateStr);
                        break;
                    case "2":
                        ret.put("2", feeRateStr);
                        break;
                    case "3":
                        ret.put("3", feeRateStr);
                        break;
                    case "4":
                        ret.put("4", feeRateStr);
                        break;
                    case "5":
                        ret.put("5", feeRateStr);
                        break;
                    case "6":
                        ret.put("6", feeRateStr);
                        break;
                    case "7":
                        ret.put("7", feeRateStr);
                        break;
                }
            }
        }
        return ret;
    }
}
