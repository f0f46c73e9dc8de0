/*
 * Encrypts a UTF-8 string with the platform's AES Cipher and a 16-byte key, Base64-encodes it, and
 * checks that AesDecryptor with the same key gives back the text, ü and ß included.
 */
package com.zaltano.musicstreamplus;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesDecryptorTest {
	@Test
	public void decryptsWhatAesEncryptedWithTheSameKey() throws Exception {
		String key = "0123456789abcdef";
		// This is the provider's default AES transformation, so the decryptor must use the same
		// mode and padding.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		String cipherText = Base64.encodeToString(
				cipher.doFinal("Grüße, music".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

		assertEquals("Grüße, music", new AesDecryptor(key).decrypt(cipherText));
	}
}
