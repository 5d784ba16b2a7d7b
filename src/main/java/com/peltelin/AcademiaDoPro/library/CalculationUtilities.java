package com.peltelin.AcademiaDoPro.library;

/**
 * Conversions between the card numbers card readers send and the form the server stores.
 */
public class CalculationUtilities {

    /**
     * Decimal value of a hexadecimal card number. The line ending (and any other whitespace or
     * control character around the tag) that a serial read leaves is ignored; any other text that
     * is not hex throws NumberFormatException.
     */
    public static long hex2decimal(String s) {
        return Long.parseLong(s.trim(), 16);
    }

    /**
     * Hexadecimal text (upper case) of a decimal card number.
     */
    public static String decimal2hex(long n) {
        return Long.toHexString(n).toUpperCase();
    }
}
