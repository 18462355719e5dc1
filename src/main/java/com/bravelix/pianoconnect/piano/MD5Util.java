package com.bravelix.pianoconnect.piano;

/**
 * Hex helpers for the piano's frames.
 */
public class MD5Util {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** Two lower-case hex digits per byte, no separators: {0x90, 0x3c} gives "903c". */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift sign-extends negative bytes; the mask keeps just the high digit, so 0x90
            // gives 9.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /** Reads hex pairs as character codes: "44473a3031" gives "DG:01". */
    public static String asciiToString(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        // A trailing odd digit is dropped; a pair that is not hex throws NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
