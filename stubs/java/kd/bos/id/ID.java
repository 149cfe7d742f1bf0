/*
 * Stand-in for the platform: unique long ids.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

	private static final AtomicLong LAST = new AtomicLong(100000L);

	public static long genLongId() {
		return LAST.incrementAndGet();
	}
}
