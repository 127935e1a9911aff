/*
 * Turns UTF-8 text into lowercase hex DES ciphertext (ECB, PKCS5 padding) and back. Under one key
 * ECB always gives the same hex for the same text.
 */
package com.lanretor.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtils {

	private Key key;

	public DesUtils(String key) throws Exception {
		// DESKeySpec takes the first 8 bytes of the key string and throws if there are fewer.
		this.key = SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes("UTF-8")));
	}

	private byte[] run(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	public String encrypt(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : run(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8"))) {
			// Negative bytes still give two digits: -1 prints as ff.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public String decrypt(String hex) throws Exception {
		// The halving drops an odd final hex digit.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(run(Cipher.DECRYPT_MODE, data), "UTF-8");
	}
}
