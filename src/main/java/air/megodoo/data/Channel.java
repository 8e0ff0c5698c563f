/*
 * A plain holder filled field by field through setters after the empty constructor, with no checks
 * of any kind, so any string left unset stays null and the id stays zero.
 */
package air.megodoo.data;

/**
 * A channel from get-user-channels with the user's subscription and notification flags.
 */
public class Channel {
	private int channelId;
	private String channelName;
	private String channelLogoUrl;
	private String channelNick;
	/**
	 * Both flags start false, so a channel whose flags are never set reads as not subscribed and
	 * as not sending notifications.
	 */
	private boolean isSubscribe = false;
	private boolean isSendNotifs = false;

	public Channel() {
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getChannelLogoUrl() {
		return channelLogoUrl;
	}

	public void setChannelLogoUrl(String channelLogoUrl) {
		this.channelLogoUrl = channelLogoUrl;
	}

	public void setChannelNick(String channelNick) {
		this.channelNick = channelNick;
	}

	public boolean isSubscribe() {
		return isSubscribe;
	}

	public void setIsSubscribe(boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public boolean isSendNotifs() {
		return isSendNotifs;
	}

	public void setSendNotifs(boolean isSendNotifs) {
		this.isSendNotifs = isSendNotifs;
	}
}
