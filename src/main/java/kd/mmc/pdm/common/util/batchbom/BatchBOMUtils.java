/*
 * Matching and checking helpers for BOM batch maintenance. A pdm parameter lists extra unique
 * fields as a JSON object of field key to display name, and its keys drive copying values between
 * rows and comparing them, with references compared by primary key. Other helpers keep only the
 * selected fields that the BOM's entry type has, pick a change row's invalid date, test a date
 * against a row's validity window, and find components repeated once an ECO BOM is generated.
 */
package kd.mmc.pdm.common.util.batchbom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.parameter.ParameterServiceHelper;

/**
 * BOM批量维护工具
 */
public class BatchBOMUtils {

	/**
	 * PDM参数：批量维护匹配分录时额外比较的字段，JSON对象，字段标识 -> 字段名称
	 */
	private static final String PARAM_EXTUNIQUEFIELDS = "batchbomextuniquefields";

	/**
	 * 额外的唯一性字段，字段标识 -> 字段名称；未设置时为空
	 */
	public static Map<String, String> getParamExtUniqueFields() {
		Object value = ParameterServiceHelper.getParameter("pdm", 0L, PARAM_EXTUNIQUEFIELDS);
		// An unset value gives a new empty map; a set value is parsed by fastjson into a
		// LinkedHashMap, which keeps the key order of the JSON text.
		if (value == null) {
			return new LinkedHashMap<>(4);
		}
		return JSON.parseObject(value.toString(), new TypeReference<LinkedHashMap<String, String>>() {
		});
	}

	/**
	 * 额外唯一性字段的标识
	 */
	public static List<String> getExtFields(Map<String, String> extUniqueFields) {
		return new ArrayList<>(extUniqueFields.keySet());
	}

	/**
	 * 把来源行的额外唯一性字段值复制到目标行
	 */
	public static void setExtFieldValue(Map<String, String> extUniqueFields, DynamicObject target, DynamicObject source) {
		for (String field : extUniqueFields.keySet()) {
			target.set(field, source.get(field));
		}
	}

	/**
	 * 两行的额外唯一性字段值是否都相同，引用对象按主键比较
	 */
	public static boolean checkExtUniqueFieldValue(Map<String, String> extUniqueFields, DynamicObject entry,
			DynamicObject otherEntry) {
		for (String field : extUniqueFields.keySet()) {
			// Objects.equals treats two absent values as equal, so rows that both lack a field
			// still match on it.
			if (!Objects.equals(getCompareValue(entry.get(field)), getCompareValue(otherEntry.get(field)))) {
				return false;
			}
		}
		return true;
	}

	private static Object getCompareValue(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	/**
	 * 选中的字段中BOM分录存在的字段，保持原顺序
	 */
	public static List<String> getModifyFieldList(List<String> modifyFiledList, DynamicObject bomObj) {
		DataEntityPropertyCollection properties = bomObj.getDynamicObjectCollection("entry").getDynamicObjectType()
				.getProperties();
		// Keeps the caller's order; for example, entryqty together with a name the entry type
		// lacks yields only entryqty.
		return modifyFiledList.stream().filter(properties::containsKey).collect(Collectors.toList());
	}

	/**
	 * 变更行的失效日期，为空时取生效日期
	 */
	public static Date getInvalidityDateFromChangeEntry(DynamicObject changeEntry) {
		Date invalidDate = changeEntry.getDate("entryinvaliddate");
		return invalidDate == null ? changeEntry.getDate("entryvaliddate") : invalidDate;
	}

	/**
	 * 失效日期是否在BOM分录的生失效时间范围之内
	 */
	public static boolean checkInvalidDate(DynamicObject bomEntry, Date invalidDate) {
		// Both ends are inclusive, so a date equal to entryinvaliddate counts as inside.
		return !invalidDate.before(bomEntry.getDate("entryvaliddate"))
				&& !invalidDate.after(bomEntry.getDate("entryinvaliddate"));
	}

	/**
	 * 校验工程变更BOM生成后是否存在重复的组件：新增或修改后的行（模式A、C）之间，以及与未被失效、修改的BOM分录之间比较。
	 * 校验维度为A时只比较组件，否则比较组件、版本、辅助属性和配置号；特征项按特征比较。
	 *
	 * @return 重复组件的提示信息，无重复时返回空串
	 */
	public static String repeatAddEcoEntrys(DynamicObjectCollection ecoBomEntrys, DynamicObjectCollection bomEntrys,
			String checkRepeat, String verifyDimension, String changeType) {
		String uniqueField = "F".equals(changeType) || "H".equals(changeType) ? "featuretype" : "entrymaterialid";
		// BOM rows that any ECO row refers to through entrybomentryid count as changed and are
		// left out of the baseline, so re-adding an expired component is not a repeat.
		Set<Long> changedBomEntryIds = ecoBomEntrys.stream().map(entry -> entry.getLong("entrybomentryid"))
				.collect(Collectors.toSet());
		Set<String> keys = new HashSet<>();
		for (DynamicObject bomEntry : bomEntrys) {
			if (!changedBomEntryIds.contains(bomEntry.getLong("id"))) {
				keys.add(getRepeatKey(bomEntry, uniqueField, verifyDimension));
			}
		}
		Set<String> repeatNumbers = new LinkedHashSet<>();
		for (DynamicObject ecoBomEntry : ecoBomEntrys) {
			String entryMode = ecoBomEntry.getString("entrymode");
			String key = getRepeatKey(ecoBomEntry, uniqueField, verifyDimension);
			// Only modes A and C are checked. add returns false when the key is already in the
			// baseline or came from an earlier A or C row, so new rows that repeat each other are
			// caught too.
			if (("A".equals(entryMode) || "C".equals(entryMode)) && key != null && !keys.add(key)) {
				repeatNumbers.add(ecoBomEntry.getDynamicObject(uniqueField).getString("number"));
			}
		}
		if (repeatNumbers.isEmpty()) {
			return "";
		}
		return String.format(ResManager.loadKDString("组件“%1$s”在BOM中重复。", "BatchBOMUtils_0", "mmc-pdm-common"),
				String.join("、", repeatNumbers));
	}

	/**
	 * 比较用的键；没有组件（特征项为特征）的行不参与比较，返回null
	 */
	private static String getRepeatKey(DynamicObject entry, String uniqueField, String verifyDimension) {
		DynamicObject item = entry.getDynamicObject(uniqueField);
		if (item == null) {
			return null;
		}
		// For example, material 5 with version 2 and no auxiliary property or configured code
		// gives 5 under dimension A and 5_2_null_null otherwise.
		String key = String.valueOf(item.getPkValue());
		if ("entrymaterialid".equals(uniqueField) && !"A".equals(verifyDimension)) {
			key = key + "_" + getCompareValue(entry.get("entryversion")) + "_" + getCompareValue(entry.get("entryauxproperty"))
					+ "_" + getCompareValue(entry.get("entryconfiguredcode"));
		}
		return key;
	}
}
