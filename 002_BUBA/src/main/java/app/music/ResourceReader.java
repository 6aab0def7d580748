package app.music;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {

	/**
	 * Reads length bytes starting at offset from a class-path resource.
	 */
	static byte[] readBytes(String resourcePath, int offset, int length) throws IOException {
		InputStream buffer = "".getClass().getResourceAsStream(resourcePath);
		byte[] byteArray = new byte[length];
		readRange(buffer, offset, byteArray);
		return byteArray;
	}

	/**
	 * Reads length big-endian 16-bit values, e.g. bytes 0x01 0x02 give 258.
	 */
	static short[] readShorts(String resourcePath, int offset, int length) throws IOException {
		InputStream buffer = "".getClass().getResourceAsStream(resourcePath);
		byte[] byteArray = new byte[length * 2];
		readRange(buffer, offset, byteArray);

		short[] shortArray = new short[length];
		for (int i = 0; i < length; i++) {
			int j = i * 2;
			// Combine two bytes into a 16-bit short:
			shortArray[i] = (short) (((short) ((byteArray[j] & 0xFF) << 8)) + (short) (byteArray[j + 1] & 0xFF));
		}
		return shortArray;
	}

	/**
	 * Reads length big-endian 32-bit values, e.g. bytes 00 00 01 00 give 256.
	 */
	static int[] readInts(String resourcePath, int offset, int length) throws IOException {
		InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
		byte[] buffer = new byte[length * 4];

		// Skip to the specified offset in the stream and read the binary data into the buffer
		readRange(inputStream, offset, buffer);

		// Create a new array to hold the integers
		int[] intArray = new int[length];

		// Loop through each integer in the array
		for (int i = 0; i < length; i++) {
			// Calculate the current position in the buffer
			int currentPosition = i * 4;

			// Read the first byte of the integer and shift it to the left
			// This is done to move the first byte to the most significant byte of the integer
			intArray[i] = (buffer[currentPosition] & 0xFF) << 24;

			// Read the second byte of the integer, shift it to the left by 16 positions,
			// and perform a bitwise OR operation with the current value of the integer
			// to insert the second byte as the second most significant byte
			intArray[i] |= (buffer[currentPosition + 1] & 0xFF) << 16;

			// Read the third byte of the integer, shift it to the left by 8 positions,
			// and perform a bitwise OR operation with the current value of the integer
			// to insert the third byte as the third most significant byte
			intArray[i] |= (buffer[currentPosition + 2] & 0xFF) << 8;

			// Read the fourth and final byte of the integer and perform a bitwise OR
			// operation with the current value of the integer to insert the fourth byte
			// as the least significant byte
			intArray[i] |= buffer[currentPosition + 3] & 0xFF;
		}

		// Return the array of integers
		return intArray;
	}

	private static void readRange(InputStream in, int offset, byte[] data) throws IOException {
		try {
			long toSkip = offset;
			while (toSkip > 0) {
				long n = in.skip(toSkip);
				if (n <= 0) {
					if (in.read() < 0) {
						throw new EOFException();
					}
					n = 1;
				}
				toSkip -= n;
			}
			int pos = 0;
			while (pos < data.length) {
				int n = in.read(data, pos, data.length - pos);
				if (n < 0) {
					throw new EOFException();
				}
				pos += n;
			}
		} finally {
			in.close();
		}
	}

}
