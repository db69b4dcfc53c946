package com.sybero.sdk.utils;

/**
 * Byte array helpers for logging and for checking printer replies.
 */
public class DSDataUtils {

    /**
     * Uppercase hex, two characters per byte and no separator, e.g. {0x0A, 0xFF} gives "0AFF". A
     * null array gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, "");
    }

    /**
     * Same as bytesToHexString(byte[]) with separator between bytes, e.g. ":" gives "0A:FF". A
     * null separator counts as "".
     */
    public static String bytesToHexString(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 方法说明：判断数据中是否包含指定的字节序列
     *
     * @param pattern 要查找的字节序列
     * @param data    数据
     * @return true when pattern occurs in data at any position; false when either is null or
     * pattern is empty
     */
    public static boolean checkDataIsMatch(byte[] pattern, byte[] data) {
        if (pattern == null || data == null || pattern.length == 0) {
            return false;
        }
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return true;
            }
        }
        return false;
    }
}
