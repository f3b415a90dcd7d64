// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A reversible cipher for stored passwords. */
public class StringEncrypter {
	private static final SecretKeySpec KEY = new SecretKeySpec("bamboo-stand-in!".getBytes(StandardCharsets.UTF_8), "AES");

	public String encrypt(String plain) throws EncryptionException {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e) {
			throw new EncryptionException("Failed to encrypt", e);
		}
	}

	public String decrypt(String encrypted) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Failed to decrypt", e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, KEY);
		return cipher;
	}
}
