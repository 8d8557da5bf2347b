package com.g1.cdq.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values stored as Base64 of their AES encryption under the one key held here.
 */
public class ColumnEncryptor {

	private static final byte[] KEY = {122, -9, -111, 36, -92, 99, -79, 92, 21, -15, 18, 85, -75, -67, 105, -29};
	private static final ColumnEncryptor INSTANCE = new ColumnEncryptor();

	private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");

	public static ColumnEncryptor getInstance() {
		return INSTANCE;
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64 and GeneralSecurityException
	 * for bytes that this key does not decrypt.
	 */
	public String decrypt(String encrypted) throws GeneralSecurityException {
		// A new Cipher per call: Cipher instances are not thread-safe.
		Cipher cipher = Cipher.getInstance("AES");
		// Plain "AES" takes the provider's defaults (ECB with PKCS5 padding in the standard JDK
		// provider), so no IV is stored or needed.
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
		// The plaintext is read as UTF-8, so the encrypting side must have used the same charset.
		return new String(plain, StandardCharsets.UTF_8);
	}
}
