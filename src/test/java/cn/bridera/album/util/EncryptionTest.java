/*
 * Checks that Encryption.encrypt gives a name with no dot or slash for a Chinese file name, and
 * desEncrypt restores it exactly.
 */
package cn.bridera.album.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EncryptionTest {

	@Test
	public void encryptedNameHasNoDotAndRoundTrips() {
		String name = "IMG_20150605_照片.jpg";
		String encrypted = Encryption.encrypt(name);
		assertFalse(encrypted.contains(".") || encrypted.contains("/"));
		assertEquals(name, Encryption.desEncrypt(encrypted));
	}
}
