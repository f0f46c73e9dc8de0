/*
 * Decrypts Base64-encoded AES ciphertext, using the raw bytes of the key string as the key, and
 * returns the plaintext decoded as UTF-8. The cipher and key spec are rebuilt on each call.
 */
package com.zaltano.musicstreamplus;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
	private SecretKeySpec keySpec = null;
	private byte[] keyBytes = null;
	Cipher cipher = null;

	public AesDecryptor(String key) {
		keyBytes = key.getBytes();
	}

	protected byte[] decryptBytes(String cipherText) {
		byte[] results = null;
		try {
			cipher = Cipher.getInstance("AES");
			keySpec = new SecretKeySpec(keyBytes, "AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			results = cipher.doFinal(Base64.decode(cipherText.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	public String decrypt(String cipherText) {
		// If decryption fails, decryptBytes returns null, and this String constructor then throws
		// a NullPointerException.
		return new String(decryptBytes(cipherText), Charset.forName("UTF-8"));
	}


}
