/*
 * Encrypts and decrypts byte arrays with DES in CBC mode with PKCS5 padding, using one key and IV
 * held by a lazily created shared instance. Callers must go through getInstance so that key and iv
 * are set. Each call builds a fresh Cipher, so the output of encrypt can be fed straight to
 * decrypt.
 */
package cn.velnebex.aider.dotalegend.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * des cipher
 */
public final class DesCipher {
	
	static DesCipher instance;

	/**
	 * the instance
	 */
	public static DesCipher getInstance() {
		if (instance == null) {
			instance = new DesCipher();
			// 8-byte DES key, to be filled in
			byte[] keyBytes = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			// The IV is fixed, so equal plaintexts always give equal ciphertexts.
			instance.iv = new IvParameterSpec(new byte[] { 0x2E, 0x72, 0x33, 0x3B, 0x66, 0x2A, 0x73, 0x2F });
			instance.key = new SecretKeySpec(keyBytes, "DES");
		}
		return instance;
	}

	IvParameterSpec iv;
	SecretKeySpec key;

	/**
	 * DES加密
	 * 
	 * @param value
	 * @return encrypted
	 */
	public final byte[] encrypt(byte[] value) throws Exception {
		// Padding rounds the output up to the next multiple of 8 bytes: 5 bytes in gives 8 out,
		// and 8 bytes in gives 16.
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(value);
	}

	/**
	 * DES解密
	 * 
	 * @param value
	 * @return decrypted
	 */
	public final byte[] decrypt(byte[] value) throws Exception {
		// Throws if the input length is not a multiple of 8 or if the padding does not check out
		// under this key.
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		return cipher.doFinal(value);
	}
}
