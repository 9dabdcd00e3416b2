package com.garnovel.common.sec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecUtils {

	private SecUtils() {
	}

	/**
	 * Decrypts data with a symmetric cipher, e.g. decrypt("AES", "AES/CBC/PKCS5Padding", key, iv,
	 * data). algorithm names the key (SecretKeySpec), transformation the Cipher; iv may be null for
	 * modes without one. Failures (bad key length, bad padding, ...) are thrown to the caller.
	 */
	public static byte[] decrypt(String algorithm, String transformation, byte[] key, byte[] iv, byte[] data)
			throws GeneralSecurityException {
		SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
		Cipher cipher = Cipher.getInstance(transformation);
		if (iv != null) {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		} else {
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
		}
		return cipher.doFinal(data);
	}
}
