/*
 * Checks that the digest is the same on each call, differs for texts that share a prefix, and
 * never equals the text itself.
 */
package com.renbevex.shootbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DataCypherTest {

	@Test
	public void sameTextSamePayloadAndSkusDiffer() {
		assertEquals(DataCypher.encryptString("remove_ads"), DataCypher.encryptString("remove_ads"));
		assertNotEquals(DataCypher.encryptString("powerup_pack1"), DataCypher.encryptString("powerup_pack11"));
		assertNotEquals(DataCypher.encryptString("remove_ads"), "remove_ads");
	}
}
