/*
 * Stand-in for the platform: the rows of a localized-text property, one row per locale.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public LocaleDynamicObjectCollection() {
	}

	public LocaleDynamicObjectCollection(DynamicObjectType rowType) {
		super(rowType);
	}
}
