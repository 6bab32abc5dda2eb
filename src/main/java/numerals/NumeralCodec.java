package numerals;

/**
 * Roman and base-N numerals for the numeral systems category. UnitConverter.convert fills the
 * static fields while it reads the input and then asks for the text in every system.
 */
public final class NumeralCodec {
    /** Label of the source system, named in the "invalid ... number" message. */
    public static String systemName;
    /** 0 a value was produced, 1 a failed parse, 2 empty input, 3 input rejected before parsing. */
    public static int status;
    /** The Roman thousands written in parentheses, and the Roman part after them. */
    public static String overlinedPart;
    public static String plainPart;
    public static String result;
    public static long value;

    private static final String[] ONES = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
    private static final String[] TENS = {"", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC"};
    private static final String[] HUNDREDS = {"", "C", "CC", "CCC", "CD", "D", "DC", "DCC", "DCCC", "CM"};
    private static final String[] THOUSANDS = {"", "M", "MM", "MMM"};

    /** True when the text holds a character that is no Roman digit. */
    public static boolean isInvalidRoman(String text) {
        for (int i = 0; i < text.length(); i++) {
            if ("IVXLCDM".indexOf(text.charAt(i)) == -1) {
                return true;
            }
        }
        return false;
    }

    /** The value of a Roman numeral from 1 to 3999 written in its usual form, 0 for "", else -1. */
    public static long parseRoman(String text) {
        if (text.equals("")) {
            return 0L;
        }
        if (isInvalidRoman(text)) {
            return -1L;
        }
        long number = 0L;
        for (int i = 0; i < text.length(); i++) {
            long digit = digitValue(text.charAt(i));
            if (i + 1 < text.length() && digit < digitValue(text.charAt(i + 1))) {
                number -= digit;
            } else {
                number += digit;
            }
        }
        // only the usual form counts, so "IIII" or "IC" are refused
        if (number < 1L || number > 3999L || !plainRoman(number).equals(text)) {
            return -1L;
        }
        return number;
    }

    /** Roman numeral; from 4000 on the thousands are written overlined, as in "OL(V)III". */
    public static String formatRoman(long number) {
        if (number < 1L) {
            return "";
        }
        if (number < 4000L) {
            return plainRoman(number);
        }
        if (number / 1000L > 3999L) {
            return "result too large";
        }
        return "OL(" + plainRoman(number / 1000L) + ")" + plainRoman(number % 1000L);
    }

    /** The number in the given base (2 to 36), with the digits above 9 as capital letters. */
    public static String formatInBase(int base, long number) {
        return Long.toString(number, base).toUpperCase();
    }

    private static String plainRoman(long number) {
        int n = (int) number;
        return THOUSANDS[n / 1000] + HUNDREDS[n / 100 % 10] + TENS[n / 10 % 10] + ONES[n % 10];
    }

    private static long digitValue(char ch) {
        switch (ch) {
        case 'I': return 1L;
        case 'V': return 5L;
        case 'X': return 10L;
        case 'L': return 50L;
        case 'C': return 100L;
        case 'D': return 500L;
        default: return 1000L;
        }
    }
}
