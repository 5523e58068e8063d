package matrix.sdk.util;

/**
 * Desktop stand-in for the Android application context; the SDK only passes it along.
 */
public class Context {

	private static final Context applicationContext = new Context();

	public static Context getApplicationContext() {
		return applicationContext;
	}
}
