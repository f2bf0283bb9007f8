package unnamed;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class WakelockPlusMessages_gKt {

	/**
	 * Converts a throwable into the list form [code, message, details] sent back over the channel.
	 */
	public static final List<Object> wrapError(Throwable exception) {
		if (exception instanceof WakelockPlusFlutterError) {
			return CollectionsKt.listOf(((WakelockPlusFlutterError) exception).getCode(),
					exception.getMessage(), ((WakelockPlusFlutterError) exception).getDetails());
		} else {
			// Other throwables use the class name as the code, and the cause and stack trace as
			// the details.
			return CollectionsKt.listOf(exception.getClass().getSimpleName(), exception.toString(),
					"Cause: " + exception.getCause() + ", " + "Stacktrace: " + Log.getStackTraceString(exception));
		}
	}

	/**
	 * Wraps a successful result in a single-element list.
	 */
	public static final List<Object> wrapResult(Object result) {
		return CollectionsKt.listOf(result);
	}
}
