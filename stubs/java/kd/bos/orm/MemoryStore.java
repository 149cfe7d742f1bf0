/*
 * Stand-in for the platform's database: saved objects by entity and id, in memory. It keeps and
 * hands out copies, so an object changed after its save or load leaves the store as it was. The
 * host's side lists and clears it. Changes inside an open transaction (kd.bos.db.tx.TX) can be
 * undone. Calls from several threads take turns, as on a database.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;

public class MemoryStore {

	private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new LinkedHashMap<>();

	private static Map<Long, DynamicObject> entity(String entity) {
		return ENTITIES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
	}

	private static Long key(Object pk) {
		return Long.valueOf(String.valueOf(pk));
	}

	/**
	 * A copy of the stored object, or null.
	 */
	public static synchronized DynamicObject get(String entity, Object pk) {
		DynamicObject stored = entity(entity).get(key(pk));
		return stored == null ? null : copy(stored);
	}

	/**
	 * Copies of every object stored under the entity, in the order of their first save.
	 */
	public static synchronized List<DynamicObject> list(String entity) {
		List<DynamicObject> objects = new ArrayList<>();
		entity(entity).values().forEach(stored -> objects.add(copy(stored)));
		return objects;
	}

	public static synchronized void put(String entity, DynamicObject object) {
		change(entity, key(object.getPkValue()), copy(object));
	}

	public static synchronized void remove(String entity, Object pk) {
		change(entity, key(pk), null);
	}

	public static synchronized void clear() {
		ENTITIES.clear();
	}

	private static void change(String entity, Long pk, DynamicObject object) {
		Map<Long, DynamicObject> objects = entity(entity);
		DynamicObject before = object == null ? objects.remove(pk) : objects.put(pk, object);
		if (TX.current() != null) {
			TX.current().onRollback(() -> {
				synchronized (MemoryStore.class) {
					if (before == null) {
						objects.remove(pk);
					} else {
						objects.put(pk, before);
					}
				}
			});
		}
	}

	/**
	 * A deep copy: rows, referenced objects and localized values are copied too.
	 */
	public static DynamicObject copy(DynamicObject source) {
		DynamicObject target = new DynamicObject(source.getDynamicObjectType());
		for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
			target.set(property.getName(), copyValue(source.get(property.getName())));
		}
		return target;
	}

	private static Object copyValue(Object value) {
		if (value instanceof DynamicObject) {
			return copy((DynamicObject) value);
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) value;
			DynamicObjectCollection copies = rows instanceof LocaleDynamicObjectCollection
					? new LocaleDynamicObjectCollection(rows.getDynamicObjectType())
					: new DynamicObjectCollection(rows.getDynamicObjectType());
			rows.forEach(row -> copies.add(copy(row)));
			return copies;
		}
		if (value instanceof OrmLocaleValue) {
			OrmLocaleValue copy = new OrmLocaleValue();
			copy.putAll((OrmLocaleValue) value);
			return copy;
		}
		return value;
	}
}
