/*
 * Encrypts a credential with the server's embedded RSA public key and returns the ciphertext as
 * standard Base64 text. The key is parsed again on each call, and any failure becomes a
 * WChatException with code 604 that keeps the cause.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.WChatException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts handshake credentials with the server's RSA public key (RSA/ECB/PKCS1Padding, 2048
 * bits); the result is Base64 on one line, safe in a header.
 */
public class RsaTool {

	private static final String PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyUZoQP/jzXU8HyY6+m7opAuF+ZnUbaB8"
			+ "qmG8uUTLGSLS72vPyBD7Y7HUfZ+dIErs3iRxB+KWOiX774OcD8c6myEtMaQ8j/CgEAbp3vjJ11g+"
			+ "587rKjWsVEZxHu5hGdNyH59emLRfyDMJPAoWjlRyd5U45C9W1jioi2z8MJqx4WycIgvZikYi0tag"
			+ "I0nSmgsa27kHJFZ+6fetM6N5FcmbQQoBAVO6u0GadjJnqk8KcCfYfrhpH5zL0cZFXwV4PTpKIo+S"
			+ "rKg5ZisJ0yZgx+I5V4dLM9GRLDy4bv4aKv1zgsXNEXo5gSgVIOTNlqLYeYutBB8AK+FvvQH0eTvD"
			+ "QpQcCQIDAQAB";

	public static String encryptPassword(String plain) throws WChatException {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 v1.5 padding is random, so the same input gives different output on each
			// call. The padding uses 11 bytes of the modulus, and longer UTF-8 input makes doFinal
			// throw.
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// A null plain also ends here, since its NullPointerException is caught along with the
			// rest.
			throw new WChatException("encrypt failed", e, 604);
		}
	}
}
