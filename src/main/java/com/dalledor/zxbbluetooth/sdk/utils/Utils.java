/*
 * Helpers that turn numbers and text into the hex strings and byte arrays the Bluetooth frames
 * carry, plus DES encryption and progress formatting. The fixed-width hex and BCD builders share
 * one padding pattern: render the number as text, add zeros up to the requested digit count, then
 * let FM_Bytes turn the hex text into bytes. All methods are static and keep no state.
 */
package com.dalledor.zxbbluetooth.sdk.utils;

import cn.com.fmsh.util.FM_Bytes;

import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 文件说明: 通用方法
 */

public class Utils {
    /**
     * 获取指定长度的十六进制字符串 不足length长度用0填充
     *
     * @param dataLength 原始数值
     * @param length     获取长度
     * @param isBefore   填充位置
     */
    public static String getHexStringLength(int dataLength, int length,
                                            boolean isBefore) {
        // Digits come out as lowercase hex and are never truncated, so a value needing more than
        // length digits comes back longer. For example, 10 with length 4 gives 000a when isBefore
        // is false.
        String result = Integer.toString(dataLength, 16);
        int strLength = result.length();
        StringBuilder fillLengths = new StringBuilder();
        for (int i = strLength; i < length; i++) {
            fillLengths.append("0");
        }

        // isBefore true appends the zeros after the digits, which changes the value (10 with
        // length 4 becomes a000); false prepends them.
        if (isBefore) {
            result = result + fillLengths.toString();
        } else {
            result = fillLengths.toString() + result;
        }
        return result;
    }

    /**
     * 获取指定长度的十六进制byte[] 不足length长度用0填充
     *
     * @param dataLength 原始数值
     * @param length     获取长度
     * @param isBefore   填充位置
     */
    public static byte[] getHexStringByteLength(int dataLength, int length,
                                                boolean isBefore) {
        // Four hex digits become two bytes, e.g. 000a becomes 00 0A.
        return FM_Bytes.hexStringToBytes(getHexStringLength(dataLength, length,
                isBefore));
    }

    /**
     * 获取指定长度的BCD byte[] 不足length长度用0填充
     *
     * @param dataLength 原始数值
     * @param length     获取长度
     * @param isBefore   填充位置
     */
    public static byte[] getBCDByteLength(int dataLength, int length,
                                          boolean isBefore) {
        // Decimal digits are used as hex text, so each byte holds two decimal digits as nibbles;
        // for example, 1234 with length 4 becomes 12 34.
        String result = Integer.toString(dataLength);
        int strLength = result.length();
        StringBuilder fillLengths = new StringBuilder();
        for (int i = strLength; i < length; i++) {
            fillLengths.append("0");
        }

        if (isBefore) {
            return FM_Bytes.hexStringToBytes(result + fillLengths.toString());
        } else {
            return FM_Bytes.hexStringToBytes(fillLengths.toString() + result);
        }
    }

    /**
     * ASCII编码转16进制字符串
     */
    public static String hexStringToASCII(String value) {
        StringBuilder sbu = new StringBuilder();

        // Each char code is written in hex without zero padding, so 'A' gives 41, but a code below
        // 0x10 gives one digit and a code above 0xFF gives more than two.
        for (int i = 0; i < value.length(); i++) {
            sbu.append(Integer.toHexString(value.charAt(i)));
        }
        return sbu.toString();
    }

    /**
     * 16进制字符串转ASCII编码数字
     */
    public static String asciiToHexString(String str) {
        // Two hex characters make one byte, and a trailing odd character is dropped. A pair that
        // fails to parse leaves its byte at 0 after the stack trace is printed. For example, 4142
        // decodes as UTF-8 to AB.
        byte[] baKeyword = new byte[str.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(
                        str.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If decoding fails, the input string is returned unchanged.
            str = new String(baKeyword, "utf-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return str;
    }

    /**
     * 补齐数据
     *
     * @param data   需要补充的数据
     * @param length 数据总长度
     * @param isEnd  true 字符串后方补齐 false 字符串前方补齐
     */
    public static String paddingData(String data, int length, boolean isEnd) {
        int strLength = data.length();
        // length is in bytes, so the target is length*2 hex characters; for example, 12 with
        // length 3 and isEnd true gives 120000. Longer input is returned as is.
        for (int i = strLength; i < length * 2; i++) {
            if (isEnd) {
                data = data + "0";
            } else {
                data = "0" + data;
            }
        }
        return data;
    }

    /**
     * 消除16进制数字末尾的F 如果没有F系统返回原始字符串
     */
    public static String eraseLastF(String data) {
        // Only one trailing uppercase F is removed. An empty string throws
        // StringIndexOutOfBoundsException because the substring would start at -1.
        if ("F".equals(data.substring(data.length() - 1, data.length()))) {
            return data.substring(0, data.length() - 1);
        } else {
            return data;
        }
    }

    /**
     * DES加密 不补位
     */
    public static String encodeDES(byte[] key, byte[] sourceData) {
        // DESKeySpec needs at least 8 key bytes and uses the first 8. With ECB and NoPadding the
        // source length must be a multiple of 8, and each block is encrypted on its own. Any
        // failure prints the stack trace and returns null.
        try {
            // 创建一个DESKeySpec对象
            DESKeySpec desKey = new DESKeySpec(key);
            // 创建一个密匙工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            // 正式执行加密操作
            byte[] cipherByte = cipher.doFinal(sourceData, 0,
                    sourceData.length);
            return FM_Bytes.bytesToHexString(cipherByte);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 格式化数据 主要用来显示蓝牙传输进度
     *
     * @return 保留两位小数的字符串
     */
    public static String formatProgress(double d) {
        // The pattern #.00 always gives two decimals but drops a zero integer part, so 0.5 formats
        // as .50, which the next step turns into 0.50.
        DecimalFormat df = new DecimalFormat("#.00");
        String result = df.format(d);
        if (result.startsWith(".")) {
            result = "0" + result;
        }
        return result;
    }
}
