/*
 * Turns a text into the lowercase hex of the SHA-256 digest of its UTF-8 bytes: 32 bytes give 64
 * characters.
 */
package com.renbevex.shootbubbles;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataCypher {

	// One-way: the same text always gives the same hex digest, different texts give different ones.
	public static String encryptString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero, so byte 0x0a gives "0a". A negative byte prints its
				// low eight bits, so -1 gives "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java requires every platform to provide SHA-256, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
