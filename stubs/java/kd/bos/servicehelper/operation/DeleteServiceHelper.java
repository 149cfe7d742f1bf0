/*
 * Stand-in for the platform: deletes stored objects from the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DeleteServiceHelper {

	public static void delete(DynamicObjectType type, Object[] pks) {
		for (Object pk : pks) {
			MemoryStore.remove(type.getName(), pk);
		}
	}
}
