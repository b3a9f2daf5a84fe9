package com.fenvator.cardnfc;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * 十六进制字符串与字节数组、数字之间的转换工具
 */

public final class HexUtil {

	/**
	 * Prevents instances of this class.
	 */
	private HexUtil() {
	}

	/**
	 * Converts a list of bytes into a colon-separated list of hex bytes. Used
	 * for debugging purposes. Returns null if the list of bytes is null.
	 * 
	 * @param bytes
	 *            The list of bytes
	 * @return A colon-separated list of hex bytes.
	 */
	public static String toHexColon(byte[] bytes) {
		if (null == bytes) {
			return null;
		}
		// Capacity bytes*3 fits the colons; toHexString gives two chars per byte, e.g. {0x0A,0xFF}
		// -> "0AFF", colon form "0A:FF".
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			appendHexByte(sb, bytes[i] & 0xFF);
		}
		return sb.toString();
	}

	public static String toHexString(byte[] bytes) {
		if (null == bytes) {
			return null;
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			appendHexByte(sb, bytes[i] & 0xFF);
		}
		return sb.toString();
	}

	/**
	 * Converts a single byte to a two digit uppercase HEX string.
	 * 
	 * @param value
	 * @return
	 */
	public static String byteToHex(byte value) {
		StringBuffer sb = new StringBuffer();
		// The byte is passed without & 0xFF; the shift and mask still give two digits, e.g.
		// (byte)0xAB -> "AB".
		appendHexByte(sb, value);
		return sb.toString();
	}

	/**
	 * Appends the specified byte to the string buffer as a 2 digit uppercase
	 * HEX value.
	 * 
	 * @param sb
	 *            Buffer to hold the HEX value.
	 * @param b
	 *            The byte to be appended
	 */
	public static void appendHexByte(StringBuffer sb, int b) {
		sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
		sb.append(HEX_DIGITS[b & 0x0F]);
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Converts a HEX string into bytes. Returns null for an empty string and
	 * throws for a string of odd length.
	 * 
	 * @param hexString
	 * @throws IllegalArgumentException
	 */
	public static byte[] hexToBytes(String hexString)
			throws IllegalArgumentException {
		// Empty or null input gives null rather than an empty array; callers treat null as "no
		// command".
		if (!TextUtils.isEmpty(hexString)) {
			// if odd number throw exception
			if (hexString.length() % 2 != 0)
				throw new IllegalArgumentException();

			char[] ch = hexString.toCharArray();
			byte buffer[] = new byte[hexString.length() / 2];
			for (int i = 0, j = 0, l = hexString.length(); i < l; i++, j++) {
				// Reads two chars per step; the ++i in the body plus i++ in the header moves i by
				// 2, e.g. "9000" -> {0x90,0x00}. A non-hex pair throws NumberFormatException.
				String strTemp = "" + ch[i] + ch[++i];
				buffer[j] = (byte) Integer.parseInt(strTemp, 16);
			}
			return buffer;
		} else {
			return null;
		}
	}
	
	public static String hexToUtf8(String hexStr) {
		// An odd trailing character is ignored, since the array holds length/2 bytes and the loop
		// stops before the last pair.
		byte[] output = new byte[hexStr.length() / 2];
		for (int i = 0; i + 1 < hexStr.length(); i += 2) {
			byte b = (byte) Integer.parseInt(hexStr.substring(i, i + 2), 16);
			output[i / 2] = b;
		}
		try {
			return new String(output, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts an ASCII HEX string into bytes. A string of odd length gets a
	 * leading '0'.
	 * 
	 * @param v
	 */
	public static byte[] asciiHexToBytes(String v) {

		int strLength = v.length();
		String out = v;
		if (strLength % 2 != 0) {
			out = "0" + v;
			strLength = out.length();
		}
		int j;
		if (strLength >= 2)
			j = strLength / 2;
		else
			j = strLength;
		byte[] buffer2 = new byte[j];
		byte[] buffer1 = out.getBytes();
		for (int l = 0; l < out.length() / 2; l++) {
			int i;
			int j2;
			// Any character outside 0-9 and a-z is treated as A-F relative to 'A', so there is no
			// check for invalid input; e.g. "1f" -> 0x1F.
			if (buffer1[2 * l] >= 0x30 && buffer1[2 * l] <= 0x39) {
				i = buffer1[2 * l] - 0x30;
			} else if (buffer1[2 * l] >= 0x61 && buffer1[2 * l] <= 0x7a) {
				i = buffer1[2 * l] - 0x61 + 10;
			} else {
				i = buffer1[2 * l] - 0x41 + 10;
			}
			if (buffer1[2 * l + 1] >= 0x30 && buffer1[2 * l + 1] <= 0x39) {
				j2 = buffer1[2 * l + 1] - 0x30;
			} else if (buffer1[2 * l + 1] >= 0x61
					&& buffer1[2 * l + 1] <= 0x7a) {
				j2 = buffer1[2 * l + 1] - 0x61 + 10;
			} else {
				j2 = buffer1[2 * l + 1] - 0x41 + 10;
			}
			buffer2[l] = (byte) ((i << 4) + j2);
			System.out.format("%02X\n", buffer2[l]);
		}
		return buffer2;
	}

	private static byte hexCharValue(byte v) {
		byte rt = 0x00;
		if (v >= 0x30 && v <= 0x39) {
			rt = (byte) (v - 0x30);
		} else if (v >= 0x41 && v <= 0x46) {

			rt = (byte) (v - 0x41 + 10);
		} else if (v >= 0x61 && v <= 0x66) {
			rt = (byte) (v - 0x61 + 10);
		} else {
			rt = (byte) (v - 0x30);
		}
		return rt;
	}

	private static byte[] packHexDigits(byte[] bs, int lens) {
		byte[] res = new byte[lens / 2];
		byte padding = 0;
		int k = 0;

		// For odd lens the last iteration writes res[lens/2], one past the array end, so only even
		// lengths work.
		for (int i = 0; i < (lens + 1) / 2; i++) {
			res[i] = hexCharValue(bs[k++]);
			if (k >= lens)
				padding = 0x00;
            else padding=hexCharValue(bs[k++]);
				res[i] = (byte) ((res[i] << 4) + padding);
			System.out.format("%02X\n", res[i]);

		}
		return res;
	}

	public static String bytesToHexUpper(byte[] bt) {
		char[] hexChar = new char[bt.length * 2];

		for (int i = 0; i < bt.length; i++) {
			char c = (char) ((bt[i] & 0xf0) >> 4 & 0xf);
			hexChar[i * 2] = (char) (c > 9 ? c + 'A' - 10 : c + '0');
			c = (char) (bt[i] & 0xf);
			hexChar[i * 2 + 1] = (char) (c > 9 ? c + 'A' - 10 : c + '0');
		}
		return new String(hexChar);
	}

	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		// bytes[0]为最低位
		if (bytes.length == 1) {
			value = bytes[0] & 0xff;
		} else {
			value = (bytes[0] & 0xff) | (bytes[1] << 8 & 0xff00)
					| (bytes.length > 2 ? bytes[2] << 16 & 0xff0000 : 0)
					| (bytes.length > 3 ? bytes[3] << 24 & 0xff000000 : 0);
		}
		return value;
	}

	public static int hexToInt(String hex) {
		// Because bytesToInt is little endian, "0100" reads bytes {0x01,0x00} and gives 1; an
		// empty string gives null and throws.
		return bytesToInt(hexToBytes(hex));
	}

	/**
	 * Big endian, the opposite order to bytesToInt, e.g. 0x0201 -> {0,0,2,1}.
	 */
	public static byte[] intToBytes(int input) {
		byte[] b = new byte[4];
		b[0] = (byte) (0xff & (input >>> 24));
		b[1] = (byte) (0xff & (input >>> 16));
		b[2] = (byte) (0xff & (input >>> 8));
		b[3] = (byte) (0xff & (input));
		return b;
	}

	/**
	 * Reads an integer from a big endian byte array.
	 * 
	 * @param data
	 *            byte array
	 * @param offset
	 *            offset of the integer
	 * @param length
	 *            length of the integer in the array
	 * 
	 * @returns integer value
	 */
	public static int readBigEndianInt(byte[] data, int offset, int length) {
		int value = 0x00;

		// More than four bytes shift the high bytes out; e.g. {0x12,0x34} -> 0x1234.
		for (int i = offset; i < (offset + length); i++)
			value = value << 8 | (0xFF & data[i]);

		return value;
	}

	/**
	 * Reads up to length bytes backwards from offset; the byte at offset is
	 * the most significant one.
	 * 
	 * @param data
	 *            byte array
	 * @param offset
	 *            offset
	 * @param length
	 *            length
	 * 
	 * @returns int value.
	 */
	public static int readReverseInt(byte[] data, int offset, int length) {
		int value = 0x00;

		// Stops at index 0, so with offset 1 and length 4 only two bytes are read; {0x34,0x12}
		// from offset 1 -> 0x1234.
		for (int i = offset; (i >= 0) && (length > 0); i--, length--)
			value = value << 8 | (0xFF & data[i]);

		return value;
	}

	/**
	 * Packs the bytes into an int, first byte most significant.
	 * 
	 * @param bytes
	 * 
	 * @returns int value
	 */
	public static int packBytesToInt(byte... bytes) {
		int ret = 0;
		for (byte b : bytes) {
			ret = ret << 8 | (0xFF & b);
		}

		return ret;
	}

	/**
	 * Determines the corresponding hex {@link String} for each byte in the data
	 * total length. The produced {@link String} is uppercase.
	 * 
	 * @param data
	 *            the byte data
	 * @param offset
	 *            the offset
	 * @param length
	 *            the total max length.
	 * @return the corresponding hex {@link String}
	 */
	public static String toHexRange(byte[] data, int offset, int length) {
		char[] buf = new char[length * 2];

		// offset+length must not pass data.length, or indexing throws.
		int end = offset + length;

		int at = 0;
		for (int i = offset; i < end; i++) {
			byte value = data[i];
			buf[at++] = HEX_DIGITS[(value >> 4) & 0xf];
			buf[at++] = HEX_DIGITS[value & 0xf];
		}

		return new String(buf);
	}

	public static String toHexRangeReversed(byte[] data, int offset, int length) {
		char[] buf = new char[length * 2];

		int at = 0;
		// Reads backwards, e.g. {0x01,0x02} -> "0201".
		for (int i = offset + length - 1; i >= offset; i--) {
			byte value = data[i];
			buf[at++] = HEX_DIGITS[(value >> 4) & 0xf];
			buf[at++] = HEX_DIGITS[value & 0xf];
		}

		return new String(buf);
	}

	/**
	 * Attempts to parse a {@link String} into an integer but if it fails this
	 * method defaults to the default number received in the method.
	 * 
	 * @param number
	 *            the number in string representation.
	 * @param radix
	 *            the original number encoding
	 * @param defaultNumber
	 *            the default number
	 * @return the parsed number or the default number if it could not parse it
	 */
	public static int parseIntOrDefault(String number, int radix,
			int defaultNumber) {
		try {
			return Integer.valueOf(number, radix);
		} catch (Exception e) {
			return defaultNumber;
		}
	}

	public static String formatFloat(float amount) {
		// Uses the default locale, so some locales produce a comma as the decimal separator, e.g.
		// "1,50".
		return String.format("%.2f", amount);
	}
}
