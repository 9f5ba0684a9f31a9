/*
 * Static helpers shared across the SDK: bit tests, hex text, MAC address normalisation and
 * comparison, kg to lb conversion, random UUIDs and lookups of the body-fat algorithm type.
 */
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ICCommon {

    /**
     * Bit number bit of value, 0 or 1.
     */
    public static Integer GetBit(int value, int bit) {
        // E.g. GetBit(6, 1): 6 is 110 in binary, shifting right once gives 11, and masking with 1
        // gives 1.
        return (value >> bit) & 1;
    }

    /**
     * Upper-case hex digits with no separators, e.g. {0x0A, 0xFF} gives "0AFF"; null gives "".
     */
    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps each value in 0 to 255, so a byte such as -1 prints as FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String convertArrayToString(List<?> list) {
        // Gives the list's toString, e.g. "[1, 2]", or "null" for a null list.
        return String.valueOf(list);
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static ICConstant.ICBFAType getBFAType(int value) {
        return ICConstant.ICBFAType.valueOf(value);
    }

    /**
     * The algorithm used when neither the scale nor the packet names one.
     */
    public static ICConstant.ICBFAType getDefaultBFAType() {
        return ICConstant.ICBFAType.ICBFATypeWLA02;
    }

    public static boolean isEqualMac(String mac1, String mac2) {
        if (mac1 == null || mac2 == null) {
            return false;
        }
        // Both sides are normalised first, so "a1-b2-c3-d4-e5-f6" equals "A1:B2:C3:D4:E5:F6". A
        // null on either side, even on both, is never equal.
        return prettyMacAddr(mac1).equals(prettyMacAddr(mac2));
    }

    /**
     * kg to lb, rounded to precision decimals.
     */
    public static double kg2lb(double kg, int precision) {
        double scale = Math.pow(10, precision);
        // E.g. 70 kg at precision 1: 70 × 2.2046226218 × 10 = 1543.24, rounded to 1543, divided by
        // 10 gives 154.3.
        return Math.round(kg * 2.2046226218 * scale) / scale;
    }

    /**
     * Upper-case address with colons, e.g. "a1b2c3d4e5f6" or "a1-b2-c3-d4-e5-f6" gives
     * "A1:B2:C3:D4:E5:F6".
     */
    public static String prettyMacAddr(String macAddr) {
        String hex = macAddr.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            // An odd count of hex digits leaves a last group of one, e.g. "abc" gives "AB:C".
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }
}
