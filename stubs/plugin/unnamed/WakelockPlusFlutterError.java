// Stand-in for the plugin host's error class (outside code that no registry serves): the error that a
// plugin channel sends back as [code, message, details]. Only the members WakelockPlusMessages_gKt calls.
package unnamed;

public class WakelockPlusFlutterError extends RuntimeException {

	private final String code;
	private final Object details;

	public WakelockPlusFlutterError(String code, String message, Object details) {
		super(message);
		this.code = code;
		this.details = details;
	}

	public String getCode() {
		return code;
	}

	public Object getDetails() {
		return details;
	}
}
