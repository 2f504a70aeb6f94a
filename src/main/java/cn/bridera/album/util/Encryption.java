/*
 * Reversible name scrambling: encrypt XORs each UTF-8 byte with the key byte at the same position
 * modulo the key length and writes two hex digits per byte, and desEncrypt parses the pairs and
 * XORs them back.
 */
package cn.bridera.album.util;

import java.nio.charset.StandardCharsets;

/**
 * 文件名加密：可逆，结果只含十六进制字符（没有“.”和“/”）
 */
public class Encryption {

	private static final byte[] KEY = "bridera".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String name) {
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// & 0xff keeps the value within 0..255 so %02x gives two digits; e.g. "a" is 0x61, XOR
			// 'b' (0x62) gives 0x03, written "03".
			builder.append(String.format("%02x", (bytes[i] ^ KEY[i % KEY.length]) & 0xff));
		}
		return builder.toString();
	}

	public static String desEncrypt(String encName) {
		try {
			// Each byte came from two hex characters, so "03" yields one byte.
			byte[] bytes = new byte[encName.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				// A pair that is not hex, such as "a." in "a.jpg", throws, and the name is
				// returned unchanged.
				bytes[i] = (byte) (Integer.parseInt(encName.substring(2 * i, 2 * i + 2), 16) ^ KEY[i % KEY.length]);
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (NumberFormatException e) {
			// 不是加密过的文件名
			return encName;
		}
	}
}
