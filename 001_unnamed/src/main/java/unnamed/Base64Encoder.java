/*
 * Turns bytes into Base64 text, each group of three input bytes becoming four characters, with '='
 * padding a short final group.
 */
package unnamed;

/**
 * Base64 (RFC 2045 alphabet, with padding) of the credentials sent in the request header.
 */
public final class Base64Encoder {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static final String encode(byte[] data) {
		// The capacity is the exact output length: 5 bytes give (5 + 2) / 3 * 4 = 8 characters.
		StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xFF) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xFF;
			out.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]);
			out.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=');
			out.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
		}
		return out.toString();
	}
}
