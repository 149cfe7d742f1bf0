/*
 * Builds the text of a batch maintenance log: one line per change row with its sequence, its
 * component number and the selected fields' values. After that comes one line per BOM listing its
 * expired replace-group rows, first from the map keyed by BOM id and then from the map keyed by
 * BOM number. The whole text goes into one log field and its first 255 characters into another.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 批量维护页面操作工具：把变更内容写入批量维护日志
 */
public class BatchBomPageOPUtils {

	/**
	 * 日志显示内容的最大长度，完整内容写入保存字段
	 */
	private static final int CONTENT_MAX_LENGTH = 255;

	/**
	 * key 是bom ID，value 是失效的替代组分录
	 */
	private Map<Long, List<DynamicObject>> replacePlanBomEntryMap;

	/**
	 * key 是bom 编码，value 是失效的替代组分录
	 */
	private Map<String, List<DynamicObject>> bomEcoEntryRepalceMap;

	public BatchBomPageOPUtils(Map<Long, List<DynamicObject>> replacePlanBomEntryMap,
			Map<String, List<DynamicObject>> bomEcoEntryRepalceMap) {
		this.replacePlanBomEntryMap = replacePlanBomEntryMap;
		this.bomEcoEntryRepalceMap = bomEcoEntryRepalceMap;
	}

	/**
	 * 写入变更内容：每个变更行一行（序号、组件编码、选中字段的值），再按BOM列出失效的替代组分录
	 *
	 * @param changeFiedList   选中的字段
	 * @param changeEntrys     变更行
	 * @param logObj           批量维护日志
	 * @param contentField     显示内容字段，截取前255个字符
	 * @param saveContentField 保存完整内容的字段
	 */
	public void writeModifyContent(List<String> changeFiedList, DynamicObjectCollection changeEntrys,
			DynamicObject logObj, String contentField, String saveContentField) {
		StringBuilder content = new StringBuilder();
		for (DynamicObject changeEntry : changeEntrys) {
			DataEntityPropertyCollection properties = changeEntry.getDynamicObjectType().getProperties();
			content.append(String.format(ResManager.loadKDString("第%1$s行组件“%2$s”", "BatchBomPageOPUtils_0",
					"mmc-pdm-formplugin"), changeEntry.getLong("seq"),
					MMCUtils.getDynamicObjectStringData(changeEntry.getDynamicObject("entrymaterialid"), "number")));
			for (String field : changeFiedList) {
				// 子分录不写入内容
				if (!properties.containsKey(field) || changeEntry.get(field) instanceof DynamicObjectCollection) {
					continue;
				}
				// The field key, not a display name, is written, with its value as text from
				// getValueText.
				content.append("，").append(field).append("：").append(getValueText(changeEntry.get(field)));
			}
			content.append("\n");
		}
		// Both maps must be non-null because their entry sets are read; an empty map adds no
		// lines.
		this.appendReplaceGroupContent(content, replacePlanBomEntryMap);
		this.appendReplaceGroupContent(content, bomEcoEntryRepalceMap);
		String text = content.toString();
		logObj.set(saveContentField, text);
		// The cut counts UTF-16 chars: a 407-char text keeps its first 255, and a 255-char text is
		// stored whole.
		logObj.set(contentField, text.length() > CONTENT_MAX_LENGTH ? text.substring(0, CONTENT_MAX_LENGTH) : text);
	}

	private void appendReplaceGroupContent(StringBuilder content, Map<?, List<DynamicObject>> bomEntryMap) {
		for (Entry<?, List<DynamicObject>> entry : bomEntryMap.entrySet()) {
			String numbers = entry.getValue().stream()
					.map(row -> MMCUtils.getDynamicObjectStringData(row.getDynamicObject("entrymaterialid"), "number"))
					.collect(Collectors.joining("、"));
			// The key is printed through %s, so a Long id and a String number both appear as plain
			// text.
			content.append(String.format(ResManager.loadKDString("BOM“%1$s”失效的替代组分录：%2$s", "BatchBomPageOPUtils_1",
					"mmc-pdm-formplugin"), entry.getKey(), numbers)).append("\n");
		}
	}

	private String getValueText(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getString("number");
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		}
		return value == null ? "" : value.toString();
	}
}
