/*
 * Tests BatchBOMUtils on unsaved in-memory rows. repeatAddEcoEntrys is checked under both verify
 * dimensions, among rows that add lines, and on feature items; the extra unique fields are read
 * from the pdm parameter, then compared and copied.
 */
package kd.mmc.pdm.common.util.batchbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.ParameterServiceHelper;

public class BatchBOMUtilsTest {

	private static DynamicObject item(String entity, long id) {
		DynamicObject item = BusinessDataServiceHelper.newDynamicObject(entity);
		item.set("id", id);
		// The number is the entity name plus the id, such as bd_material1, which the expected
		// messages quote.
		item.set("number", entity + id);
		return item;
	}

	private static DynamicObject row(DynamicObjectCollection rows, String mode, long material, long version) {
		DynamicObject row = rows.addNew();
		// A row's id is its 1-based position, so the second BOM row has id 2, which the E row
		// points at.
		row.set("id", (long) rows.size());
		if (mode != null) {
			row.set("entrymode", mode);
		}
		row.set("entrymaterialid", item("bd_material", material));
		row.set("entryversion", item("pdm_version", version));
		return row;
	}

	private static DynamicObjectCollection rows(String entity) {
		return BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectCollection("entry");
	}

	@Test
	public void repeatAddEcoEntrysComparesOnTheVerifyDimension() {
		DynamicObjectCollection bomRows = rows("pdm_mftbom");
		row(bomRows, null, 1, 1);
		row(bomRows, null, 2, 1);
		DynamicObjectCollection ecoRows = rows("pdm_ecobom");
		row(ecoRows, "A", 1, 2);
		// material 2 is expired by the ECO BOM, so adding it again is no repeat
		row(ecoRows, "E", 2, 1).set("entrybomentryid", 2L);
		row(ecoRows, "A", 2, 2);

		// Dimension A keys on the material alone. BOM row 2 is left out as changed, so the
		// baseline holds only material 1: the first A row repeats it, and material 2 is new.
		assertEquals("组件“bd_material1”在BOM中重复。", BatchBOMUtils.repeatAddEcoEntrys(ecoRows, bomRows, "C", "A", "A"));
		// Dimension B adds the version, so material 1 with version 2 differs from material 1 with
		// version 1.
		assertEquals("", BatchBOMUtils.repeatAddEcoEntrys(ecoRows, bomRows, "C", "B", "A"));
		// rows that add a line are compared with each other too
		row(ecoRows, "C", 2, 2);
		// The C row has the same key as the earlier A row for material 2 with version 2.
		assertEquals("组件“bd_material2”在BOM中重复。", BatchBOMUtils.repeatAddEcoEntrys(ecoRows, bomRows, "C", "B", "A"));
		// feature items are compared on featuretype alone
		bomRows.get(0).set("featuretype", item("pdm_featuretype", 7));
		ecoRows.get(0).set("featuretype", item("pdm_featuretype", 7));
		// Only the first row on each side has a feature type, so those two collide.
		assertEquals("组件“pdm_featuretype7”在BOM中重复。", BatchBOMUtils.repeatAddEcoEntrys(ecoRows, bomRows, "C", "B", "F"));
	}

	@Test
	public void extraUniqueFieldsComeFromThePdmParameter() {
		DynamicObject row = rows("pdm_mftbom").addNew();
		DynamicObject other = rows("pdm_mftbom").addNew();
		row.set("entryqty", BigDecimal.ONE);
		assertTrue(BatchBOMUtils.getParamExtUniqueFields().isEmpty());
		ParameterServiceHelper.setParameter("pdm", 0L, "batchbomextuniquefields", "{\"entryqty\":\"用量\"}");
		try {
			assertEquals(Collections.singletonMap("entryqty", "用量"), BatchBOMUtils.getParamExtUniqueFields());
			assertFalse(BatchBOMUtils.checkExtUniqueFieldValue(BatchBOMUtils.getParamExtUniqueFields(), row, other));
			BatchBOMUtils.setExtFieldValue(BatchBOMUtils.getParamExtUniqueFields(), other, row);
			assertTrue(BatchBOMUtils.checkExtUniqueFieldValue(BatchBOMUtils.getParamExtUniqueFields(), other, row));
		} finally {
			// Reset in finally so that a failed assertion does not leave the parameter set for
			// other tests.
			ParameterServiceHelper.setParameter("pdm", 0L, "batchbomextuniquefields", null);
		}
	}
}
