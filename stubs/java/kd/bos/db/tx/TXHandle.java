/*
 * Stand-in for the platform: an open transaction over the in-memory store; it keeps how to undo
 * each change made inside it.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TXHandle implements AutoCloseable {

	private final Deque<Runnable> undo = new ArrayDeque<>();

	private boolean rollback;

	TXHandle() {
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

	/**
	 * Called by the store for each change: how to put back what was there before.
	 */
	public void onRollback(Runnable restore) {
		undo.push(restore);
	}

	@Override
	public void close() {
		TX.end();
		if (rollback) {
			undo.forEach(Runnable::run);
		}
	}
}
