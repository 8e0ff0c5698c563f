package air.megodoo.api;

/**
 * An API failure: code is the server's errorCode, or -1 (parse/transport) and -2 (entry deleted)
 * from the client. Inside this package the name shadows java.lang.Error.
 */
public class Error {
	private int code;
	private String message;

	public Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
