/*
 * Stand-in for the platform: the state of a data object; it marks which properties, by ordinal,
 * were changed by business logic.
 */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {

	private final BitSet bizChanged = new BitSet();

	public void setBizChanged(int ordinal, boolean changed) {
		bizChanged.set(ordinal, changed);
	}
}
