package unnamed;

/**
 * Receives the result of a request.
 *
 */
public interface ResultListener {
	/**
	 * Implementations may throw, so callers must catch around the notification.
	 */
	public void onComplete(int status, String resultText,
		RequestFactory request, Object userdata)
		throws Exception;
}
