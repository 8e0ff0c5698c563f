/*
 * Shared key names for passing a URL and title through intent extras.
 */
package air.megodoo;

public class Intents {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
}
