/*
 * Example: one batch change end to end. It does the host's part through the platform's stand-in
 * (the current user and the new-permission on pdm_bom_eco, an org, base data and two audited BOMs
 * saved by the save operation), asks BatchBomToECNBusiness to add two components to both BOMs and
 * prints what the store then holds.
 */
package kd.mmc.pdm.formplugin.batchmftbom.example;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.formplugin.batchmftbom.BatchBomToECNBusiness;

public class BatchBomToECNExample {

	/**
	 * Pattern that addRow uses to parse its fixed validity dates; a text that does not match makes
	 * parse throw ParseException, which main passes on.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws Exception {
		// The user is made current before both the grant and doEcnmodify;
		// withoutNewPermissionNothingIsSaved shows the call throwing KDBizException when the
		// current user lacks this grant.
		DynamicObject user = save("bos_user", "number", "admin");
		RequestContext.getOrCreate().setCurrUserId(user.getLong("id"));
		PermissionServiceHelper.grantNewPermission(user.getLong("id"), "pdm", "pdm_bom_eco");
		DynamicObject org = save("bos_org", "number", "ORG01");
		// With checkrepeat C, a component repeated in the generated ECO BOM gets the BOM refused;
		// verifydimension A compares repeats on the component alone.
		DynamicObject bomType = save("pdm_bomtype", "number", "BT01", "purpose", "A", "checkrepeat", "C",
				"verifydimension", "A");
		// The bill type goes into the parameters twice, as the object under typeObj and as its id
		// under typePK.
		DynamicObject billType = save("pdm_billtype", "number", "ECO01");

		Long[] bomIds = new Long[2];
		for (int i = 0; i < bomIds.length; i++) {
			DynamicObject product = material("P" + i);
			DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
			bom.set("number", "BOM-P" + i);
			// Status C is the audited state; the tests show a BOM in status A being rejected as
			// not audited.
			bom.set("status", "C");
			bom.set("type", bomType);
			bom.set("createorg", org);
			bom.set("material", product);
			// material holds the manufacturing info object, while materialid holds the material it
			// points to through masterid.
			bom.set("materialid", product.get("masterid"));
			addRow(bom.getDynamicObjectCollection("entry"), 1, material("C" + i));
			// Read after save, so the id is the one the save operation leaves on the object.
			bomIds[i] = save(bom).getLong("id");
		}

		// Only the change-entry collection of an unsaved batch header is used; the header itself
		// is never saved.
		DynamicObjectCollection changeEntrys = BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbom")
				.getDynamicObjectCollection("changeentry");
		addRow(changeEntrys, 1, material("N1")).set("changetype", "A");
		addRow(changeEntrys, 2, material("N2")).set("changetype", "A");

		Map<String, Object> param = new HashMap<>();
		param.put("changetype", "A");
		// Must match yyyy-MM-dd HH:mm:ss; badEffectiveDateAndNothingToInvalidateThrow expects
		// KDBizException from a run whose date is in another pattern.
		param.put("effectiveDate", "2026-12-01 00:00:00");
		param.put("modifyFileds", "[\"entryqty\"]");
		param.put("changeOrg", org.getLong("id"));
		param.put("typeObj", billType);
		param.put("typePK", billType.getLong("id"));
		param.put("version", "A");
		StringBuffer messages = new StringBuffer();
		// The first argument is null; the returned count of product rows is expected to be 2 here,
		// one per BOM, and any notes land in messages.
		int productRows = BatchBomToECNBusiness.getInstance().doEcnmodify(null, bomIds, changeEntrys, param, messages);

		System.out.println("product rows: " + productRows);
		System.out.println("messages: " + messages);
		// Each product row links a source BOM to its generated ECO BOM through ecobomid.
		for (DynamicObject eco : MemoryStore.list("pdm_bom_eco")) {
			System.out.println("order " + eco.getLong("id") + " (org " + eco.getDynamicObject("org").getString("number") + ")");
			for (DynamicObject pentry : eco.getDynamicObjectCollection("pentry")) {
				System.out.println("  product row: BOM " + pentry.getDynamicObject("pentrybom").getString("number")
						+ ", ECO BOM " + pentry.getLong("ecobomid"));
			}
		}
		for (DynamicObject ecoBom : MemoryStore.list("pdm_ecobom")) {
			System.out.println("ECO BOM " + ecoBom.getLong("id") + " of " + ecoBom.getString("number"));
			for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
				System.out.println("  seq " + row.getLong("seq") + ", entrymode " + row.getString("entrymode")
						+ ", component " + row.getDynamicObject("entrymaterialid").getString("number"));
			}
		}
	}

	/**
	 * Adds a component row valid through 2099.
	 */
	private static DynamicObject addRow(DynamicObjectCollection rows, int seq, DynamicObject mftInfo) throws Exception {
		DynamicObject row = rows.addNew();
		row.set("seq", seq);
		row.set("entrymaterial", mftInfo);
		// entrymaterial gets the manufacturing info and entrymaterialid gets its masterid, the
		// same split the BOM header uses.
		row.set("entrymaterialid", mftInfo.get("masterid"));
		row.set("entryvaliddate", FORMAT.parse("2026-01-01 00:00:00"));
		row.set("entryinvaliddate", FORMAT.parse("2099-12-31 00:00:00"));
		return row;
	}

	/**
	 * Saves a material and its manufacturing info, and returns the latter.
	 */
	private static DynamicObject material(String number) {
		DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
		material.set("number", number);
		((OrmLocaleValue) material.get("name")).put("zh_CN", "物料" + number);
		DynamicObject mftInfo = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
		// The material is saved first so that masterid refers to a saved record when the
		// manufacturing info is saved.
		mftInfo.set("masterid", save(material));
		return save(mftInfo);
	}

	private static DynamicObject save(String entity, Object... fieldValues) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
		// Arguments alternate field name and value; an odd count makes fieldValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fieldValues.length; i += 2) {
			object.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return save(object);
	}

	private static DynamicObject save(DynamicObject object) {
		// Returns the instance it was given, from which callers read fields such as id after the
		// operation.
		OperationServiceHelper.executeOperate("save", object.getDataEntityType().getName(), new DynamicObject[]{object},
				OperateOption.create());
		return object;
	}
}
