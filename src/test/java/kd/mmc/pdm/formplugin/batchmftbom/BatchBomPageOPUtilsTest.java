/*
 * Checks writeModifyContent: each change row lists the selected fields it has, in the given order,
 * each BOM gets a line of expired replace-group rows, and the display field is cut at 255
 * characters.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchBomPageOPUtilsTest {

	private static DynamicObject material(String number) {
		DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
		material.set("number", number);
		return material;
	}

	@Test
	public void writeModifyContentWritesEachRowAndTheExpiredGroupsAndCutsTheContent() {
		DynamicObjectCollection changes = BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbom")
				.getDynamicObjectCollection("changeentry");
		DynamicObject change = changes.addNew();
		change.set("seq", 1);
		change.set("entrymaterialid", material("C1"));
		change.set("entryqty", new BigDecimal("2"));
		change.set("entryversion", BusinessDataServiceHelper.newDynamicObject("pdm_version"));
		change.getDynamicObject("entryversion").set("number", "V1");
		DynamicObject expired = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom").getDynamicObjectCollection("entry").addNew();
		expired.set("entrymaterialid", material("R1"));
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbomlog");

		// The expired row is listed twice, so R1 appears twice in the BOM line.
		new BatchBomPageOPUtils(new HashMap<>(), Collections.singletonMap("B1", Arrays.asList(expired, expired)))
				.writeModifyContent(Arrays.asList("entryqty", "entryversion", "qtyentry", "seq"), changes, log, "content", "savecontent");
		String text = "第1行组件“C1”，entryqty：2，entryversion：V1，seq：1\nBOM“B1”失效的替代组分录：R1、R1\n";
		assertEquals(text, log.getString("savecontent"));
		assertEquals(text, log.getString("content"));

		// Together with the original this makes 11 identical rows of 37 characters each, 407 in
		// all, well past the 255 cut.
		for (int i = 0; i < 10; i++) {
			changes.add(change);
		}
		// Empty maps add no replace-group lines, so the length comes from the row lines alone.
		new BatchBomPageOPUtils(new HashMap<>(), new HashMap<>())
				.writeModifyContent(Arrays.asList("entryqty", "entryversion"), changes, log, "content", "savecontent");
		assertEquals(11 * "第1行组件“C1”，entryqty：2，entryversion：V1\n".length(), log.getString("savecontent").length());
		assertEquals(log.getString("savecontent").substring(0, 255), log.getString("content"));
	}
}
