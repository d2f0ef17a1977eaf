/*
 * Two calls must differ, and each must survive a round trip through UUID.fromString unchanged.
 * That holds only for the lowercase canonical form, since toString always prints lowercase.
 */
package com.renbevex.shootbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.UUID;

import org.junit.Test;

public class UUIDGeneratorTest {

	@Test
	public void eachCallGivesANewValidUUID() {
		String first = UUIDGenerator.generateUUID();
		String second = UUIDGenerator.generateUUID();

		assertNotEquals(first, second);
		assertEquals(first, UUID.fromString(first).toString());
		assertEquals(second, UUID.fromString(second).toString());
	}
}
