/*
 * Stand-in for the chat server's key store: the RSA private key that pairs with the public key in
 * the client's RsaTool, used to decrypt handshake credentials. It belongs to the stand-in only.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class ServerKey {

	private static final String PRIVATE_KEY =
			"MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDJRmhA/+PNdTwfJjr6buikC4X5"
			+ "mdRtoHyqYby5RMsZItLva8/IEPtjsdR9n50gSuzeJHEH4pY6Jfvvg5wPxzqbIS0xpDyP8KAQBune"
			+ "+MnXWD7nzusqNaxURnEe7mEZ03Ifn16YtF/IMwk8ChaOVHJ3lTjkL1bWOKiLbPwwmrHhbJwiC9mK"
			+ "RiLS1qAjSdKaCxrbuQckVn7p960zo3kVyZtBCgEBU7q7QZp2MmeqTwpwJ9h+uGkfnMvRxkVfBXg9"
			+ "Okoij5KsqDlmKwnTJmDH4jlXh0sz0ZEsPLhu/hoq/XOCxc0RejmBKBUg5M2Woth5i60EHwAr4W+9"
			+ "AfR5O8NClBwJAgMBAAECggEARQ9N3SOPr6LOhqeQ6/WbCBJWHT7NVvIOZE2VugHjJ9Q9iN22lOBS"
			+ "yTGuhY37FSXwIQZi7AAwaHI4/8TqCrXio3CeN56xEvhOi0E8BH/bjXJfXx0trjVtVBs5XBIRqhFV"
			+ "YolFpWKaTLBKNloFxD8waVx/gTfG9UjKd9BktW6WoxALrlaP3+4pqe4LztHzJm7S+TsVcLOOuK+P"
			+ "oCU0NZyAeRCO0bQgfOmciDYNHuXGcAbw3vMvB9IeMgCQVQPz1T86MPrjHKMYDf3EO0hKS8cC4eC+"
			+ "WcOQZ4WMLBvfX3Hsz0CP5z0C7ADjo2Nkjctm82mgR8GYHoY5ukx8UP7a/fOj2wKBgQDoxmj/JDNv"
			+ "XhTe06VAlxDLRwQmY45BjgbXHYfGWmq2kkJenLhcKpwsOEPYi6bPXx8BfturPv6ss1XiDLUJssFH"
			+ "V+cW/0yhhB4WTGtadkeC/Nd49SEuAfoDC4Z4RXBH88ZLWO5HrzwWiGq3OqP1lKp7bL8qejs1lF3m"
			+ "g/w8mO+uEwKBgQDdW2rFJkGWYmny2Njjf5DGz68R4U1mkB5wgT1C+5Jfn9ZQ7W2BGwCSHHRY4lHl"
			+ "vbwXd08YOcHorSRi3vZLv01iwvMqQ/w1+ue89wobYp16Gjs9grUTbpdvsLBITUjcDs8QPcsH1PyI"
			+ "5IaWmtbVHAI9tLPZUBohig0CBvMCnWKg8wKBgQCGeooSTPHCN1JLYW6pIB09syt8miuHR+w/vvm/"
			+ "6GCaVWkui9Aevyc2jNL1ecjHKScakBWMm3o6f+jwDXNRxQnQk8IYESpObauMKl4jBw5NaJF7efLP"
			+ "R6kOtUvclBFIIFfBFAGlPGG0it9MN/6dVGQhpjPS8Ibgb3TIRhwlTh26LQKBgQDW2FjMG3KDPOfq"
			+ "bfAs9u6VGJSqfQv75Ru2RKoqLjSGnYONLrUfHw8xwW5nqtqkasB54jIhqEV9yTdMw204XegFWIRd"
			+ "XHkaB3oPHZNwuwlvrrAa5pdL0gYnwM2Ij4KNG857zA4Yfu/RCkVbPdQQKcw/CfmZjbafIPe5JPeO"
			+ "bSWCYwKBgQDBA8ttIB46OGfvmsH9nYSecRkoPoHomRD6swMDn+94Vucz/a/E8ysOlvssHRli6VNB"
			+ "hM+EGa+zDwYSbg7eHv2DClq1lxaPYHBYym9TuGd+YEczeZ8gMjPY1HRNVLhEAEz2rr6xHCw+C5cu"
			+ "QKi10rGZnUNp1hcFDyOfo7boZS6hiA==";

	/** Decrypts a Base64 credential as sent in a WBasic or WOAuth header. */
	public static String decrypt(String base64) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}
}
