package com.brirevex;

import java.security.MessageDigest;

// Hashing utilities.
public class HashUtil {
	/**
	 * Returns the 16-byte MD5 digest of the whole array. Any exception, such as
	 * NoSuchAlgorithmException, is rethrown unchecked.
	 */
	public static byte[] md5(byte[] a_value) {
		try {
			// Initialize the hashing algorithm.
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.reset();

			// Write the buffer into the hashing engine
			md.update(a_value);

			return md.digest();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
