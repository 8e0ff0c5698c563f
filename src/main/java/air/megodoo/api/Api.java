package air.megodoo.api;

public class Api {
	public static MegodooApiClient client() {
		return MegodooApiClient.getInstance();
	}
    /**
     * This is a shorthand for client(). Both return MegodooApiClient.getInstance().
     */
    public static MegodooApiClient c() {
        return client();
    }

    public static MegodooApiClient getApiClient() {
        return client();
    }
}
