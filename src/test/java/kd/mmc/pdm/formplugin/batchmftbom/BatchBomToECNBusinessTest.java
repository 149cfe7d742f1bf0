/*
 * setUp empties MemoryStore and the recorded extension calls. It then saves a user, makes it
 * current with the new-permission on pdm_bom_eco, and saves the org that every BOM is created
 * under. Each test builds BOMs and change rows with the helpers at the bottom and passes them to
 * run, which saves the BOMs and calls doEcnmodify with the shared messages buffer; the test then
 * reads the saved orders, ECO BOMs and logs back from the store. Rows and log lines are folded
 * into short strings so that a whole outcome is compared in one assertion.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.ParameterServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ext.HandleBatchBomEcoArgs;

/**
 * Calls doEcnmodify as a caller does, on data saved through the save operation, and checks what
 * was saved, the returned product row count and the message buffer.
 */
public class BatchBomToECNBusinessTest {

	/**
	 * Base data that has been saved, keyed by entity and number. JUnit makes a new instance per
	 * test, so each test starts with an empty cache.
	 */
	private final Map<String, DynamicObject> baseData = new HashMap<>();

	private DynamicObject org;

	private final StringBuffer messages = new StringBuffer();

	@Before
	public void setUp() {
		// Cleared first so that stored() sees only what this test saves.
		MemoryStore.clear();
		// Cleared so that the extension test sees only its own call.
		RecordingEcoExt.CALLS.clear();
		DynamicObject user = save("bos_user", "number", "u1");
		RequestContext.getOrCreate().setCurrUserId(user.getLong("id"));
		PermissionServiceHelper.grantNewPermission(user.getLong("id"), "pdm", "pdm_bom_eco");
		org = save("bos_org", "number", "ORG1");
	}

	// ---- the jobs

	@Test
	public void addMakesModeARowsAndOneProductRowPerBom() {
		// The arguments are purpose, configtype, checkrepeat and verifydimension; checkrepeat C
		// refuses a BOM whose ECO BOM repeats a component.
		DynamicObject type = bomType("A", "A", "C", "A");
		DynamicObject bom1 = bom("B1", type, "C", "C1");
		DynamicObject bom2 = bom("B2", type, "C", "C1");
		DynamicObjectCollection changes = changes();
		change(changes, "A", "N1");
		change(changes, "A", "N2");

		// Two BOMs give a count of 2, one product row each, on a single saved change order.
		assertEquals(2, run(param("A"), changes, bom1, bom2));
		List<Long> ecoBomIds = stored("pdm_bom_eco").get(0).getDynamicObjectCollection("pentry").stream()
				.map(row -> row.getLong("ecobomid")).sorted().collect(Collectors.toList());
		List<DynamicObject> ecoBoms = stored("pdm_ecobom");
		// The product rows' ecobomid values and the stored ECO BOM ids must be the same set.
		assertEquals(ecoBomIds, ecoBoms.stream().map(ecoBom -> ecoBom.getLong("id")).sorted().collect(Collectors.toList()));
		for (DynamicObject ecoBom : ecoBoms) {
			assertEquals("A:N1 A:N2", rows(ecoBom));
		}
		assertEquals("A A", logStatuses());
	}

	@Test
	public void modifyMakesBeforeAndAfterRowsWithTheSelectedField() {
		DynamicObject bom = bom("B1", bomType("A", "A", "A", "A"), "C", "C1");
		// The existing row has quantity 1, and the change row asks for 10.
		bom.getDynamicObjectCollection("entry").get(0).set("entryqty", BigDecimal.ONE);
		DynamicObjectCollection changes = changes();
		change(changes, "B", "C1").set("entryqty", BigDecimal.TEN);
		Map<String, Object> param = param("B");
		param.put("modifyFileds", "[\"entryqty_ctrl\"]");

		assertEquals(1, run(param, changes, bom));
		DynamicObject ecoBom = stored("pdm_ecobom").get(0);
		// Mode B is the before row and mode C the after row of the modified component.
		assertEquals("B:C1 C:C1", rows(ecoBom));
		DynamicObjectCollection ecoRows = ecoBom.getDynamicObjectCollection("entry");
		assertEquals(BigDecimal.ONE, ecoRows.get(0).get("entryqty"));
		assertEquals(BigDecimal.TEN, ecoRows.get(1).get("entryqty"));
		long bomEntryId = stored("pdm_mftbom").get(0).getDynamicObjectCollection("entry").get(0).getLong("id");
		// The after row points back at the BOM row it modifies.
		assertEquals(bomEntryId, ecoRows.get(1).getLong("entrybomentryid"));
	}

	@Test
	public void replaceUnderPlanControlReAddsTheGroupUnderANewGroupNumber() {
		DynamicObjectCollection changes = changes();
		replace(changes, "C1", "N1");
		Map<String, Object> param = param("C");
		param.put("replacePlanFlag", "true");

		assertEquals(1, run(param, changes, groupBom("B1", "R1")));
		DynamicObject ecoBom = stored("pdm_ecobom").get(0);
		// C1 and its group member R1 are expired, N1 is added, and R1 is added again alongside it.
		assertEquals("E:C1 A:N1 E:R1 A:R1", rows(ecoBom));
		DynamicObjectCollection ecoRows = ecoBom.getDynamicObjectCollection("entry");
		String newGroup = ecoRows.get(1).getString("entryreplacegroup");
		assertNotEquals("G1", newGroup);
		// The re-added member shares the new row's group number, which differs from G1.
		assertEquals(newGroup, ecoRows.get(3).getString("entryreplacegroup"));
	}

	@Test
	public void replaceWithoutPlanControlLeavesTheNewRowOutsideAnyGroup() {
		DynamicObjectCollection changes = changes();
		replace(changes, "C1", "N1");
		Map<String, Object> param = param("C");
		param.put("replacePlanFlag", "false");

		assertEquals(1, run(param, changes, groupBom("B1", "R1")));
		DynamicObject ecoBom = stored("pdm_ecobom").get(0);
		assertEquals("E:C1 A:N1 E:R1", rows(ecoBom));
		// Without plan control the group member is only expired, and N1 gets no group.
		assertEquals("", ecoBom.getDynamicObjectCollection("entry").get(1).getString("entryreplacegroup"));
	}

	@Test
	public void invalidateExpiresTheRowAndWithReplaceValidationItsGroup() {
		DynamicObject bom = groupBom("B1", "R1");
		addRow(bom.getDynamicObjectCollection("entry"), "C2");
		// With repvalidemode true for the org, expiring C1 also expires R1 from its group, while
		// C2, which is outside the group, stays.
		ParameterServiceHelper.setParameter("pdm", org.getLong("id"), "repvalidemode", true);
		DynamicObjectCollection changes = changes();
		change(changes, "D", "C1");

		assertEquals(1, run(param("D"), changes, bom));
		assertEquals("E:C1 E:R1", rows(stored("pdm_ecobom").get(0)));
	}

	@Test
	public void addFeatureMakesModeARowsOnAFeatureConfiguredBom() {
		// configtype B allows feature rows; with configtype A the same change is refused in
		// rejectedBomsGetALogRowWithTheirMessage.
		DynamicObject bom = bom("B1", bomType("B", "B", "C", "A"), "C", "C1");
		DynamicObjectCollection changes = changes();
		// The row has no component, only a feature type.
		addRow(changes, null).set("featuretype", base("pdm_featuretype", "FT1"));

		assertEquals(1, run(param("F"), changes, bom));
		assertEquals("A:FT1", rows(stored("pdm_ecobom").get(0)));
	}

	@Test
	public void invalidateFeatureMatchesRowsOnFeatureType() {
		DynamicObject bom = bom("B1", bomType("B", "B", "C", "A"), "C", "C1");
		addRow(bom.getDynamicObjectCollection("entry"), null).set("featuretype", base("pdm_featuretype", "FT1"));
		DynamicObjectCollection changes = changes();
		addRow(changes, null).set("featuretype", base("pdm_featuretype", "FT1"));

		assertEquals(1, run(param("H"), changes, bom));
		// H matches the BOM row on its feature type and writes it both as a before row and as an
		// after row.
		assertEquals("B:FT1 C:FT1", rows(stored("pdm_ecobom").get(0)));
	}

	@Test
	public void checkBomMatMftInfoReportsARowWithoutManufacturingInfo() {
		DynamicObject change = changes().addNew();
		change.set("seq", 3);
		// Only entrymaterialid is set and entrymaterial stays empty; the check is expected to
		// report the manufacturing info as missing and return true.
		change.set("entrymaterialid", mat("X1").get("masterid"));
		StringBuilder msg = new StringBuilder();

		assertTrue(BatchBomToECNBusiness.checkBomMatMftInfo(bomType("A", "A", "A", "A"), change, "A", msg));
		assertEquals("新增失败，第3行组件编码[X1]的物料生产信息不存在。", msg.toString());
	}

	@Test
	public void extensionsGetTheSavedOrderAndTheirTextReachesTheMessages() {
		DynamicObjectCollection changes = changes();
		change(changes, "A", "N1");

		run(param("A"), changes, bom("B1", bomType("A", "A", "C", "A"), "C", "C1"));
		assertEquals(1, RecordingEcoExt.CALLS.size());
		HandleBatchBomEcoArgs args = RecordingEcoExt.CALLS.get(0);
		// The extension receives the key and the content of the saved order.
		assertEquals(stored("pdm_bom_eco").get(0).getLong("id"), args.getEcoPK().longValue());
		assertEquals(1, args.getEco().getDynamicObjectCollection("pentry").size());
		// The extension's returned text is the only thing appended to messages.
		assertEquals("[ext pdm_bom_eco]", messages.toString());
	}

	// ---- the rules

	@Test
	public void withoutNewPermissionNothingIsSaved() {
		DynamicObject bom = bom("B1", bomType("A", "A", "C", "A"), "C", "C1");
		DynamicObjectCollection changes = changes();
		change(changes, "A", "N1");
		// Id -1 holds no grant, so the call throws before any log or order is saved.
		RequestContext.getOrCreate().setCurrUserId(-1L);

		assertThrows(KDBizException.class, () -> run(param("A"), changes, bom));
		assertTrue(stored("pdm_batchmftbomlog").isEmpty());
		assertTrue(stored("pdm_bom_eco").isEmpty());
	}

	@Test
	public void rejectedBomsGetALogRowWithTheirMessage() {
		DynamicObject type = bomType("A", "A", "C", "A");
		DynamicObjectCollection changes = changes();
		addRow(changes, null).set("entrymaterialid", mat("N1").get("masterid"));

		// B1 fails as not audited and B2 because the change row lacks manufacturing info. No
		// product row is written, and each BOM gets a log row with status B.
		assertEquals(0, run(param("A"), changes, bom("B1", type, "A", "C1"), bom("B2", type, "C", "C1")));
		assertEquals("B:B1:单据状态不为已审核。 B:新增失败，第1行组件编码[N1]的物料生产信息不存在。", logResults());

		DynamicObjectCollection features = changes();
		addRow(features, null).set("featuretype", base("pdm_featuretype", "FT1"));
		// A feature change on a BOM whose type has configtype A is refused.
		assertEquals(0, run(param("F"), features, bom("B3", type, "C", "C1")));
		assertEquals("B:非特征选配的配置BOM不允许维护选项类。", logResults());
		assertTrue(stored("pdm_bom_eco").isEmpty());
	}

	@Test
	public void rowsEqualToTheProductOrACoProductAreDropped() {
		DynamicObject bom = bom("B1", bomType("A", "A", "C", "A"), "C", "C1");
		bom.getDynamicObjectCollection("copentry").addNew().set("copentrymaterial", mat("CP"));
		DynamicObjectCollection changes = changes();
		// P-B1 is B1's own product and CP is its co-product, so both rows are dropped with a
		// message each, and only N1 reaches the ECO BOM.
		change(changes, "A", "P-B1");
		change(changes, "A", "CP");
		change(changes, "A", "N1");

		assertEquals(1, run(param("A"), changes, bom));
		assertEquals("A:N1", rows(stored("pdm_ecobom").get(0)));
		assertTrue(messages.toString().startsWith("B1：组件编码“P-B1”和BOM“B1”的产品编码不能相同，请修改。\n"
				+ "组件编码或新组件编码“CP”，已在BOM“B1”的联副产品中存在，请修改。\n"));
	}

	@Test
	public void repeatedComponentsAreNotedOrRefusedByTheBomTypePolicy() {
		DynamicObjectCollection changes = changes();
		change(changes, "A", "C1");

		// Both BOMs already hold C1. B1's type has checkrepeat B and B2's has C, so B1 keeps its
		// ECO BOM with a note and B2 is refused.
		assertEquals(1, run(param("A"), changes, bom("B1", bomType("A", "A", "B", "A"), "C", "C1"),
				bom("B2", bomType("A", "A", "C", "A"), "C", "C1")));
		assertEquals(1, stored("pdm_ecobom").size());
		assertEquals("B1", stored("pdm_ecobom").get(0).getString("number"));
		String separator = System.lineSeparator();
		// The success text and the repeat note are joined by the system line separator.
		assertEquals("A:变更成功" + separator + "组件“C1”在BOM中重复。。 B:组件“C1”在BOM中重复。", logResults());
	}

	@Test
	public void aFailedSaveKeepsNothingAndReportsIt() {
		DynamicObjectCollection changes = changes();
		change(changes, "A", "N1");
		Map<String, Object> param = param("A");
		// Without typeObj the change order fails to save.
		param.put("typeObj", null);

		assertEquals(0, run(param, changes, bom("B1", bomType("A", "A", "C", "A"), "C", "C1")));
		assertTrue(stored("pdm_bom_eco").isEmpty());
		assertTrue(stored("pdm_ecobom").isEmpty());
		// The log is saved even though the order is not.
		assertEquals(1, stored("pdm_batchmftbomlog").size());
		assertTrue(messages.toString().startsWith("保存变更单失败：[pdm_bom_eco: type is required.]，涉及到的BOM：B1。"));
		// A failed save calls no extension.
		assertTrue(RecordingEcoExt.CALLS.isEmpty());
	}

	@Test
	public void badEffectiveDateAndNothingToInvalidateThrow() {
		DynamicObject type = bomType("A", "A", "C", "A");
		DynamicObjectCollection changes = changes();
		change(changes, "D", "X9");
		Map<String, Object> param = param("D");

		// X9 is not in the BOM, so there is nothing to expire and the call throws.
		assertThrows(KDBizException.class, () -> run(param, changes, bom("B1", type, "C", "C1")));
		param.put("effectiveDate", "2026/12/01");
		// The same change with an effective date in another pattern also throws.
		assertThrows(KDBizException.class, () -> run(param, changes, bom("B2", type, "C", "C1")));
		assertTrue(stored("pdm_ecobom").isEmpty());
	}

	@Test
	public void invalidateIsRefusedWhenTheDateFallsOutsideAGroupMember() throws ParseException {
		ParameterServiceHelper.setParameter("pdm", org.getLong("id"), "repvalidemode", true);
		DynamicObjectCollection changes = changes();
		// 2100-01-01 is after R1's invalid date of 2099-12-31, so the date falls outside that
		// group member's validity window and B1 is refused.
		change(changes, "D", "C1").set("entryinvaliddate", date("2100-01-01 00:00:00"));

		assertEquals(0, run(param("D"), changes, groupBom("B1", "R1")));
		assertTrue(stored("pdm_ecobom").isEmpty());
		assertTrue(messages.toString().startsWith("B1：失效失败，失效组件“C1”进行了替代，失效时间“2100-01-01 00:00:00”"));
	}

	@Test
	public void repeatedReplacementUnderPlanControlGetsNoProductRow() {
		DynamicObjectCollection changes = changes();
		replace(changes, "C1", "R1");
		Map<String, Object> param = param("C");
		param.put("replacePlanFlag", "true");

		// B1's group G1 already holds R1, so B1 gets no product row and the messages name the
		// repeated replacement. B2's group holds R2, so only B2 gets a product row and an ECO BOM.
		assertEquals(1, run(param, changes, groupBom("B1", "R1"), groupBom("B2", "R2")));
		DynamicObjectCollection pentry = stored("pdm_bom_eco").get(0).getDynamicObjectCollection("pentry");
		assertEquals(1, pentry.size());
		assertEquals("B2", pentry.get(0).getDynamicObject("pentrybom").getString("number"));
		assertEquals(1, stored("pdm_ecobom").size());
		assertTrue(messages.toString().contains("BOM“B1”的替代组“G1”中已存在组件“R1”，不允许重复替代。"));
	}

	@Test
	public void twoUsersAtOnceEachGetTheirOwnProductRows() throws Exception {
		DynamicObject type = bomType("A", "A", "C", "A");
		// The BOMs are saved on this thread before the pool starts.
		Long[][] bomIds = {{save(bom("B1", type, "C", "C1")).getLong("id")},
				{save(bom("B2", type, "C", "C1")).getLong("id"), save(bom("B3", type, "C", "C1")).getLong("id")}};
		ExecutorService users = Executors.newFixedThreadPool(2);
		List<Future<List<Integer>>> results = new ArrayList<>();
		for (Long[] ids : bomIds) {
			DynamicObjectCollection changes = changes();
			change(changes, "A", "N1");
			Map<String, Object> param = param("A");
			// Each thread calls the shared instance 100 times with its own BOM ids, change rows,
			// parameters and message buffer, and every call must return that thread's own count.
			results.add(users.submit(() -> {
				List<Integer> counts = new ArrayList<>();
				for (int i = 0; i < 100; i++) {
					counts.add(BatchBomToECNBusiness.getInstance().doEcnmodify(null, ids, changes, param, new StringBuffer()));
				}
				return counts;
			}));
		}
		users.shutdown();
		// get waits for each thread and rethrows any failure wrapped in ExecutionException.
		assertEquals(Collections.nCopies(100, 1), results.get(0).get());
		assertEquals(Collections.nCopies(100, 2), results.get(1).get());
	}

	// ---- the host's side

	private int run(Map<String, Object> param, DynamicObjectCollection changes, DynamicObject... boms) {
		Long[] bomIds = new Long[boms.length];
		for (int i = 0; i < boms.length; i++) {
			// BOMs are saved only here, so a test may edit a BOM object until it calls run.
			bomIds[i] = save(boms[i]).getLong("id");
		}
		return BatchBomToECNBusiness.getInstance().doEcnmodify(null, bomIds, changes, param, messages);
	}

	private Map<String, Object> param(String changeType) {
		// Each call saves a new bill type.
		DynamicObject billType = save("pdm_billtype", "number", "ECO");
		Map<String, Object> param = new HashMap<>();
		param.put("changetype", changeType);
		param.put("effectiveDate", "2026-12-01 00:00:00");
		param.put("modifyFileds", "[\"entryqty\"]");
		param.put("changeOrg", org.getLong("id"));
		param.put("typeObj", billType);
		param.put("typePK", billType.getLong("id"));
		param.put("version", "A");
		return param;
	}

	private static DynamicObject save(String entity, Object... fieldValues) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
		// The arguments alternate field name and value.
		for (int i = 0; i < fieldValues.length; i += 2) {
			object.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return save(object);
	}

	private static DynamicObject save(DynamicObject object) {
		OperationServiceHelper.executeOperate("save", object.getDataEntityType().getName(), new DynamicObject[]{object},
				OperateOption.create());
		return object;
	}

	private static List<DynamicObject> stored(String entity) {
		return MemoryStore.list(entity);
	}

	private static Date date(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}

	private DynamicObject base(String entity, String number) {
		// The key is the entity plus the number, e.g. bd_materialN1, so each number is saved once
		// per test.
		return baseData.computeIfAbsent(entity + number, key -> save(entity, "number", number));
	}

	/**
	 * The manufacturing info of a material, saved once per number.
	 */
	private DynamicObject mat(String number) {
		DynamicObject material = base("bd_material", number);
		// The mft prefix keeps this key apart from the material's; calling mat(N1) twice returns
		// the same manufacturing info, whose masterid is material N1.
		return baseData.computeIfAbsent("mft" + number, key -> save("bd_materialmftinfo", "masterid", material));
	}

	private static DynamicObject bomType(String purpose, String configType, String checkRepeat, String verifyDimension) {
		return save("pdm_bomtype", "purpose", purpose, "configtype", configType, "checkrepeat", checkRepeat,
				"verifydimension", verifyDimension);
	}

	/**
	 * A BOM of product P-number with one component row.
	 */
	private DynamicObject bom(String number, DynamicObject type, String status, String component) {
		DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
		bom.set("number", number);
		bom.set("status", status);
		bom.set("type", type);
		bom.set("createorg", org);
		// material holds the manufacturing info of P-number, and materialid holds the material it
		// belongs to.
		bom.set("material", mat("P-" + number));
		bom.set("materialid", mat("P-" + number).get("masterid"));
		addRow(bom.getDynamicObjectCollection("entry"), component);
		return bom;
	}

	/**
	 * A BOM whose component C1 and replacement part form replace group G1.
	 */
	private DynamicObject groupBom(String number, String replacement) {
		// verifydimension B compares repeats on component, version, auxiliary property and
		// configured code.
		DynamicObject bom = bom(number, bomType("A", "A", "C", "B"), "C", "C1");
		DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
		entry.get(0).set("entryreplacegroup", "G1");
		DynamicObject replacementRow = addRow(entry, replacement);
		replacementRow.set("entryreplacegroup", "G1");
		replacementRow.set("entryisreplace", true);
		return bom;
	}

	private DynamicObjectCollection changes() {
		return BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbom").getDynamicObjectCollection("changeentry");
	}

	/**
	 * Adds a row valid from 2026-01-01 through 2099-12-31, of the component when it is given.
	 */
	private DynamicObject addRow(DynamicObjectCollection rows, String component) {
		DynamicObject row = rows.addNew();
		// seq is the 1-based position after addNew.
		row.set("seq", rows.size());
		if (component != null) {
			row.set("entrymaterial", mat(component));
			row.set("entrymaterialid", mat(component).get("masterid"));
		}
		try {
			row.set("entryvaliddate", date("2026-01-01 00:00:00"));
			row.set("entryinvaliddate", date("2099-12-31 00:00:00"));
		} catch (ParseException e) {
			// The texts match the pattern; the checked exception is wrapped because addRow
			// declares none.
			throw new IllegalStateException(e);
		}
		return row;
	}

	private DynamicObject change(DynamicObjectCollection changes, String changeType, String component) {
		DynamicObject row = addRow(changes, component);
		row.set("changetype", changeType);
		return row;
	}

	private void replace(DynamicObjectCollection changes, String component, String newComponent) {
		DynamicObject row = change(changes, "C", component);
		row.set("new_entrymaterial", mat(newComponent));
		row.set("new_entrymaterialid", mat(newComponent).get("masterid"));
	}

	/**
	 * The ECO BOM's rows as "entrymode:component" (or feature type), in order.
	 */
	private static String rows(DynamicObject ecoBom) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
			DynamicObject item = row.getDynamicObject("entrymaterialid");
			// Feature rows have no component, so the feature type's number is shown instead.
			item = item == null ? row.getDynamicObject("featuretype") : item;
			rows.add(row.getString("entrymode") + ":" + item.getString("number"));
		}
		return String.join(" ", rows);
	}

	private static List<DynamicObject> lastLogRows() {
		List<DynamicObject> logs = stored("pdm_batchmftbomlog");
		// Takes the last log in the store's list and sorts its rows by bomnum, so the order in
		// which BOMs were processed does not matter.
		return logs.get(logs.size() - 1).getDynamicObjectCollection("logdetailentry").stream()
				.sorted((a, b) -> a.getString("bomnum").compareTo(b.getString("bomnum"))).collect(Collectors.toList());
	}

	private static String logStatuses() {
		return lastLogRows().stream().map(row -> row.getString("changestatus")).collect(Collectors.joining(" "));
	}

	private static String logResults() {
		return lastLogRows().stream().map(row -> row.getString("changestatus") + ":" + row.getString("exeresult"))
				.collect(Collectors.joining(" "));
	}
}
