/*
 * Returns a fresh random UUID string on each call.
 */
package com.renbevex.shootbubbles;

import java.util.UUID;

public class UUIDGenerator {

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}
}
