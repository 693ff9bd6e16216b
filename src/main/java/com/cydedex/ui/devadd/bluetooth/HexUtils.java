/*
 * Converts between byte arrays and uppercase hex strings, two digits per byte.
 */
package com.cydedex.ui.devadd.bluetooth;

/**
 * 工具类
 */

public class HexUtils {
    //16进制字符转换成byte[]数组
    public static  byte[] hexToBytes(String str) {
        // Expects an even number of hex digits: "0AFF" gives {0x0A, (byte)0xFF}, that is {10, -1}.
        // An odd length makes the last substring run past the end and throw.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i+=2) {
            String substr = str.substring(i, i + 2);
            int x = Integer.parseInt(substr, 16);
            byte b = (byte)x;
            bytes[i/2] = b;
        }
        return bytes;
    }

    //字节数组转换成16进制字符串
    public static String bytesToHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // %02X prints a negative byte as its unsigned value, so -1 becomes "FF" and 10 becomes
            // "0A".
            stringBuffer.append(String.format("%02X", bytes[i]));
        }
        return stringBuffer.toString();
    }

    /**
     * 字符串转化成为16进制字符串
     */
    public static String stringToHex(String s) {
        StringBuffer stringBuffer = new StringBuffer();
        // getBytes uses the platform default charset, so the result for non-ASCII text depends on
        // it. "AB" gives "4142".
        byte[] bytes = s.getBytes();
        for(int i = 0; i < bytes.length; i++) {
            stringBuffer.append(String.format("%02X", bytes[i]));
        }
        return stringBuffer.toString();
    }
}
