/*
 * Stand-in for the platform: a data object typed by its entity's schema. Each property of the
 * type holds one value; a name the type lacks throws, as on the platform.
 */
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;

	private final Object[] values;

	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		this.values = new Object[type.getProperties().size()];
		for (IDataEntityProperty property : type.getProperties()) {
			values[property.getOrdinal()] = ((DynamicObjectType.Property) property).newValue();
		}
	}

	private int ordinal(String name) {
		IDataEntityProperty property = type.getProperties().get(name);
		if (property == null) {
			throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name + ".");
		}
		return property.getOrdinal();
	}

	public Object get(String name) {
		return values[ordinal(name)];
	}

	public void set(String name, Object value) {
		values[ordinal(name)] = value;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value == null) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public Object getPkValue() {
		return get("id");
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}
}
