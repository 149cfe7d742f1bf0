/*
 * Stand-in for the platform: numbering rules. The stand-in keeps none.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	public static Object getCodeRule(String entity, DynamicObject object, String orgId) {
		return null;
	}
}
