package test;

/**
 * Client ids made from an app id: the version number, then the app id as 8 hex digits.
 */
public class ClientID {

	public enum IDVersion {
		V1
	}

	public static String generateClientID(IDVersion version, int appid) {
		return (version.ordinal() + 1) + String.format("%08x", appid);
	}
}
