/*
 * Resolves an org's default ECO type by reading the pdm parameter defaultecotype. When it is set,
 * that id is loaded as a pdm_ecotype from the cache with only id, number, name, adjustacttime and
 * useorg; when it is unset the method returns null without loading anything.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.ParameterServiceHelper;

/**
 * 工程变更公共方法
 */
public class EcoUtils {

	/**
	 * 组织参数：默认ECO类型
	 */
	private static final String PARAM_DEFAULTECOTYPE = "defaultecotype";

	/**
	 * 组织参数指定的默认ECO类型，未设置时返回null
	 *
	 * @param orgId 组织
	 */
	public static DynamicObject getDefaultEcoType(Long orgId) {
		Object ecoTypeId = ParameterServiceHelper.getParameter("pdm", orgId, PARAM_DEFAULTECOTYPE);
		if (ecoTypeId == null) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(ecoTypeId, "pdm_ecotype", "id,number,name,adjustacttime,useorg");
	}
}
