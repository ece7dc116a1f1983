package com.ibm.rational.datacollection.model.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the passwords of resource groups, which mappings hold AES-encrypted (AES/ECB/PKCS5Padding)
 * and Base64-encoded. The key is the UTF-8 bytes of the key text (16, 24 or 32 of them), which the
 * data collection service sets from its setting dcc.encryption.key.
 */
public class CrytographerUtil {

	/**
	 * Volatile so a key set by one thread is used by decoders on other threads.
	 */
	private static volatile String key;

	private CrytographerUtil() {
	}

	public static void setKey(String keyText) {
		key = keyText;
	}

	/**
	 * @return the password, or null for null
	 * @throws GeneralSecurityException if there is no key or the text is not encrypted with it
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static String decodeAES(String encoded) throws GeneralSecurityException {
		if (encoded == null) {
			return null;
		}
		// An empty key is refused here, before SecretKeySpec would reject it.
		if (key == null || key.length() == 0) {
			throw new GeneralSecurityException("No key is set (dcc.encryption.key)"); //$NON-NLS-1$
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
		// A key of the wrong byte length fails here with an InvalidKeyException.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES")); //$NON-NLS-1$
		// Surrounding whitespace is trimmed first because the Base64 decoder rejects it. The plain
		// bytes are read as UTF-8.
		return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.trim())), StandardCharsets.UTF_8);
	}
}
