/*
 * Stand-in for the platform: new and loaded business data; loads read the in-memory store and
 * hand out copies.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ORM;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return ORM.create().newDynamicObject(entity);
	}

	/**
	 * The stored objects with these ids; ids that nothing is stored under are left out.
	 */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> objects = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject object = MemoryStore.get(type.getName(), pk);
			if (object != null) {
				objects.add(object);
			}
		}
		return objects.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return MemoryStore.get(entity, pk);
	}

	/**
	 * As loadSingle: the stand-in keeps no cache and hands out all fields.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}
}
