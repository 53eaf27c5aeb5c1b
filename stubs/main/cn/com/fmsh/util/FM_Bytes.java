package cn.com.fmsh.util;

/**
 * Stand-in for the outside byte-utility library cn.com.fmsh.util, which no
 * registry serves: a small working replacement with only the members that this
 * library calls. Hex text is written in upper case and read in either case.
 */
public class FM_Bytes {

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
			builder.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
		}
		return builder.toString();
	}

	/** Two characters a byte, each read with Character.digit. */
	public static byte[] hexStringToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
					| Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	/** Big-endian, unsigned. */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** The value in that many bytes, big-endian. */
	public static byte[] intToBytes(int value, int length) {
		return intToBytes(value, length, false);
	}

	/** The value in that many bytes: big-endian, or little-endian when reverse is true. */
	public static byte[] intToBytes(int value, int length, boolean reverse) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[reverse ? i : length - 1 - i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}
}
