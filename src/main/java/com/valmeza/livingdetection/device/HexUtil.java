/*
 * Converts bytes to an uppercase hex string, two characters per byte.
 */
package com.valmeza.livingdetection.device;

/**
 * HEX相关操作工具类
 *
 */
public class HexUtil {
	protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 将byte数组转换为16进制字符串
	 * 
	 * @return 16进制字符串
	 */
	public static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		int value;
		for (int i = 0; i < bytes.length; i++) {
			// The mask removes sign extension. Byte 0xAB is -85, and & 0xFF gives 171, so the high
			// nibble 10 gives 'A' and the low nibble 11 gives 'B'.
			value = bytes[i] & 0x00FF;
			chars[i * 2] = HEX_DIGITS[value >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
		}
		return new String(chars);
	}

}
