package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.lcdui.Image;

/**
 * Replays a message (message 4107): the first message is dispatched again on a thread of its
 * own; when there is none, or it fails, the second one is dispatched instead.
 */
public final class SyncTask extends Thread {

	private Object[] first;
	private Object[] second;

	public SyncTask(Image icon, int accountIndex, AppContext context, Object extra, Object[] first,
			Object[] second) {
		this.first = first;
		this.second = second;
	}

	public final void run() {
		try {
			if (first != null) {
				MobileClient.engine.dispatch(first);
				return;
			}
		} catch (RuntimeException e) {
		}
		if (second != null) {
			MobileClient.engine.dispatch(second);
		}
	}
}
