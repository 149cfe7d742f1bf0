/*
 * Null-safe field readers: each returns a default when the object is null, an empty string for
 * text, null for references and 0 for integers. The integer reader narrows getLong to int, so
 * values beyond int range wrap.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态实体取值工具：对象为空时返回默认值
 */
public class MMCUtils {

	/**
	 * 取文本值，对象或值为空时返回空串
	 */
	public static String getDynamicObjectStringData(DynamicObject obj, String field) {
		String value = obj == null ? null : obj.getString(field);
		return value == null ? "" : value;
	}

	/**
	 * 取引用对象，对象为空时返回null
	 */
	public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String field) {
		return obj == null ? null : obj.getDynamicObject(field);
	}

	/**
	 * 取整数值，对象或值为空时返回0
	 */
	public static int getDynamicObjectIntegerData(DynamicObject obj, String field) {
		return obj == null ? 0 : (int) obj.getLong(field);
	}
}
