/*
 * Stand-in for the platform: a localized text value, locale id -> text.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
