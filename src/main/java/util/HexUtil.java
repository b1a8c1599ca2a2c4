/*
 * Formats byte arrays as hex strings for log lines and for the tests' recorded data events.
 */
package util;

public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The bytes as upper-case hex, two digits each; "null" for null.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign bits that the shift carries in. For (byte) 0xFF, b >> 4 is
            // -1 and & 0x0F gives 15, so two 'F's.
            hex.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

}
