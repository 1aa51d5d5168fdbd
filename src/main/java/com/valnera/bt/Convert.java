/*
 * Converts between byte arrays and lowercase hex strings, using two characters per byte.
 */
package com.valnera.bt;

public class Convert {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF prevents sign extension, so byte -1 becomes "ff".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] hexStringToBytes(String hexString) {
        // A trailing odd character is ignored; "0aff" gives {0x0a, (byte) 0xff}.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
