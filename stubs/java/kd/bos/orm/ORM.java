/*
 * Stand-in for the platform: creates typed data objects and ids.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(DynamicObjectType.of(entity));
	}

	public long genLongId(String entity) {
		return ID.genLongId();
	}
}
