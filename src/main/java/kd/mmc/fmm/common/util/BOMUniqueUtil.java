/*
 * Reads an org's pdm parameter repvalidemode as a boolean through String.valueOf and parseBoolean,
 * so only the text true in any case yields true and an unset value yields false.
 */
package kd.mmc.fmm.common.util;

import kd.bos.servicehelper.parameter.ParameterServiceHelper;

/**
 * BOM唯一性相关参数
 */
public class BOMUniqueUtil {

	/**
	 * 组织参数：失效组件时是否校验替代组
	 */
	private static final String PARAM_REPVALIDEMODE = "repvalidemode";

	/**
	 * 组织的替代校验参数，未设置时为false
	 *
	 * @param orgId 组织
	 */
	public static boolean getRepValideMode(Long orgId) {
		Object value = ParameterServiceHelper.getParameter("pdm", orgId, PARAM_REPVALIDEMODE);
		return Boolean.parseBoolean(String.valueOf(value));
	}
}
