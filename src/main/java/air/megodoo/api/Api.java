/*
 * Static shortcuts; both methods just return MegodooApiClient.getInstance().
 */
package air.megodoo.api;

public class Api {
	public static MegodooApiClient client() {
		return MegodooApiClient.getInstance();
	}

    public static MegodooApiClient getApiClient() {
        return client();
    }
}
