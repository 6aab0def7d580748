/*
 * Holds up to two items, read as AppContext, plus an HttpConnectionManager state machine started
 * on construction; isIdle is true when no non-null item is active.
 */
package unnamed;

public final class ObjectList {
	public Object[] items = new Object[2];
	public final HttpConnectionManager stateMachine = HttpConnectionManager.getInstance(this);
	public ObjectList() {
		this.stateMachine.start();
	}

	public final void start() {
		stateMachine.stop();
	}

	public final boolean isIdle() {
		for (int i = 0; i < this.items.length; i++) {
			if (items[i] == null) {
				continue;
			}
			if (((AppContext)items[i]).isActive()) {
				return false;
			}
		}
		return true;
	}
}
