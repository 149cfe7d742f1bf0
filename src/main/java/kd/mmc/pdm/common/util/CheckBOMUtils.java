/*
 * Row checks for BOM batch maintenance: a localized label for each change-type code, equality of
 * two rows on component, version, auxiliary property and configured code compared by referenced
 * primary key, a search for such a row in a collection, and a guard against replacing into a
 * replace group that already holds the new component.
 */
package kd.mmc.pdm.common.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * BOM分录校验工具
 */
public class CheckBOMUtils {

	/**
	 * 组件、版本、辅助属性、配置号都相同的两行视为同一组件
	 */
	private static final String[] CONSISTENT_FIELDS = {"entrymaterialid", "entryversion", "entryauxproperty",
			"entryconfiguredcode"};

	/**
	 * 变更类型名称
	 *
	 * @param opKey 变更类型
	 * @return 变更类型名称，未知类型返回空串
	 */
	public String getOpTypeMsg(String opKey) {
		// String.valueOf turns a null code into the text null, so it reaches default instead of
		// throwing from the switch.
		switch (String.valueOf(opKey)) {
			case "A":
				return ResManager.loadKDString("新增", "CheckBOMUtils_0", "mmc-pdm-common");
			case "B":
				return ResManager.loadKDString("修改", "CheckBOMUtils_1", "mmc-pdm-common");
			case "C":
				return ResManager.loadKDString("替代", "CheckBOMUtils_2", "mmc-pdm-common");
			case "D":
				return ResManager.loadKDString("失效", "CheckBOMUtils_3", "mmc-pdm-common");
			case "E":
				return ResManager.loadKDString("重排序", "CheckBOMUtils_4", "mmc-pdm-common");
			case "F":
				return ResManager.loadKDString("新增特征项", "CheckBOMUtils_5", "mmc-pdm-common");
			case "G":
				return ResManager.loadKDString("修改特征项", "CheckBOMUtils_6", "mmc-pdm-common");
			case "H":
				return ResManager.loadKDString("失效特征项", "CheckBOMUtils_7", "mmc-pdm-common");
			default:
				return "";
		}
	}

	/**
	 * 两行的组件、版本、辅助属性和配置号是否都相同，为空视为0
	 */
	public boolean checkTwoEntryConsistent(String opKey, DynamicObject entry, DynamicObject otherEntry) {
		for (String field : CONSISTENT_FIELDS) {
			// getPk returns primitive longs, so != compares values; two rows that both lack
			// entryversion give 0 and 0 and pass on this field.
			if (getPk(entry, field) != getPk(otherEntry, field)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 集合中是否存在与BOM分录一致的行；field不为空时该字段也需相同
	 */
	public boolean checkExistEntry(String opKey, DynamicObject bomEntry, DynamicObjectCollection entrys, String field) {
		if (entrys == null) {
			return false;
		}
		for (DynamicObject entry : entrys) {
			// A given field is compared through a one-entry map keyed by that field, so a
			// reference in it is matched by primary key rather than by object.
			if (checkTwoEntryConsistent(opKey, entry, bomEntry) && (StringUtils.isEmpty(field)
					|| BatchBOMUtils.checkExtUniqueFieldValue(Collections.singletonMap(field, field), entry, bomEntry))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 替代组中已存在变更行的新组件（版本、辅助属性相同）时不允许重复替代，错误信息记入failedMap
	 *
	 * @return 替代组中已有新组件的分录数
	 */
	public int checkBomReplaceEntryNewEntry(DynamicObject bomObj, DynamicObjectCollection bomEntryCol,
			DynamicObject changeEntryObj, String replaceGroup, Map<Long, String> failedMap) {
		int count = 0;
		for (DynamicObject bomEntry : bomEntryCol) {
			// Configured code plays no part here; a row counts when it is in the same replace
			// group and equals the change row's new component, version and auxiliary property.
			if (StringUtils.equals(replaceGroup, bomEntry.getString("entryreplacegroup"))
					&& getPk(bomEntry, "entrymaterialid") == getPk(changeEntryObj, "new_entrymaterialid")
					&& getPk(bomEntry, "entryversion") == getPk(changeEntryObj, "new_entryversion")
					&& getPk(bomEntry, "entryauxproperty") == getPk(changeEntryObj, "new_entryauxproperty")) {
				count++;
			}
		}
		if (count > 0) {
			String msg = String.format(ResManager.loadKDString("BOM“%1$s”的替代组“%2$s”中已存在组件“%3$s”，不允许重复替代。",
					"CheckBOMUtils_8", "mmc-pdm-common"), bomObj.getString("number"), replaceGroup,
					MMCUtils.getDynamicObjectStringData(changeEntryObj.getDynamicObject("new_entrymaterialid"), "number"));
			long bomPk = bomObj.getLong("id");
			String erroMsg = failedMap.get(bomPk);
			// A BOM that already has a message gets this one appended after a newline, so several
			// refusals for one BOM accumulate.
			failedMap.put(bomPk, erroMsg == null ? msg : erroMsg + "\n" + msg);
		}
		return count;
	}

	private static long getPk(DynamicObject entry, String field) {
		DynamicObject value = entry.getDynamicObject(field);
		return value == null ? 0L : value.getLong("id");
	}
}
