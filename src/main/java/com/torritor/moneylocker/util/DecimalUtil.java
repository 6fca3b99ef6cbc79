/*
 * Adds or subtracts two doubles as decimals and rounds half-up to two places. For example,
 * add2(1.99, 0.01) gives 2.0, and add2(0.125, 0) gives 0.13.
 */
package com.torritor.moneylocker.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的小数运算（两位小数），avoiding double rounding errors such as 1.99 + 0.01 = 1.9999999.
 */
public class DecimalUtil {

    public static double add2(double a, double b) {
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double subtract2(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
