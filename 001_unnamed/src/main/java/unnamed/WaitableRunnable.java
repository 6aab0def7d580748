package unnamed;

/**
 * A worker body that can be put to sleep and woken. timeoutMillis holds the mode it was made
 * with (1 = poll loop, 2 = send loop); signalled tells the loop to end.
 */
public abstract class WaitableRunnable implements Runnable {

	public int timeoutMillis;
	public volatile boolean signalled;
	public long lastUpdate;

	public WaitableRunnable(int mode) {
		this.timeoutMillis = mode;
	}

	/** Ends the loop: sets signalled and wakes a waiting worker. */
	public final synchronized void wake() {
		this.signalled = true;
		notifyAll();
	}

	/** Waits until notified, or at most ms milliseconds (0 waits without limit). */
	public final synchronized void await(int ms) {
		try {
			if (ms > 0) {
				wait(ms);
			} else {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}

	/** Wakes a waiting worker without ending its loop. */
	public final synchronized void notifyWaiters() {
		notifyAll();
	}
}
