/*
 * Stand-in for the platform: transactions over the in-memory store (kd.bos.orm.MemoryStore).
 */
package kd.bos.db.tx;

public class TX {

	private static TXHandle current;

	/**
	 * Opens a transaction: the store's saves and deletes until its close are undone when it is
	 * marked for rollback.
	 */
	public static TXHandle required() {
		current = new TXHandle();
		return current;
	}

	/**
	 * The open transaction, or null.
	 */
	public static TXHandle current() {
		return current;
	}

	static void end() {
		current = null;
	}
}
