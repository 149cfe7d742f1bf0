/*
 * Stand-in for the platform: transactions over the in-memory store (kd.bos.orm.MemoryStore).
 */
package kd.bos.db.tx;

public class TX {

	private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	/**
	 * Opens a transaction: the store's saves and deletes until its close are undone when it is
	 * marked for rollback.
	 */
	public static TXHandle required() {
		CURRENT.set(new TXHandle());
		return CURRENT.get();
	}

	/**
	 * The open transaction of this thread, or null.
	 */
	public static TXHandle current() {
		return CURRENT.get();
	}

	static void end() {
		CURRENT.remove();
	}
}
