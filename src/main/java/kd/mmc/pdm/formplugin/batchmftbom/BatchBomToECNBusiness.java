/*
 * Turns one batch-maintenance request on manufacturing BOMs into a single engineering change
 * order. doEcnmodify loads the chosen BOMs and drops those that fail status, type or material
 * checks. It then dispatches on the change type to build one pdm_ecobom copy per remaining BOM,
 * whose entry rows describe expired, before, after or new component lines. Each kept ECO BOM
 * becomes a product row of the order header through proBomMap, and the ECO BOMs and a batch log
 * are saved in one transaction. Extensions run only when every save succeeds. Per-call results
 * live in instance maps (failedMap, repeatS, proBomMap and the replace maps), which doEcnmodify
 * resets at its start.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ext.HandleBatchBomEcoArgs;
import kd.mmc.pdm.business.ext.IHandleBatchBomEcoExt;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * 产品数据批量变更为ECN
 *
 */
public class BatchBomToECNBusiness {

	private static final Log logger = LogFactory.getLog(BatchBomToECNBusiness.class);
	/**
	 * Single instance handed out by getInstance; every caller works on the same maps and flags
	 * below, so doEcnmodify lets one call in at a time.
	 */
	private static volatile BatchBomToECNBusiness batchBomToECNBusiness = null;
	/**
	 * Maps each generated ECO BOM id to the source BOM it copies. createProductInfo turns every
	 * pair into one product row of the change order, so the number of pairs left here is the
	 * product row count that doEcnmodify returns.
	 */
	private Map<Long, DynamicObject> proBomMap = new HashMap(100);
	/**
	 * key bomid,value errorinfo
	 */
	private Map<Long, String> failedMap = new HashMap(100);
	/**
	 * Ids of BOMs whose duplicate check reported repeats under the allow-with-message policy.
	 * Their failedMap text is shown in the log as a success note and is left out of the error text
	 * returned to the caller.
	 */
	private Set<Long> repeatS = new HashSet(100);
	/**
	 * Formats the effective date inside per-BOM messages, using the same pattern doEcnmodify
	 * parses from the request.
	 */
	SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Read from the request on every doEcnmodify call. When true, a replaced line keeps its
	 * replace group on the new row and repeated replacement is checked; when false the new row
	 * leaves the group.
	 */
	private boolean replacePlanFlag = false;

	/**
	 * key是bom ID，value 是是否重复替代标志
	 */
	private Map<Long, Boolean> repeatBomEntryReplaceMap = new HashMap<>(16);

	/**
	 * key 是bom 编码，value 是ECN执行数据
	 */
	private Map<String, List<DynamicObject>> bomEcoEntryRepalceMap = new HashMap<>(32);

	/**
	 * Handed, together with bomEcoEntryRepalceMap, to BatchBomPageOPUtils when the log content is
	 * written.
	 */
	private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(32);

	/**
	 * Entity whose id sequence genReplaceGroupNo draws on when it builds a new replace group
	 * number.
	 */
	private static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

	/**
	 * 缓存替代时更新的行，方便更新后续的逻辑
	 */
	private Map<Long, DynamicObject> updateRowToEcnRow = new HashMap<>(16);

	/**
	 * Digits only; repeatValidECNBOMEntrys parses a bomid string to long only when it matches this
	 * pattern and otherwise looks up 0.
	 */
	private static final String LONG_FORMAT = "^\\d+$";

	/**
	 * Extra fields that must also be equal before a change row is paired with a BOM entry
	 * (BatchBOMUtils.checkExtUniqueFieldValue); reloaded from parameters at the start of each
	 * doEcnmodify.
	 */
	private Map<String,String> extUniqueFields = new HashMap<>(4);

	/**
	 * Private so that instances come only from getInstance.
	 */
	private BatchBomToECNBusiness() {

	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so all
	 * callers share its per-call maps and flags.
	 */
	public static BatchBomToECNBusiness getInstance() {
		if (batchBomToECNBusiness == null) {
			batchBomToECNBusiness = new BatchBomToECNBusiness();
		}
		return batchBomToECNBusiness;
	}

	/**
	 * 批量维护进行工程变更
	 *
	 * @param dm            IDataModel
	 * @param bomIds        bomid数组
	 * @param changeEntrys  所有变更的组件信息
	 * @param param         变更单信息
	 * @param erroMsgStr    错误信息
	 * @return 变更产品行数
	 */
	public synchronized int doEcnmodify(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys,
						   Map<String, Object> param, StringBuffer erroMsgStr) {

		// 检查工程变更的单据权限
		boolean hasNewPer = hasNewECNPermission();
		// Permission is checked before anything else, so a user who may not add pdm_bom_eco bills
		// gets an exception before any log or order is written.
		if (!hasNewPer) {
			throw new KDBizException(ResManager.loadKDString("变更失败：当前用户没有【工程变更单的】的新增权限。",
					"BatchBomToECNBusiness_0", "mmc-pdm-formplugin"));
		}

		// Clears the results of the previous call on the shared instance, because failedMap,
		// repeatS and the replace maps feed this call's messages, log rows and product rows.
		this.proBomMap.clear();
		this.failedMap.clear();
		this.repeatS.clear();
		this.bomEcoEntryRepalceMap.clear();
		this.repeatBomEntryReplaceMap.clear();
		// Refreshes the extra matching fields used by every comparison in this call.
		extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();

		// 批量维护选组件点确定调用方法处理数据
		if (bomIds != null && changeEntrys != null) {
			// BOMs are keyed by their Long id; every later map lookup by BOM pk depends on that
			// key type.
			Map<Object, DynamicObject> bomMap = this.businessDataLoadBomData(bomIds);
			if (bomMap == null) {
				throw new KDBizException(ResManager.loadKDString("未查到BOM信息。", "BatchBomToECNBusiness_1", "mmc-pdm-formplugin"));
			}
			// filterBomType removes failing BOMs from bomMap and saves a log for them. Its return
			// value is 0, so when every BOM is rejected the call ends here and reports 0 product
			// rows.
			int success = this.filterBomType(bomMap, changeEntrys, param, erroMsgStr);
			if (bomMap.isEmpty()) {
				return success;
			}

			Set<Entry<Object, DynamicObject>> bomSet = bomMap.entrySet();

			// 符合条件进行OP操作
			List<DynamicObject> retEcoBom = new ArrayList<>(100);

			// changetype picks the branch below: A adds, B modifies, C replaces, D invalidates, F
			// adds features and H invalidates features. G, E and unknown codes build nothing.
			String changeType = String.valueOf(param.get("changetype"));
			// 设置生效日期
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// effectiveDate must be text in yyyy-MM-dd HH:mm:ss form; a parse failure is rethrown
			// as KDBizException so nothing is saved.
			Date validateDate = null;
			try {
				validateDate = format.parse(param.get("effectiveDate").toString());
			} catch (ParseException e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}

			// 操作字段 先清除掉后缀
			List<String> modifyFiledList = this.clearModifyFieldSuffix(param);

			// Parsed as a JSON boolean from the parameter's text and false when the key is absent.
			// It is stored on the instance because the replace helpers read it while building
			// rows.
			replacePlanFlag = param.containsKey("replacePlanFlag") ? JSONArray.parseObject(param.get("replacePlanFlag").toString(), Boolean.class) : false;

			// Stays true unless a branch yields no ECO BOM; then only the log is saved and 0 is
			// returned.
			boolean isCreateEco = true;
			switch (changeType) {
				case "A":
					// 新增组件
					retEcoBom = this.addNewEntry(bomSet, changeEntrys, modifyFiledList);
					break;
				case "B":
					// 修改组件
					retEcoBom = this.modifyEntry(bomSet, changeEntrys, modifyFiledList, validateDate);
					if (retEcoBom.isEmpty()) {
						isCreateEco = false;
					}
					break;
				case "C":
					//替代组件
					retEcoBom = this.replaceEntry(bomSet, changeEntrys, modifyFiledList, validateDate);
					if (retEcoBom.isEmpty()) {
						isCreateEco = false;
					}
					break;
				case "D":
					// 失效组件
					retEcoBom = this.invalidateMat(bomSet, changeEntrys, modifyFiledList, validateDate);

					// Invalidation treats an empty result as an error, unless some BOM was
					// withheld because a replace-group member failed the invalid-date check
					// (recorded in repeatBomEntryReplaceMap).
					if (retEcoBom.isEmpty() && repeatBomEntryReplaceMap.isEmpty()) {
						throw new KDBizException(ResManager.loadKDString("修改失败：选择的BOM中，组件不存在或已失效。", "BatchBomToECNBusiness_2",
								"mmc-pdm-formplugin"));
					}
					break;
				case "F":
					// 新增特征项
					retEcoBom = this.addFeatureEntry(bomSet, changeEntrys, modifyFiledList, validateDate, changeType);
					if (retEcoBom.isEmpty()) {
						isCreateEco = false;
					}
					break;
				case "G":
					// 修改特征项
					break;
				case "H":
					// 失效特征项
					retEcoBom = this.deleteEntry(bomSet, changeEntrys, modifyFiledList, validateDate, "H");
					if (retEcoBom.isEmpty()) {
						isCreateEco = false;
					}
					break;
				case "E":
					// 重排序
					break;
				default:
					break;
			}

			// When nothing is to be created, a log covering all remaining BOMs is saved and their
			// failure messages are appended. filterBomType has already saved a separate log for
			// the BOMs it rejected.
			if (!isCreateEco) {
				DynamicObject logObj = this.createLogInfo(changeEntrys, param, bomSet);
				OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog", new DynamicObject[]{logObj}, OperateOption.create());
				this.setMessageInfo(bomSet, erroMsgStr);
				return 0;
			}
			// The duplicate check may remove ECO BOMs from retEcoBom and their product entries
			// from proBomMap. It must therefore run before the header is built, because the
			// header's product rows come from proBomMap.
			repeatValidECNBOMEntrys(retEcoBom, bomMap, changeType);

			// 创建工程变更单表头
			DynamicObject retEcoObj = this.createEcoHeadInfo(param, validateDate);
			// The product row count is the return value: one row per ECO BOM left in proBomMap, or
			// 0 when a save below fails. For example, three BOMs with one removed as a duplicate
			// give 2.
			DynamicObjectCollection pentry = retEcoObj.getDynamicObjectCollection("pentry");
			// 变更产品行数
			int pEntrySize = pentry.size();
			// The log is built here, after the duplicate check, so its per-BOM status and messages
			// include any repeat results.
			DynamicObject logObj = this.createLogInfo(changeEntrys, param, bomSet);

			// Writes each entry field of every ECO BOM back to its current value before the save.
			this.resetECOBomEntryData(retEcoBom);

			List<IOperateInfo> ecoErrorInfo = new ArrayList<>(100);
			// The header is saved outside the transaction below. If any later save fails it is
			// deleted explicitly instead of being rolled back.
			if (!retEcoBom.isEmpty()) {
				OperationResult ecoSaveRet = OperationServiceHelper.executeOperate("save", "pdm_bom_eco",
						new DynamicObject[]{retEcoObj}, OperateOption.create());
				ecoErrorInfo = ecoSaveRet.getAllErrorOrValidateInfo();
			}

			// 在事务中保存工程变更BOM和日志，有错误则回滚
			try (TXHandle h = TX.required();) {
				// ECO BOMs and the log share one required transaction. Any error from the header
				// save, the ECO BOM save or the log save marks the transaction for rollback.
				if (!retEcoBom.isEmpty()) {
					for (DynamicObject ecoBom : retEcoBom) {
						DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
						if (coll == null || coll.isEmpty()) {
							continue;
						}
						for (int i = 0; i < coll.size(); i++) {
							DynamicObject ecoBomEntry = coll.get(i);
							// Every ECO BOM entry starts with estimate status A, continuous point
							// A, estimate allowed, both keys false, zero transfer quantity, and
							// activation and transfer start on the effective date.
							ecoBomEntry.set("estimatestatus", "A");
							ecoBomEntry.set("continuouspoint", "A");
							ecoBomEntry.set("iscanestimate", true);
							ecoBomEntry.set("groupkey", false);
							ecoBomEntry.set("refkey", false);
							ecoBomEntry.set("acttime", validateDate);
							ecoBomEntry.set("transtartdate", validateDate);
							ecoBomEntry.set("tranqty", BigDecimal.ZERO);
						}
					}
					OperationResult ecoBomSaveRet = OperationServiceHelper.executeOperate("save", "pdm_ecobom",
							retEcoBom.toArray(new DynamicObject[retEcoBom.size()]), OperateOption.create());
					List<IOperateInfo> ecoBomErrorInfo = ecoBomSaveRet.getAllErrorOrValidateInfo();
					ecoErrorInfo.addAll(ecoBomErrorInfo);
				}

				OperationResult logSaveRet = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog",
						new DynamicObject[]{logObj}, OperateOption.create());
				List<IOperateInfo> logErrorInfo = logSaveRet.getAllErrorOrValidateInfo();

				ecoErrorInfo.addAll(logErrorInfo);

				if (!ecoErrorInfo.isEmpty()) {
					h.setRollback(true);
				}
			}

			Long ecoPk = retEcoObj.getLong("id");
			// On failure the already saved header is deleted. The message lists all errors and the
			// numbers of every BOM still in bomMap, isCreateEco is cleared so no extension runs,
			// and 0 product rows are reported.
			if (!ecoErrorInfo.isEmpty()) {
				DeleteServiceHelper.delete(retEcoObj.getDataEntityType(), new Object[]{retEcoObj.getPkValue()});
				String bomNumbers = getBomNumber(bomMap);
				erroMsgStr.append(String.format(ResManager.loadKDString("保存变更单失败：%1$s，涉及到的BOM：%2$s。", "BatchBomToECNBusiness_5",
						"mmc-pdm-formplugin"), ecoErrorInfo.toString(), bomNumbers));
				isCreateEco = false;
				ecoPk = 0L;
				pEntrySize = 0;
			}
			// Error lines are appended for every BOM with a failure message, whether or not the
			// order was created.
			this.setMessageInfo(bomSet, erroMsgStr); // 将结果设置到变更日志的界面传值
			// 如果生成变更单成功，开放扩展能力入口
			if (isCreateEco && !retEcoBom.isEmpty()) {
				// Extensions run only after every save succeeded and only when the order was
				// saved; any text they return is appended to the caller's message buffer.
				String extMsg = this.extBatchBOMHandleEcoData(ecoPk, retEcoObj, "pdm_bom_eco");
				logger.info("excute ext info ：eco pk"+ecoPk+", " + extMsg);
				erroMsgStr.append(extMsg);
			}
			return pEntrySize;
		}
		// Null bomIds or changeEntrys do nothing and report 0 product rows.
		return 0;
	}

	/**
	 * Joins the numbers of the BOMs still in bomMap with '、' in map iteration order, skipping null
	 * BOMs and empty numbers; for example, BOMs numbered B1 and B2 give B1、B2.
	 */
	private String getBomNumber(Map<Object, DynamicObject> bomMap) {
		Iterator<Entry<Object, DynamicObject>> iterator = bomMap.entrySet().iterator();
		StringBuilder bomNames = new StringBuilder();
		while (iterator.hasNext()) {
			Entry<Object, DynamicObject> next = iterator.next();
			DynamicObject bomInfo = next.getValue();
			if (bomInfo == null) {
				continue;
			}
			String number = bomInfo.getString("number");
			if(StringUtils.isNotEmpty(number)){
				if(StringUtils.isNotEmpty(bomNames.toString())){
					bomNames.append("、");
				}
				bomNames.append(number);
			}
		}
		return bomNames.toString();
	}


	/**
	 * 生成变更单后操作完数据后扩展点操作
	 * 插件识别：HANDLE_BATCHBOM_ECO
	 *
	 * @param ecoPK 变更单主键
	 * @param retEcoObj 变更单动态实体
	 * @param entityNumber 单据标识
	 */
	private String extBatchBOMHandleEcoData(Long ecoPK, DynamicObject retEcoObj, String entityNumber) {
		// The arguments carry the saved order's pk (0 after a failure), its data and its entity
		// number.
		HandleBatchBomEcoArgs args = new HandleBatchBomEcoArgs(ecoPK, retEcoObj, entityNumber);
		// Proxy over every extension registered under HANDLE_BATCHBOM_ECO.
		PluginProxy<IHandleBatchBomEcoExt> pluginProxy = PluginProxy.create(null, IHandleBatchBomEcoExt.class,
				"HANDLE_BATCHBOM_ECO", null);
		StringBuilder resBuilder = new StringBuilder();
		// callAfter invokes each extension and collects its returned message; an extension
		// reference that is null contributes an empty string.
		List<String> list = pluginProxy.callAfter(ext -> {
			String errorMsg = "";
			if (ext != null) {
				errorMsg = ext.afterHandleBatchBOMEco(args);
			}
			return errorMsg;
		});
		// Non-empty messages are concatenated with no separator; for example, returns "x", "" and
		// "y" give "xy".
		if (list == null || list.isEmpty()) {
			return resBuilder.toString();
		}
		for (int i = 0; i < list.size(); i++) {
			String errorMsg = list.get(i);
			if(StringUtils.isNotEmpty(errorMsg)){
				resBuilder.append(errorMsg);
			}
		}
		return resBuilder.toString();
	}

	/**
	 * 验证包含重复添加的ECN BOM 单体
	 *
	 * @param retEcoBom 变更单的BOM集合
	 * @param bomMap    BOM集合
	 * @param changeType 变更类型
	 */
	private void repeatValidECNBOMEntrys(List<DynamicObject> retEcoBom, Map<Object, DynamicObject> bomMap, String changeType) {

		List<DynamicObject> removeEcoBom = new ArrayList<>(16);
		for (DynamicObject ecoBom : retEcoBom) {

			// bomid holds the source BOM pk that createEcoBom copied. Non-numeric text maps to 0,
			// which finds no BOM, so the ECO BOM is skipped without a check.
			String bomPkValue = ecoBom.getString("bomid");

			long bomPk = StringUtils.isNotEmpty(bomPkValue) && Pattern.matches(LONG_FORMAT, bomPkValue) ? Long.parseLong(bomPkValue) : 0L;

			DynamicObject bom = bomMap.get(bomPk);
			if (bom == null) {
				continue;
			}

			DynamicObjectCollection bomEntryDOC = bom.getDynamicObjectCollection("entry");

			DynamicObjectCollection ecoBomEntryDoc = ecoBom.getDynamicObjectCollection("entry");

			// The BOM type's checkrepeat sets the policy: A skips the check, B keeps the ECO BOM
			// and records a note in failedMap and repeatS, and C removes the ECO BOM and records
			// an error.
			DynamicObject bomType = bom.getDynamicObject("type");
			String checkRepeat = bomType.getString("checkrepeat");

			String verifyDimension = bomType.getString("verifydimension");

			if ("A".equals(checkRepeat)) {
				continue;
			}

			// BatchBOMUtils compares the new ECO rows with the BOM's rows on the type's
			// verification dimension; an empty result means no repeat was reported.
			String errorMsg = BatchBOMUtils.repeatAddEcoEntrys(ecoBomEntryDoc, bomEntryDOC, checkRepeat, verifyDimension, changeType);

			if (StringUtils.isNotEmpty(errorMsg) && "C".equals(checkRepeat)) {
				failedMap.put(bomPk, errorMsg);
				removeEcoBom.add(ecoBom);
			} else if (StringUtils.isNotEmpty(errorMsg) && "B".equals(checkRepeat)) { // 允许保存，提示信息
				failedMap.put(bomPk, errorMsg);
				repeatS.add(bomPk);
			}

		}

		// Removed ECO BOMs are also dropped from proBomMap, whose keys are ECO BOM ids, so the
		// header gets no product row for them.
		if (!removeEcoBom.isEmpty()) {

			retEcoBom.removeAll(removeEcoBom);

			for (DynamicObject ecoBom : removeEcoBom) {
				long ecoBomPk = ecoBom.getLong("id");
				proBomMap.remove(ecoBomPk);

			}
		}

	}

	/**
	 * 重新设置工程变更BOM分录的字段值
	 *
	 * @param retEcoBom
	 */
	private void resetECOBomEntryData(List<DynamicObject> retEcoBom) {

		// Each ECO BOM's entry collection is passed to resetEntryData together with the property
		// list of its row type.
		for (int i = 0; i < retEcoBom.size(); i++) {
			DynamicObject ecoBOM = retEcoBom.get(i);
			DynamicObjectCollection entryDOC = ecoBOM.getDynamicObjectCollection("entry");

			DataEntityPropertyCollection properties = entryDOC.getDynamicObjectType().getProperties();
			if (entryDOC != null) {
				this.resetEntryData(entryDOC, properties);
			}
		}
	}

	/**
	 * Sets every property of every row to the value it already holds, touching only names that the
	 * collection's row type defines.
	 */
	private void resetEntryData(DynamicObjectCollection entryDOC, DataEntityPropertyCollection properties) {
		for (int j = 0; j < entryDOC.size(); j++) {
			DynamicObject entry = entryDOC.get(j);
			for (int k = 0; k < properties.size(); k++) {
				String field = properties.get(k).getName();
				if (StringUtils.isNotEmpty(field) && properties.containsKey(field)) {
					entry.set(field, entry.get(field));
				}
			}
		}
	}

	/**
	 * Reads the modifyFileds JSON array and cuts each name at the first _ctrl, _qty or _set,
	 * tested in that order. For example, entryqty_ctrl becomes entryqty, aux_set_x becomes aux,
	 * and names without these markers pass unchanged.
	 */
	private List<String> clearModifyFieldSuffix(Map<String, Object> param) {
		List<String> modifyFiledList = JSONArray.parseArray(param.get("modifyFileds").toString(), String.class);
		modifyFiledList = modifyFiledList.stream().map(field -> {
			if (field.contains("_ctrl")) {
				return field.substring(0, field.indexOf("_ctrl"));
			} else if (field.contains("_qty")) {
				return field.substring(0, field.indexOf("_qty"));
			} else if (field.contains("_set")) {
				return field.substring(0, field.indexOf("_set"));
			} else {
				return field;
			}
		}).collect(Collectors.toList());
		return modifyFiledList;
	}

	/**
	 * 按bom id 加载BOM数据，key 为bom id
	 *
	 * @param bomIds 批量维护的bom id 集合
	 * @return Map<Object, DynamicObject>
	 */
	private Map<Object, DynamicObject> businessDataLoadBomData(Long[] bomIds) {
		// A fresh pdm_mftbom object is created only to obtain the entity type for loading by id.
		// Null results are skipped, and an empty map is returned when nothing loads.
		DynamicObject mftBom = ORM.create().newDynamicObject("pdm_mftbom");
		DynamicObject[] load = BusinessDataServiceHelper.load(bomIds, mftBom.getDynamicObjectType());
		Map<Object, DynamicObject> bomMap = new HashMap(32);
		if (load == null || load.length == 0) {
			return bomMap;
		}

		for (int i = 0; i < load.length; i++) {
			DynamicObject bom = load[i];
			if (bom == null) {
				continue;
			}
			bomMap.put(bom.getLong("id"), bom);
		}
		return bomMap;
	}

	/**
	 * 将执行结果的数据传递到变更日志 用于界面展示结果
	 *
	 * @param bomSet
	 * @param erroMsgStr
	 */
	private void setMessageInfo(Set<Entry<Object, DynamicObject>> bomSet, StringBuffer erroMsgStr) {
		// Appends "number：message" lines for BOMs that have a failure message, except BOMs in
		// repeatS, whose message is a success note. BOMs without a message add nothing.
		for (Entry<Object, DynamicObject> entry : bomSet) {
			long bomid = Long.parseLong(entry.getKey().toString());
			DynamicObject bomObj = entry.getValue();
			String bomNumber = bomObj == null ? "" : bomObj.getString("number");
			getBomTypeCheckRepeat(bomObj);
			if (!failedMap.containsKey(bomid)) {
				continue;
			}
			String msg = failedMap.get(bomid);
			if (StringUtils.isNotEmpty(msg) && !repeatS.contains(bomid)) {
				erroMsgStr.append(bomNumber).append("：").append(msg).append("\n");
			}
		}
	}

	/**
	 * 过滤掉不满足变更条件的BOM，并保存其变更日志
	 *
	 * @param bomMap
	 *            bom集合
	 * @param changeEntrys
	 * @param param
	 * @param erroMsgStr
	 */
	private int filterBomType(Map<Object, DynamicObject> bomMap, DynamicObjectCollection changeEntrys,Map<String, Object> param, StringBuffer erroMsgStr) {
		// The change type decides which checks apply; sucess is never changed, so the method
		// returns 0.
		String changeTypeParam = String.valueOf(param.get("changetype"));
		int sucess=0;
		Iterator<Entry<Object, DynamicObject>> iterator = bomMap.entrySet().iterator();
		// Gathers only the rejected BOMs; the log saved at the end has one detail row for each of
		// them.
		Set<Entry<Object, DynamicObject>> bomSet = new HashSet<Entry<Object, DynamicObject>>(bomMap.size());
		DynamicObject bomType=null;
		while (iterator.hasNext()) {
			Entry<Object, DynamicObject> next = iterator.next();
			DynamicObject bomInfo = next.getValue();
			if (bomInfo == null) {
				continue;
			}
			Object bomPk = next.getKey();

			boolean isAddEntry = true;

			// True when a feature change (F, G, H) targets a BOM that is not both purpose B and
			// config type B.
			boolean isBomTypeEntryType = this.checkBomTypeEntryType(bomInfo,changeTypeParam);
			bomType = bomInfo.getDynamicObject("type");

			String status = bomInfo.getString("status");
			// Checks run in order and the first that fails rejects the BOM: status other than C
			// (audited), then the feature rule, then the manufacturing-info check for purposes A
			// and C.
			if (!"C".equals(status)) {
				String sourceMsg = ResManager.loadKDString("%s:单据状态不为已审核。", "BatchMFTBomRangeEditPlugin_77",
						"mmc-pdm-formplugin", new Object[]{bomInfo.getString("number")});
				erroMsgStr.append(sourceMsg).append("\n");
				failedMap.put(Long.valueOf(bomPk.toString()), sourceMsg);
				bomSet.add(next);
				isAddEntry=false;
			} else if (isBomTypeEntryType) {
				// 非特征选配的配置BOM不允许维护选项类
				String sourceMsg = ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。",
						"BatchBomToECNBusiness_6", "mmc-pdm-formplugin", new Object[0]);
				erroMsgStr.append(bomInfo.getString("number")).append("：").append(sourceMsg).append("\n");
				failedMap.put(Long.valueOf(bomPk.toString()), sourceMsg);
				bomSet.add(next);
				isAddEntry = false;

			}else if (bomType != null && ("A".equals(bomType.getString("purpose"))||"C".equals(bomType.getString("purpose")))) {
				// BOM类型purpose=A或C进行check物料是否生产信息
				for (int i = 0; i < changeEntrys.size(); i++) {
					// Every change row is checked, so one BOM can collect one message per row
					// lacking manufacturing info.
					DynamicObject changeEntry = changeEntrys.get(i);
					StringBuilder logEntryErrorMsg = new StringBuilder();
					boolean isCheckMatMftInfo = this.checkBomMatMftInfo(bomType, changeEntry, changeTypeParam, logEntryErrorMsg);
					if (isCheckMatMftInfo) {
						String errorInfo = logEntryErrorMsg.toString();
						erroMsgStr.append(bomInfo.getString("number")).append("：").append(errorInfo).append("\n");
						// Messages from several rows are joined with no separator; for example,
						// two failing rows give both texts back to back.
						String msgInfo = failedMap.getOrDefault(Long.valueOf(bomPk.toString()), "");
						failedMap.put(Long.valueOf(bomPk.toString()), msgInfo+errorInfo);
						bomSet.add(next);
						isAddEntry = false;
					}
				}
			}
			// Removing through the iterator shrinks the caller's bomMap, so later steps only see
			// BOMs that passed.
			if (!isAddEntry) {
				// 不符合条件的bom remove掉,不进行变更,反之进行变更
				iterator.remove();
			}
		}
		// The log is saved even when no BOM was rejected; it then has no detail rows.
		DynamicObject logObj = this.createLogInfo(changeEntrys, param, bomSet);
		OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog", new DynamicObject[]{logObj}, OperateOption.create());
		return sucess;
	}

	/**
	 * 检验生产信息相关引用
	 * @param bomTypeDO
	 * @param changeEntry
	 * @param opKey
	 * @param logEntryErrorMsg
	 */
	public static boolean checkBomMatMftInfo(DynamicObject bomTypeDO, DynamicObject changeEntry, String opKey,StringBuilder logEntryErrorMsg) {
		// Returns true when at least one message was appended.
		boolean isCheckMatMftInfo = false;
		// BOM类型
		String purpose = MMCUtils.getDynamicObjectStringData(bomTypeDO, "purpose");

		// 物料生产信息
		DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterial");
		// 组件编码
		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");

		// For purposes A and C a change row without entrymaterial fails; the message cites the
		// row's seq and the number of its entrymaterialid.
		if ("A".equals(purpose) || "C".equals(purpose)) {
			if (entryMaterialDO == null) {
				// 物料生产信息不存在 entrymaterialid
				String materBumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
				int row= MMCUtils.getDynamicObjectIntegerData(changeEntry,"seq");
				isCheckMatMftInfo = true;
				logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码[%3$s]的物料生产信息不存在。","BatchBomToECNBusiness_7",
						"mmc-pdm-formplugin"),new CheckBOMUtils().getOpTypeMsg(opKey), row, materBumber));
			}
		}

		// Replace also checks the new component's manufacturing info, so one row can append two
		// messages.
		if("C".equalsIgnoreCase(opKey)) {
			DynamicObject entryMaterialDONew = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "new_entrymaterial");
			// 组件编码
			DynamicObject materialDONew = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "new_entrymaterialid");
			if ("A".equals(purpose) || "C".equals(purpose)) {
				if (entryMaterialDONew == null) {
					// 物料生产信息不存在 entrymaterialid
					String materBumber = MMCUtils.getDynamicObjectStringData(materialDONew, "number");
					int row= MMCUtils.getDynamicObjectIntegerData(changeEntry,"seq");
					isCheckMatMftInfo = true;
					logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码[%3$s]的物料生产信息不存在。","BatchBomToECNBusiness_7",
							"mmc-pdm-formplugin"),new CheckBOMUtils().getOpTypeMsg(opKey), row, materBumber));
				}
			}
		}
		return isCheckMatMftInfo;
	}
	/**
	 * 特征项变更（F、G、H）时，BOM类型用途与配置类型不同时为B则返回true
	 * @param bomDO
	 * @param changeTypeParam
	 * @return
	 */
	private boolean checkBomTypeEntryType(DynamicObject bomDO, String changeTypeParam) {
		boolean isSuccess = false;
		if (bomDO != null) {
			DynamicObject typeDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "type");
			String purpose = MMCUtils.getDynamicObjectStringData(typeDO, "purpose");
			String configType = MMCUtils.getDynamicObjectStringData(typeDO, "configtype");
			// Only feature changes can fail this test; a null BOM or any other change type returns
			// false.
			if (StringUtils.equals("F", changeTypeParam) || StringUtils.equals("G",changeTypeParam)
					|| StringUtils.equals("H",changeTypeParam)) {
				// Fails unless both purpose and config type are B; for example, purpose B with
				// config type A under F returns true, and filterBomType rejects that BOM.
				if (!StringUtils.equals("B", purpose) || !StringUtils.equals("B", configType)) {
					isSuccess = true;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * 新增特征项
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @return
	 */
	private List<DynamicObject> addFeatureEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate, String opKey) {
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);

		// Every BOM receives one ECO BOM holding all change rows, with no existence check, unless
		// there are no change rows at all.
		for (Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			if (changeEntrys.isEmpty()) {
				continue;
			}
			// With opKey F, createEcoBomEntry takes its default branch, so each change row becomes
			// a new entry with mode A.
			DynamicObject retEcoBom = this.createEcoBom(bomObj, changeEntrys, opKey, modifyFiledList);
			retBom.add(retEcoBom);
		}
		return retBom;
	}

	/**
	 * 过滤掉物料与BOM产品相同的变更行
	 *
	 * @param changeEntrys
	 * @param bomObj
	 * @param opKey
	 * @return
	 */
	private DynamicObjectCollection bomHeadFeatureValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj,
			String opKey) {
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		DynamicObject matInfo = bomObj.getDynamicObject("material");
		long matInfoId = matInfo == null ? 0 : (long) matInfo.getPkValue();

		for (DynamicObject changEntry : changeEntrys) {

			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			long changeEntryMatId = changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue();

			// Rows whose entrymaterial equals the BOM's product are dropped with no message
			// recorded. When both ids are absent, 0 equals 0 and the row is dropped too.
			if (changeEntryMatId == matInfoId) {
				DynamicObject mat = bomObj.getDynamicObject("material");
				String materialNumber = "";
				DynamicObject material = null;
				if (mat != null) {
					material = mat.getDynamicObject("masterid");
				}
				if (material != null) {
					materialNumber = material.getString("number");
				}

			} else {
				existBomEntry.add(changEntry);
			}
		}
		return existBomEntry;
	}

	/**
	 * 失效组件、特征
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param validateDate
	 * @param opKey
	 * @return
	 */
	private List<DynamicObject> deleteEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate, String opKey) {
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			// BOMs without entries are skipped without any message.
			if (bomEntryCol.isEmpty()) {
				continue;
			}

			// isEntryExist records a message and returns false when any change row has no match,
			// so one missing row excludes the whole BOM.
			if (!this.isEntryExist(changeEntrys, bomObj, validateDate, opKey)) {
				continue;
			}

			// Collects copies of the change rows that match entries active at the effective date,
			// each copy carrying the matched entry's id; feature invalidation matches on
			// featuretype.
			DynamicObjectCollection existChangeEntrys = getBOMExistChangeEntrys(changeEntrys, bomEntryCol, opKey,
					validateDate);
			if (!existChangeEntrys.isEmpty()) {
				DynamicObject retEcoBom = this.createEcoBom(bomObj, existChangeEntrys, opKey, modifyFiledList);
				retBom.add(retEcoBom);
			} else {
				// The BOM has entries and every row passed isEntryExist, but no copy survived
				// matching; the message replaces earlier ones for this BOM.
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要失效的组件信息。",
						"BatchBomToECNBusiness_9", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"),
						validateDateStr);
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
			}
		}
		return retBom;
	}

	/**
	 * 校验当前用户是否有工程变更单新增的权限
	 *
	 * @return
	 */
	private boolean hasNewECNPermission() {
		// Checks whether the current user may add pdm_bom_eco bills in the pdm application.
		RequestContext requestContext = RequestContext.getOrCreate();
		Long userId = requestContext.getCurrUserId();

		boolean hasPer = PermissionServiceHelper.hasNewPermission(userId, "pdm", "pdm_bom_eco");
		return hasPer;

	}

	/**
	 * 新增组件
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @return
	 */
	private List<DynamicObject> addNewEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList) {
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			// Rows that use the BOM's own product as component are dropped with a message; rows
			// matching a co-product entry are dropped next. A BOM with no rows left gets no ECO
			// BOM.
			DynamicObjectCollection headValidateCol = this.bomHeadMatValidate(changeEntrys, bomObj, "A");
			// cop 联副产品表的 数据 与新增比较
			DynamicObjectCollection existChangeEntrys = this.copEntryValidate(headValidateCol, bomObj, "A");
			if (!existChangeEntrys.isEmpty()) {
				// Adding does not compare with existing BOM entries; each remaining row becomes a
				// new entry with mode A.
				DynamicObject retEcoBom = this.createEcoBom(bomObj, existChangeEntrys, "A", modifyFiledList);
				retBom.add(retEcoBom);
			}
		}
		return retBom;
	}

	/**
	 * 修改组件
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param validateDate
	 * @return
	 */
	private List<DynamicObject> modifyEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate) {
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");

			if (bomEntryCol.isEmpty()) {
				continue;
			}
			// Every change row must match an active non-replacement entry at the effective date.
			// Otherwise isAllExist has already recorded the missing rows and the BOM is skipped.
			if (!this.isAllExist(changeEntrys, bomObj, validateDate, "B")) {
				continue;
			}
			DynamicObject bomType = bomObj.getDynamicObject("type");
			// purpose decides the compared id in getExistChangeEntrys: B compares entrymaterialid,
			// other purposes compare the master id behind entrymaterial.
			String purpose = bomType == null ? "" : bomType.getString("purpose");
			DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(changeEntrys, bomEntryCol, "B", purpose,
					validateDate);
			if (!existChangeEntrys.isEmpty()) {
				DynamicObject retEcoBom = this.createEcoBom(bomObj, existChangeEntrys, "B", modifyFiledList);
				retBom.add(retEcoBom);
			} else {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要修改的组件信息。",
						"BatchBomToECNBusiness_10", "mmc-pdm-formplugin", new Object[0]),
						bomObj.getString("number"), validateDateStr);
				// No entry matched after filtering; this message replaces any earlier one for the
				// BOM.
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
			}
		}
		return retBom;
	}

	/**
	 * 替换组件
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param validateDate
	 * @return
	 */
	private List<DynamicObject> replaceEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate) {

		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);

		for (Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");

			if (bomEntryCol.isEmpty()) {
				continue;
			}

			// Existence is checked on the old component fields before the new component is
			// validated.
			if (!this.isAllExist(changeEntrys, bomObj, validateDate, "C")) {
				continue;
			}
			// For replace, the product and co-product checks look at the new_ material, version
			// and auxiliary property.
			DynamicObjectCollection validateChangeEntrys = bomHeadMatValidate(changeEntrys, bomObj, "C");

			// cop表分录是否存在replaceEntrys
			DynamicObjectCollection validateCopEntryCol = this.copEntryValidate(validateChangeEntrys, bomObj, "C");

			DynamicObject bomType = bomObj.getDynamicObject("type");
			String purpose = bomType == null ? "" : bomType.getString("purpose");

			// Matching against BOM entries uses the old component fields of the rows that survived
			// both checks.
			DynamicObjectCollection existChangeEntrys = this.getExistChangeEntrys(validateCopEntryCol, bomEntryCol, "C",
					purpose, validateDate);
			// Cleared per BOM before its rows are built, so a row id remembered for one BOM never
			// updates an ECO row of another.
			updateRowToEcnRow.clear();
			if (!existChangeEntrys.isEmpty()) {
				// The selected field list is adjusted for this BOM by BatchBOMUtils before the
				// rows are built.
				List<String> mPropList = BatchBOMUtils.getModifyFieldList(modifyFiledList, bomObj);
				DynamicObject retEcoBom = this.createEcoBom(bomObj, existChangeEntrys, "C", mPropList);
				long bomPk = bomObj.getLong("id");
				// With replace plan control on, a BOM flagged for repeated replacement while its
				// rows were built is left out of the result.
				if (replacePlanFlag && this.repeatBomEntryReplaceMap.containsKey(bomPk)
						&& this.repeatBomEntryReplaceMap.get(bomPk)) {
					continue;
				}
				retBom.add(retEcoBom);
			} else {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要替代的组件信息。",
						"BatchBomToECNBusiness_11", "mmc-pdm-formplugin", new Object[0]),
						bomObj.getString("number"), validateDateStr);
				// Appends to any message already recorded for this BOM by the existence, product
				// or co-product checks, separated by a line break.
				String erroMsg = this.failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg + "\n" + msg;
				} else {
					erroMsg = msg;
				}
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
			}
		}
		return retBom;
	}

	/**
	 * 失效组件
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param validateDate
	 * @return
	 */
	private List<DynamicObject> invalidateMat(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate) {
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");

			if (bomEntryCol.isEmpty()) {
				continue;
			}
			// All change rows must match active non-replacement entries, as for modification.
			if (!this.isAllExist(changeEntrys, bomObj, validateDate, "D")) {
				continue;
			}

			DynamicObject bomType = bomObj.getDynamicObject("type");
			String purpose = bomType == null ? "" : bomType.getString("purpose");
			DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(changeEntrys, bomEntryCol, "D", purpose,
					validateDate);
			if (!existChangeEntrys.isEmpty()) {
				// createEcoBom must run before the check below, because building the rows is what
				// flags a BOM whose replace-group members fail the invalid-date test.
				DynamicObject retEcoBom = this.createEcoBom(bomObj, existChangeEntrys, "D", modifyFiledList);
				long bomPk = bomObj.getLong("id");
				// A flagged BOM is left out; createEcoBom also kept it out of proBomMap, so it
				// gets no product row.
				if (this.repeatBomEntryReplaceMap.containsKey(bomPk) && this.repeatBomEntryReplaceMap.get(bomPk)) {
					continue;
				}
				retBom.add(retEcoBom);
			} else {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要失效的组件信息。",
						"BatchBomToECNBusiness_9", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"),
						validateDateStr);
				// Replaces any earlier message for the BOM.
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
			}
		}
		return retBom;
	}


	/**
	 * 校验组件编码不能与BOM的产品编码相同，过滤掉相同的变更行
	 *
	 * @param changeEntrys
	 * @param bomObj
	 * @return
	 */
	private DynamicObjectCollection bomHeadMatValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj,
													   String changeType) {
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		DynamicObject matInfo = bomObj.getDynamicObject("material");
		long matInfoId = matInfo == null ? 0 : (long) matInfo.getPkValue();

		for (DynamicObject changEntry : changeEntrys) {

			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");

			// For replace, the new material is the one that must differ from the product.
			if ("C".equals(changeType)) {
				changeEntryMat = changEntry.getDynamicObject("new_entrymaterial");
			}
			long changeEntryMatId = changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue();

			// A matching row is dropped and its message replaces the BOM's earlier one, so only
			// the last match is reported. When both ids are absent, 0 equals 0 and the row is
			// dropped.
			if (changeEntryMatId == matInfoId) {
				DynamicObject mat = bomObj.getDynamicObject("material");
				String materialNumber = "";
				DynamicObject material = null;
				if (mat != null) {
					material = mat.getDynamicObject("masterid");
				}
				if (material != null) {
					materialNumber = material.getString("number");
				}
				String errorMsg = getMsgInfo(changeType);
				String msg = String.format(
						ResManager.loadKDString("%1$s组件编码“%2$s”和BOM“%3$s”的产品编码不能相同，请修改。", "BatchBomToECNBusiness_8",
								"mmc-pdm-formplugin", new Object[0]), errorMsg, materialNumber, bomObj.getString("number"));//某组件编码和bom的产品编码不能相同，请修改。
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);

			} else {
				existBomEntry.add(changEntry);
			}
		}
		return existBomEntry;
	}

	/**
	 * 提取 公共信息
	 * @param changeType
	 * @return
	 */
	private String getMsgInfo(String changeType) {
		// Replace messages get the localized prefix meaning "new" before the component code; other
		// types get no prefix.
		String msg = "";
		if ("C".equals(changeType)) {
			msg = ResManager.loadKDString("新", "BatchBomToECNBusiness_26", "mmc-pdm-formplugin", new Object[0]);
		}
		return msg;
	}

	/**
	 * cop 联副产品表的 数据 与新增比较
	 *
	 * @param changeEntrys
	 * @param bomObj
	 * @return
	 */
	private DynamicObjectCollection copEntryValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj,
			String changeType) {
		DynamicObjectCollection copBomEntry = new DynamicObjectCollection();

		DynamicObjectCollection copentryCol = bomObj.getDynamicObjectCollection("copentry");

		// Keeps one message per co-product material even when several change rows hit the same
		// one.
		Set<String> existIdSet = new HashSet(100);
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");

			// Replace compares the new_ material, version and auxiliary property with the
			// co-products.
			if ("C".equals(changeType)) {
				changeEntryMat = changEntry.getDynamicObject("new_entrymaterial");
				changeEntryVer = changEntry.getDynamicObject("new_entryversion");
				changeEntryAux = changEntry.getDynamicObject("new_entryauxproperty");
			}
			long changeEntryMatId = changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue();
			long changeEntryVerId = changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue();
			long changeEntryAuxId = changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue();
			for (int i = 0; i < copentryCol.size(); i++) {
				DynamicObject copEntryBomEntry = copentryCol.get(i);

				DynamicObject entryMat = copEntryBomEntry.getDynamicObject("copentrymaterial");
				long entryMatId = entryMat == null ? 0 : (long) entryMat.getPkValue();
				DynamicObject entryVer = copEntryBomEntry.getDynamicObject("copentryversion");
				long entryVerId = entryVer == null ? 0 : (long) entryVer.getPkValue();

				DynamicObject entryAux = copEntryBomEntry.getDynamicObject("copentryauxproperty");
				long entryAuxpty = entryAux == null ? 0 : (long) entryAux.getPkValue();

				// A row matches when material, version and auxiliary property ids are all equal,
				// absent ones counting as 0. The row is dropped, and the remaining co-products are
				// still scanned.
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
						&& entryAuxpty == changeEntryAuxId) {
					flag = true;
					DynamicObject mat = copEntryBomEntry.getDynamicObject("copentrymaterial");
					if (!existIdSet.contains(mat.getPkValue().toString())) {
						existIdSet.add(mat.getPkValue().toString());

						String msg = String.format(ResManager.loadKDString("组件编码或新组件编码“%1$s”，已在BOM“%2$s”的联副产品中存在，请修改。",
								"BatchBomToECNBusiness_12", "mmc-pdm-formplugin", new Object[0]),
								getMaterialMFTInfoNumber(mat), bomObj.getString("number"));

						String errorMsg = this.failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));

						// Messages for one BOM accumulate, separated by line breaks.
						errorMsg = errorMsg == null ? msg : errorMsg + "\n" + msg;

						this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), errorMsg);
					}
				}
			}
			if (!flag) {
				copBomEntry.add(changEntry);
			}
		}
		return copBomEntry;
	}

	/**
	 * Returns the number of the material's masterid, or an empty string when either object is
	 * null.
	 */
	private String getMaterialMFTInfoNumber(DynamicObject mat) {
		String matNumber = "";
		if (mat != null) {
			DynamicObject masterDO = mat.getDynamicObject("masterid");
			if (masterDO != null) {
				 matNumber = masterDO.getString("number");
			}
		}
		return matNumber;
	}

	/**
	 * 修改 替代 的 组件、物料、辅助属性 和 版本 与bom中的 分录中的 组件 版本 物料辅助属性比较，判断是否都存在，都存在则返回true，否则返回false
	 *
	 * @param changeEntrys 所有的变更的组件
	 * @param bomObj       根据过滤条件查询出来的物料清单BOM
	 * @return boolean
	 */
	private boolean isAllExist(DynamicObjectCollection changeEntrys, DynamicObject bomObj, Date validateDate,
			String changeType) {

		boolean retFlag = true;

		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");

		// Every change row is checked without stopping early. Each missing row appends a message,
		// and the result is false when any row is missing.
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");

			String matNum;
			long changeEntryMatId;
			// The component id comes from entrymaterial when it is set and from entrymaterialid
			// otherwise; the message number follows the same source.
			if (changeEntryMat == null) {
				DynamicObject changeMaterialid = changEntry.getDynamicObject("entrymaterialid");
				changeEntryMatId = changeMaterialid == null ? 0 : (long) changeMaterialid.getPkValue();
				matNum = changeMaterialid == null ? "" : changeMaterialid.getString("number");
			} else {
				changeEntryMatId = changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue();
				matNum = changeEntryMat == null ? ""
						: changeEntryMat.getDynamicObject("masterid").getString("number");
			}
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			long changeEntryVerId = changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue();
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			long changeEntryAuxId = changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue();
			DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
			long changeEntryConigCodetId = changeEntryConigCode == null ? 0 : (long) changeEntryConigCode.getPkValue();

			for (int i = 0; i < bomEntryCol.size(); i++) {
				DynamicObject selectedBomEntry = bomEntryCol.get(i);

				DynamicObject entryMat = selectedBomEntry.getDynamicObject("entrymaterial");
				long entryMatId;
				if (entryMat == null) {
					DynamicObject changeMaterialid = selectedBomEntry.getDynamicObject("entrymaterialid");
					entryMatId = changeMaterialid == null ? 0 : (long) changeMaterialid.getPkValue();
				} else {
					entryMatId = entryMat == null ? 0 : (long) entryMat.getPkValue();
				}
				DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
				long entryVerId = entryVer == null ? 0 : (long) entryVer.getPkValue();
				DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
				long entryAuxpty = entryAux == null ? 0 : (long) entryAux.getPkValue();
				DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
				long entryconfigcodeId = entryConfigCode == null ? 0 : (long) entryConfigCode.getPkValue();
				Date startDate = selectedBomEntry.getDate("entryvaliddate");
				Date endDate = selectedBomEntry.getDate("entryinvaliddate");
				// Entries outside their validity window at the effective date are ignored; for
				// example, an entry whose invalid date lies before the effective date never
				// matches.
				if (validateDate != null && (startDate.after(validateDate) || endDate.before(validateDate))) {
					continue;
				}
				// Entries already marked as replacement parts never match, so only non-replacement
				// entries can be modified, replaced or invalidated.
				boolean entryIsReplace = selectedBomEntry.getBoolean("entryisreplace");
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId && entryAuxpty == changeEntryAuxId
						&& entryconfigcodeId == changeEntryConigCodetId && !entryIsReplace && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, changEntry, selectedBomEntry)) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				// Messages for all missing rows of one BOM are joined with line breaks in
				// failedMap.
				String validateDateStr = formatData.format(validateDate);
				getMsgEntryAbsent(changeType);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要替代的组件“%3$s”，请检查辅助属性、版本、配置号是否一致。",
						"BatchBomToECNBusiness_13", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"),
						validateDateStr,  matNum);
				String erroMsg = this.failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg + "\n" + msg;
				} else {
					erroMsg = msg;
				}
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				retFlag = false;
			}
		}
		return retFlag;
	}

	/**
	 * Returns the operation name from CheckBOMUtils, wrapped in the localized "被" form for
	 * replace.
	 */
	private String getMsgEntryAbsent(String changeType) {
		String opTypeMsg = new CheckBOMUtils().getOpTypeMsg(changeType);
		if ("C".equals(changeType)) {
			opTypeMsg = String.format(ResManager.loadKDString("被%1$s", "BatchBomToECNBusiness_24", "mmc-pdm-formplugin", new Object[0]), opTypeMsg);
		}
		return opTypeMsg;
	}

	/**
	 * 变更的组件或特征与bom分录比较，判断是否都存在，都存在则返回true，否则返回false
	 *
	 * @param changeEntrys 所有的变更的组件
	 * @param bomObj       根据过滤条件查询出来的物料清单BOM
	 * @return boolean
	 */
	private boolean isEntryExist(DynamicObjectCollection changeEntrys, DynamicObject bomObj, Date validateDate,
			String opKey) {
		boolean retFlag = true;
		// Features (F, G, H) are matched on featuretype and all other changes on entrymaterialid.
		String matOrFeature = getUniqueField(opKey);
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");

		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject matOrFeatureDO = changEntry.getDynamicObject(matOrFeature);
			String matNum = matOrFeatureDO == null ? "" : matOrFeatureDO.getString("number");
			Long changeEntryMatId = matOrFeatureDO != null ? matOrFeatureDO.getLong("id") : 0L;
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			long changeEntryVerId = changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue();
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			long changeEntryAuxId = changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue();
			DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
			long changeEntryConigCodetId = changeEntryConigCode == null ? 0 : (long) changeEntryConigCode.getPkValue();

			for (int i = 0; i < bomEntryCol.size(); i++) {
				DynamicObject selectedBomEntry = bomEntryCol.get(i);

				DynamicObject entryMat = selectedBomEntry.getDynamicObject(matOrFeature);
				long entryMatId = entryMat == null ? 0 : (long) entryMat.getPkValue();
				// Feature rows compare only the feature id and the extra unique fields. G ignores
				// the validity window, and the loop keeps scanning after a match.
				if ("F".equals(opKey) || "G".equals(opKey) || "H".equals(opKey)) {
					if (!"G".equals(opKey)) {
						Date startDate = selectedBomEntry.getDate("entryvaliddate");
						Date endDate = selectedBomEntry.getDate("entryinvaliddate");
						if (validateDate != null && (startDate.after(validateDate) || endDate.before(validateDate))) {
							continue;
						}
					}

					if (changeEntryMatId.equals(entryMatId) && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, changEntry, selectedBomEntry)) {
						flag = true;
					}
					continue;
				}
				DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
				long entryVerId = entryVer == null ? 0 : (long) entryVer.getPkValue();
				DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
				long entryAuxpty = entryAux == null ? 0 : (long) entryAux.getPkValue();
				DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
				long entryconfigcodeId = entryConfigCode == null ? 0 : (long) entryConfigCode.getPkValue();
				// Non-feature rows need all four ids and the extra fields to match; E ignores the
				// validity window.
				if (!"E".equals(opKey)) {
					Date startDate = selectedBomEntry.getDate("entryvaliddate");
					Date endDate = selectedBomEntry.getDate("entryinvaliddate");
					if (validateDate != null && (startDate.after(validateDate) || endDate.before(validateDate))) {
						continue;
					}
				}
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId && entryAuxpty == changeEntryAuxId
						&& entryconfigcodeId == changeEntryConigCodetId && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, changEntry, selectedBomEntry)) {
					flag = true;
				}
			}

			if (!flag) {
				String validateDateStr = formatData.format(validateDate);
				getMsgEntryAbsent(opKey);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要替代的组件“%3$s”，请检查辅助属性、版本、配置号是否一致。",
						"BatchBomToECNBusiness_13", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"),
						validateDateStr,  matNum);
				String erroMsg = this.failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg + "\n" + msg;
				} else {
					erroMsg = msg;
				}
				this.failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				retFlag = false;
			}
		}
		return retFlag;
	}

	/**
	 * Selects the field that identifies a row: featuretype for F, G and H, entrymaterialid
	 * otherwise.
	 */
	private String getUniqueField(String opKey) {
		String uniqueField = "";
		if ("F".equals(opKey) || "G".equals(opKey) || "H".equals(opKey)) {
			uniqueField = "featuretype";
		} else {
			uniqueField = "entrymaterialid";
		}
		return uniqueField;
	}

	/**
	 * 反向判断哪些行存在，存在的添加到一个新的集合中并返回，用changeEntrys的数据填充entryMap集合中的数据
	 *
	 * @param changeEntrys
	 * @param bomEntryCol
	 * @return
	 */
	private DynamicObjectCollection getExistChangeEntrys(DynamicObjectCollection changeEntrys,
			DynamicObjectCollection bomEntryCol, String changeType, String purpose, Date validateDate) {
		// BOM entries form the outer loop, so the result follows BOM order, and one change row
		// matching two entries yields two copies.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject selectedBomEntry = bomEntryCol.get(i);

			/** 获取当前分录特征字段值 **/
			DynamicObject featureType = selectedBomEntry.getDynamicObject("featuretype");
			// Entries carrying a feature type are never matched here.
			if (featureType == null) {
				// 过滤特征字段值为空的分录数据
				long entryMatId;
				// Purpose B compares entrymaterialid ids; other purposes compare the master id
				// behind entrymaterial. The same rule applies to the change row below.
				if ("B".equals(purpose)) {
					DynamicObject entryMaterialID = selectedBomEntry.getDynamicObject("entrymaterialid");
					entryMatId = entryMaterialID == null ? 0 : entryMaterialID.getLong("id");
				} else {
					DynamicObject entryMat = selectedBomEntry.getDynamicObject("entrymaterial");
					DynamicObject masterID = entryMat == null ? null : entryMat.getDynamicObject("masterid");
					entryMatId = masterID == null ? 0 : masterID.getLong("id");
				}
				DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
				long entryVerId = entryVer == null ? 0 : (long) entryVer.getPkValue();
				DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
				long entryAuxpty = entryAux == null ? 0 : (long) entryAux.getPkValue();
				DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
				long entryconfigcodeId = entryConfigCode == null ? 0 : (long) entryConfigCode.getPkValue();
				Date startDate = selectedBomEntry.getDate("entryvaliddate");
				Date endDate = selectedBomEntry.getDate("entryinvaliddate");
				if (validateDate != null && (startDate.after(validateDate) || endDate.before(validateDate))) {
					continue;
				}
				for (DynamicObject changEntry : changeEntrys) {

					// 根据物料清单BOM的用途取组件物料
					long changeEntryMatId;
					if ("B".equals(purpose)) {
						DynamicObject changeMaterialID = changEntry.getDynamicObject("entrymaterialid");
						changeEntryMatId = changeMaterialID == null ? 0 : changeMaterialID.getLong("id");
					} else {
						DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
						DynamicObject masterID = changeEntryMat == null ? null
								: changeEntryMat.getDynamicObject("masterid");
						changeEntryMatId = masterID == null ? 0 : masterID.getLong("id");
					}
					DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
					long changeEntryVerId = changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue();
					DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
					long changeEntryAuxId = changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue();
					DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
					long changeEntryConigCodetId = changeEntryConigCode == null ? 0
							: (long) changeEntryConigCode.getPkValue();

					if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
							&& entryAuxpty == changeEntryAuxId && entryconfigcodeId == changeEntryConigCodetId && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, changEntry, selectedBomEntry)){
						// The copy takes the BOM entry's id. Later steps find the original entry
						// by this id (createEcoBomEntryInfo, findEntryFromBomEntryCol) and use it
						// as the key in updateRowToEcnRow.
						DynamicObject newChangEntry = this.DynamicObjectCopy(changEntry);
						newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));
						existBomEntry.add(newChangEntry);
					}
				}
			}
		}
		return existBomEntry;
	}

	private DynamicObjectCollection getBOMExistChangeEntrys(DynamicObjectCollection changeEntrys,
			DynamicObjectCollection bomEntryCol, String opKey, Date validateDate) {
		// Features match on featuretype, all other types on entrymaterialid.
		String matOrFeature = getUniqueField(opKey);
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject selectedBomEntry = bomEntryCol.get(i);

			DynamicObject entryMat = selectedBomEntry.getDynamicObject(matOrFeature);
			long entryMatId = entryMat == null ? 0 : (long) entryMat.getPkValue();
			DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
			long entryVerId = entryVer == null ? 0 : (long) entryVer.getPkValue();
			DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
			long entryAuxpty = entryAux == null ? 0 : (long) entryAux.getPkValue();

			DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
			long entryconfigcodeId = entryConfigCode == null ? 0 : (long) entryConfigCode.getPkValue();

			// Reorder and feature modification ignore the validity window; every other type skips
			// entries not active at the effective date.
			if (!"E".equals(opKey) && !"G".equals(opKey)) {
				Date startDate = selectedBomEntry.getDate("entryvaliddate");
				Date endDate = selectedBomEntry.getDate("entryinvaliddate");
				if (validateDate != null && (startDate.after(validateDate) || endDate.before(validateDate))) {
					continue;
				}
			}

			for (DynamicObject changEntry : changeEntrys) {
				DynamicObject changeEntryMat = changEntry.getDynamicObject(matOrFeature);
				long changeEntryMatId = changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue();
				// Feature types match on the feature id plus extra fields only; version, auxiliary
				// property and configuration are not compared.
				if ("F".equals(opKey) || "G".equals(opKey) || "H".equals(opKey)) {
					if (changeEntryMatId == entryMatId && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, selectedBomEntry, changEntry)) {
						DynamicObject newChangEntry = this.DynamicObjectCopy(changEntry);
						newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));
						existBomEntry.add(newChangEntry);
					}
					continue;
				}

				DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
				long changeEntryVerId = changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue();
				DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
				long changeEntryAuxId = changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue();
				DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
				long changeEntryConigCodetId = changeEntryConigCode == null ? 0
						: (long) changeEntryConigCode.getPkValue();

				// Other types need material, version, auxiliary property and configuration ids
				// plus extra fields to match.
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId && entryAuxpty == changeEntryAuxId
						&& entryconfigcodeId == changeEntryConigCodetId && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, selectedBomEntry, changEntry)) {
					DynamicObject newChangEntry = this.DynamicObjectCopy(changEntry);
					newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));
					existBomEntry.add(newChangEntry);
				}
			}
		}
		return existBomEntry;
	}

	/**
	 * Builds a new object of the same type and sets each property to the source's value. This
	 * gives a separate row object whose id can be changed without touching the change row.
	 */
	private DynamicObject DynamicObjectCopy(DynamicObject changEntry) {
		DynamicObject newChangEntry = new DynamicObject(changEntry.getDynamicObjectType());
		DataEntityPropertyCollection oldProperties = newChangEntry.getDataEntityType().getProperties();
		for (IDataEntityProperty property : oldProperties) {
			newChangEntry.set(property.getName(), changEntry.get(property.getName()));
		}
		return newChangEntry;
	}

	/**
	 * 根据选择的值创建工程变更单
	 *
	 * @param param ECN的信息
	 * @return DynamicObject ECN 单据数据
	 */
	private DynamicObject createEcoHeadInfo(Map<String, Object> param, Date validateDate) {
		// changeOrg must hold a numeric id; it sets the org, the code rule's org and, through
		// createProductInfo, the default ECO type.
		String changeOrgId = String.valueOf(param.get("changeOrg"));
		// 新建工程变更单
		DynamicObject ecoObj = BusinessDataServiceHelper.newDynamicObject("pdm_bom_eco");
		// 变更组织
		Long orgId = Long.valueOf(changeOrgId);
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,number");
		ecoObj.set("org", org);
		ecoObj.set("org_id", orgId);
		// 变更类型
		ecoObj.set("changetype", "A");
		// 单据类型
		ecoObj.set("type", param.get("typeObj"));
		ecoObj.set("type_id", Long.valueOf(param.get("typePK").toString()));
		// 单据状态
		ecoObj.set("billstatus", "A");
		// 生效状态
		ecoObj.set("enable", "0");
		// 控制策略
		ecoObj.set("ctrlstrategy", "5");

		// 创建人
		RequestContext requestContext = RequestContext.getOrCreate();
		Long userId = requestContext.getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		ecoObj.set("creator", user);
		// 组装变更产品内容信息
		this.createProductInfo(param, ecoObj, validateDate, orgId);
		// The code rule is applied to the finished object, product rows included, with the change
		// org id.
		CodeRuleServiceHelper.getCodeRule(ecoObj.getDataEntityType().getName(), ecoObj, changeOrgId);
		ecoObj.set("name", "");
		return ecoObj;
	}

	/**
	 * 创建 产品 内容
	 *
	 * @param param        变更单信息
	 * @param ecoObj       ECO 数据包
	 * @param validateDate 生效日期
	 * @param orgId        变更组织
	 */
	private void createProductInfo(Map<String, Object> param, DynamicObject ecoObj, Date validateDate, Long orgId) {
		String verionCtrl = String.valueOf(param.get("version"));

		DynamicObjectCollection proEntryCol = ecoObj.getDynamicObjectCollection("pentry");
		proEntryCol.getDynamicObjectType().getProperties();
		// One product row per proBomMap entry. The key is the ECO BOM id, written to both ecobomid
		// fields, which links the row to the pdm_ecobom saved later.
		Set<Entry<Long, DynamicObject>> bomSet = proBomMap.entrySet();
		// The default ECO type is fetched once for the org and shared by every product row.
		DynamicObject defEcoType = EcoUtils.getDefaultEcoType(orgId);
		for (Entry<Long, DynamicObject> entry : bomSet) {
			DynamicObject proEntryObj = proEntryCol.addNew();
			long ecobomid = entry.getKey().longValue();
			DynamicObject bomObj = entry.getValue();
			proEntryObj.set("pentrybom", bomObj);
			proEntryObj.set("proentrymaterial", bomObj.get("material"));
			proEntryObj.set("proentrymaterialid", bomObj.get("materialid"));
			proEntryObj.set("bomauxproperty", bomObj.get("auxproperty"));
			// The version control value comes from the request's version parameter, the same for
			// every row.
			proEntryObj.set("entryversioncontrol", verionCtrl);
			proEntryObj.set("pentryoldversion", bomObj.get("version"));
			proEntryObj.set("pentryexecmode", "A");
			proEntryObj.set("pentryvaliddate", validateDate);
			proEntryObj.set("ecobomid", ecobomid);
			proEntryObj.set("ecobomid2", ecobomid);
			proEntryObj.set("ecotype", defEcoType);
			proEntryObj.set("bomtype", ecoObj.get("type"));
		}
	}

	/**
	 * ECOtype 字段信息
	 *
	 * @return
	 */
	private String getEcoTypeField() {
		// Builds the field list "id,number,name,adjustacttime,useorg".
		StringBuilder ecoTypeField = new StringBuilder();
		ecoTypeField.append("id");
		ecoTypeField.append(",number");
		ecoTypeField.append(",name");
		ecoTypeField.append(",adjustacttime");
		ecoTypeField.append(",useorg");
		return ecoTypeField.toString();
	}

	/**
	 * 创建工程变更BOM
	 *
	 * @param bomObj
	 * @param changeEntrys
	 * @param changeType
	 * @param modifyFiledList
	 * @return
	 */
	private DynamicObject createEcoBom(DynamicObject bomObj, DynamicObjectCollection changeEntrys, String changeType,
			List<String> modifyFiledList) {
		// 创建工程变更BOM
		DynamicObject ecoBomObj = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
		// The new id serves both as the ECO BOM id and as its proBomMap key.
		long pkId = ID.genLongId();
		DataEntityPropertyCollection targetHeadProperties = ecoBomObj.getDataEntityType().getProperties();
		DataEntityPropertyCollection bomProperties = bomObj.getDataEntityType().getProperties();
		// Copies every header field that the BOM shares with pdm_ecobom except the entry and
		// co-product collections; the localized text is rebuilt with fresh pkids.
		for (IDataEntityProperty targetHeadProperty : targetHeadProperties) {
			if (!bomProperties.containsKey(targetHeadProperty.getName())
					|| "entry".equals(targetHeadProperty.getName())
					|| "copentry".equals(targetHeadProperty.getName())) {
				continue;
			}
			if ("multilanguagetext".equals(targetHeadProperty.getName())) {
				// 多语言字段特殊处理
				DynamicObjectCollection newLocCol = this.setLocaleString(bomObj, targetHeadProperty.getName());
				ecoBomObj.set(targetHeadProperty.getName(), newLocCol);
				continue;
			}
			ecoBomObj.set(targetHeadProperty.getName(), bomObj.get(targetHeadProperty.getName()));
		}

		// id, status A and bomid are set after the copy so copied values cannot overwrite them;
		// repeatValidECNBOMEntrys uses bomid to find the source BOM.
		ecoBomObj.set("id", pkId);
		ecoBomObj.set("status", "A");
		ecoBomObj.set("bomid", bomObj.getPkValue());

		// 设置分录信息
		DynamicObjectCollection ecoBomEntryCol = this.createEcoBomEntry(bomObj, changeEntrys, ecoBomObj, changeType,
				modifyFiledList);
		ecoBomObj.set("entry", ecoBomEntryCol);
		long bomPk = bomObj.getLong("id");
		// A BOM flagged in repeatBomEntryReplaceMap gets no product row when it is invalidated,
		// or replaced under replace plan control; replaceEntry and invalidateMat leave it out too.
		if (!("D".equals(changeType) && this.repeatBomEntryReplaceMap.containsKey(bomPk)
				&& this.repeatBomEntryReplaceMap.get(bomPk))
				&& !(("C".equals(changeType)) && replacePlanFlag && this.repeatBomEntryReplaceMap.containsKey(bomPk)
				&& this.repeatBomEntryReplaceMap.get(bomPk))) {
			// values().contains prevents a second product row for the same BOM object.
			if (!proBomMap.values().contains(bomObj)) { // 可能存在重复的bom
				proBomMap.put(pkId, bomObj);
			}
		}

		return ecoBomObj;
	}

	/**
	 * 根据变更类型实现不同的创建工程变更BOM分录数据
	 *
	 * @param bomObj
	 * @param changeEntrys
	 * @param ecoBomObj
	 * @param changeType
	 * @param mPropList
	 * @return
	 */
	private DynamicObjectCollection createEcoBomEntry(DynamicObject bomObj, DynamicObjectCollection changeEntrys,
			DynamicObject ecoBomObj, String changeType, List<String> mPropList) {
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
		DynamicObjectCollection ecoBomEntryCol = ecoBomObj.getDynamicObjectCollection("entry");
		// Starts from an empty entry collection, so the ECO BOM holds only rows generated below.
		ecoBomEntryCol.clear();

		// seq numbers the generated rows from 1 in creation order; group handling below may move
		// it forward.
		int seq = 1;
		boolean isRepeat = false;
		DynamicObjectCollection copyChangEntry = null;
		// For replace and invalidation, a clone of the change rows lets the group-expiry step tell
		// which group members are themselves being changed.
		if ("C".equals(changeType) || "D".equals(changeType)) {
			copyChangEntry = (DynamicObjectCollection) changeEntrys.clone();
		}
		for (DynamicObject changeEntryObj : changeEntrys) {

			// 修改组件：生成修改前、修改后两行
			if ("B".equals(changeType)) {
				// Modify makes a before row (mode B) and an after row (mode C) per change row. seq
				// advances by two even when a row is missing; for example, two change rows give
				// seq 1, 2, 3, 4.
				DynamicObject beforeObj = this.createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						changeType);
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}
				seq += 1;
				DynamicObject afterObj = this.createAfterEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						changeType, mPropList);
				if (afterObj != null) {
					afterObj.set("seq", seq);
				}
				seq += 1;
				// 替代组件
			} else if ("C".equals(changeType)) {
				// This id is the BOM entry id the copy received in getExistChangeEntrys. A group
				// member already re-added as an after row is updated in place instead of getting a
				// second pair.
				long bomEntryPk = changeEntryObj.getLong("id");
				if (updateRowToEcnRow.containsKey(bomEntryPk)) {
					// 该行已生成过变更行，直接更新
					DynamicObject lastChangeEcnRow = updateRowToEcnRow.get(bomEntryPk);
					this.updateEcnNewEntryFromChangeEntry(changeEntryObj, lastChangeEcnRow, changeType, mPropList);
				} else {
					// The replaced line is copied with type D, so it becomes an expiry row with
					// mode E.
					DynamicObject beforeObj = this.createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
							"D");
					String beforeReplaceGroup = "";
					if (beforeObj != null) {
						beforeObj.set("seq", seq);
						beforeReplaceGroup = beforeObj.getString("entryreplacegroup");
					}
					seq += 1;
					DynamicObject newObj = this.createNewEcoBomEntry(ecoBomEntryCol, changeEntryObj, changeType, true,
							bomEntryCol, mPropList);
					if (newObj != null) {
						newObj.set("seq", seq);
						//进行替代单的校验，如果有继续替代，或者失效了Bom 分录中重复的替代组，提示不允许重复替代
						if (this.replacePlanFlag && StringUtils.isNotEmpty(beforeReplaceGroup)) {
							// With plan control, the new row joins the old group, a repeated
							// replacement found by CheckBOMUtils flags the BOM, and the group's
							// other members are expired and re-added under a new group.
							newObj.set("entryreplacegroup", beforeReplaceGroup);

							isRepeat = new CheckBOMUtils().checkBomReplaceEntryNewEntry(bomObj, bomEntryCol, changeEntryObj, beforeReplaceGroup, failedMap) > 0;

							// 失效替代组内的其他行
							createExpirBeforeEcoBomEntry(bomObj.getString("number"), beforeReplaceGroup, bomEntryCol,
									ecoBomEntryCol,  changeEntryObj, seq, copyChangEntry, changeType, newObj, mPropList);
							// seq jumps to the entry count so the next change row is numbered
							// after everything the group step appended.
							seq = ecoBomEntryCol.size();
						} else if (!replacePlanFlag && StringUtils.isNotEmpty(beforeReplaceGroup)) {
							//不控制重复替代
							this.clearReplaceGroupInfo(newObj);
							// Without plan control the new row leaves the group, and the current
							// row is removed from the clone so it is not treated as another
							// changed member.
							if (copyChangEntry != null) {
								copyChangEntry.remove(changeEntryObj);
							}
							createExpirBeforeEcoBomEntry(bomObj.getString("number"), beforeReplaceGroup, bomEntryCol,
									ecoBomEntryCol,  changeEntryObj, seq, copyChangEntry, changeType, newObj, mPropList);
							seq = ecoBomEntryCol.size();
						}
					}
					// isRepeat lives outside the loop, so once set it stays true for the rest of
					// this BOM's rows.
					if(isRepeat) {
						this.repeatBomEntryReplaceMap.put(bomObj.getLong("id"), isRepeat);
					}
					seq += 1;
				}
				// 失效组件行
			} else if ("D".equals(changeType)) {
				// Invalidation copies the entry as an expiry row with mode E.
				DynamicObject beforeObj = this.createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						"D");

				if (beforeObj != null) {
					beforeObj.set("seq", seq);
					String beforeReplaceGroup = beforeObj.getString("entryreplacegroup");
					// 失效行属于替代组时，同时失效替代组内的其他行
					if (StringUtils.isNotBlank(beforeReplaceGroup)) {
						// When the line belongs to a replace group, the current row is removed
						// from the clone and seq advances before the group is handled.
						seq += 1;

						if (copyChangEntry != null) {
							copyChangEntry.remove(changeEntryObj);
						}

						// The other group members are expired only when BOMUniqueUtil enables
						// replace validation for the BOM's create org. A member that fails the
						// invalid-date check then flags the BOM.
						if (BOMUniqueUtil.getRepValideMode((Long) bomObj.getDynamicObject("createorg").getPkValue())) {
							isRepeat = createExpirBeforeEcoBomEntry(bomObj.getString("number"), beforeReplaceGroup, bomEntryCol,
									ecoBomEntryCol,  changeEntryObj, seq, copyChangEntry, changeType);

						}
					}


				}

				// A flagged BOM gets an invalidation error naming the row and its invalid date,
				// replacing earlier messages for that BOM.
				if (isRepeat) {
					this.addInvalideErrorMessage(bomObj.getLong("id"), changeEntryObj);
					this.repeatBomEntryReplaceMap.put(bomObj.getLong("id"), isRepeat);
				}

				seq += 1;

				// 重排序、修改特征项不生成分录
			} else if ("E".equals(changeType) || "G".equals(changeType)) {
				// Reorder and feature modification add no rows.
				continue;
				// 失效特征项
			} else if ("H".equals(changeType)) {
				// Feature invalidation makes a before row (mode B) and an after row (mode C); seq
				// advances by two per change row, as for modify.
				DynamicObject beforeObj = this.createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType);
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}
				seq += 1;
				DynamicObject afterObj = this.createAfterEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType, mPropList);
				if (afterObj != null) {
					afterObj.set("seq", seq);
				}
				seq += 1;
			} else {
				// Add and add-feature copy the change row into a new entry with mode A.
				DynamicObject newObj = this.createNewEcoBomEntry(ecoBomEntryCol, changeEntryObj, changeType, false,
						bomEntryCol, mPropList);
				newObj.set("seq", seq);
				seq += 1;
			}
		}
		return ecoBomEntryCol;
	}

	/**
	 * 清除替代组信息
	 *
	 * @param newObj
	 */
	private void clearReplaceGroupInfo(DynamicObject newObj) {
		// Detaches a row from its replace group: empty group number, no replace plan, and the plan
		// main-material flag off.
		newObj.set("entryreplacegroup", "");
		newObj.set("entryreplaceplan", null);
		newObj.set("entryisreplaceplanmm", false);
	}


	/**
	 * Records an error naming the row's entrymaterialid number and the invalid date taken from the
	 * change row, replacing any earlier message for the BOM. The row must have entrymaterialid
	 * set.
	 */
	private void addInvalideErrorMessage(long bomPk, DynamicObject invalidEntryObj) {

		// 失效的日期
		Date invalidityDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(invalidEntryObj);
		// 组件物料编码
		String invalidMatNumber = invalidEntryObj.getDynamicObject("entrymaterialid").getString("number");
		String invalidDateStr = formatData.format(invalidityDate);
		String errorMsg = String.format(ResManager.loadKDString("失效失败，失效组件“%1$s”进行了替代，失效时间“%2$s”不在主料或者替代料的生失效时间范围之内，请检查主料和替代料的生失效时间。",
				"BatchBomToECNBusiness_23", "mmc-pdm-formplugin"), invalidMatNumber, invalidDateStr);
		// 添加错误信息
		this.failedMap.put(bomPk, errorMsg);
	}

	/**
	 * 执行失效任务
	 *
	 * @param bomNumber           BOM编码
	 * @param beforeReplaceGroup  失效替代组号
	 * @param bomEntryCol         BOM 数据包
	 * @param ecoBomEntryCol      ECN Entry
	 * @param changeEntryObj      变更行数据
	 * @param seq
	 * @param copyChangEntry
	 * @param changeType
	 * @return
	 */
	private boolean createExpirBeforeEcoBomEntry(String bomNumber, String beforeReplaceGroup,
			DynamicObjectCollection bomEntryCol, DynamicObjectCollection ecoBomEntryCol,
			DynamicObject changeEntryObj, int seq, DynamicObjectCollection copyChangEntry, String changeType) {
		// Invalidation variant with no new row and an empty field list, so only expiry rows are
		// produced.
		return this.createExpirBeforeEcoBomEntry(bomNumber, beforeReplaceGroup, bomEntryCol, ecoBomEntryCol,
				changeEntryObj, seq, copyChangEntry, changeType, null, new ArrayList<>());

	}

	/**
	 * 执行失效任务
	 *
	 * @param bomNumber           BOM编码
	 * @param beforeReplaceGroup  失效替代组号
	 * @param bomEntryCol         BOM 数据包
	 * @param ecoBomEntryCol      ECN Entry
	 * @param changeEntryObj      变更行数据
	 * @param preSeq
	 * @param copyChangEntry
	 * @param changeType
	 * @param newObject 新行
	 * @param mPropList 选中的字段集合
	 * @return 失效时间校验不通过时返回true
	 */
	private boolean createExpirBeforeEcoBomEntry(String bomNumber, String beforeReplaceGroup,
			DynamicObjectCollection bomEntryCol, DynamicObjectCollection ecoBomEntryCol,
			DynamicObject changeEntryObj, int preSeq, DynamicObjectCollection copyChangEntry, String changeType, DynamicObject newObject, List<String> mPropList) {

		boolean existMulitReplace = false;

		// seq starts at the caller's row number and advances once for every group member found.
		int seq = preSeq;

		List<DynamicObject> ecoBomEntrys = new ArrayList<>(16);

		List<DynamicObject> rmBomEntrys = new ArrayList<>(8);
		// 当前为替代单，新随替代组的数据
		List<DynamicObject> ecnBomNewEntrys = new ArrayList<>(8);
		// 主料进行修改操作的ecn bom数据
		List<DynamicObject> ecnBomMasterReplaceEntrys = new ArrayList<>(8);

		// Every generated row takes the change row's entryvaliddate as its acttime.
		Date entryvaliddate = changeEntryObj.getDate("entryvaliddate");

		for (DynamicObject bomEntry : bomEntryCol) {

			String bomEntryReplaceGroup = bomEntry.getString("entryreplacegroup");
			// Only entries in the same non-blank replace group as the changed line are handled.
			if (!StringUtils.isBlank(bomEntryReplaceGroup)
					&& StringUtils.equals(bomEntryReplaceGroup, beforeReplaceGroup)) {

				// 替代时，被替代件已当作失效件复制到工程变更bom中
				boolean entryIsReplace = bomEntry.getBoolean("entryisreplace");
				if (entryIsReplace) {

					// During invalidation, a replacement member that fails the invalid-date check
					// stops the walk and makes the method return true; rows gathered so far are
					// still processed below.
					if ("D".equals(changeType) && !this.checkReplaceInvalideDate(bomEntry, changeEntryObj)) {
						existMulitReplace = true;
						break;
					}
					// Each replacement member gets an expiry row (mode E). With plan control
					// during replace it is also queued to be re-added under the new group.
					ecoBomEntrys.add(this.createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "E"));

					if (this.replacePlanFlag && "C".equals(changeType)) {
						ecnBomNewEntrys.add(bomEntry);
					}
					rmBomEntrys.add(bomEntry);

					// 没有替代，进行了修改组件操作
				} else {

					// 判断是否在替代时，修改过bomEntry组件
					boolean updateEntry = this.checkBomEntryExistChangeEntry(copyChangEntry, bomEntry, changeEntryObj);

					// During replace, a main member that is not itself changed is expired. With
					// plan control it joins the new group; otherwise it is re-added as a
					// standalone mode-A row outside any group, with its valid date taken from
					// acttime.
					if ("C".equals(changeType) && !updateEntry) {
						ecoBomEntrys.add(this.createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "E"));

						if (this.replacePlanFlag && "C".equals(changeType)) {
							ecnBomNewEntrys.add(bomEntry);
						} else {
							DynamicObject ecoBomAfterEntryObj = this.createEcoBomExpirEntry(bomEntry, ecoBomEntryCol,
									entryvaliddate, seq, "A");
							boolean entryisreplace = bomEntry.getBoolean("entryisreplace");
							if (!entryisreplace) {
								// Remembered by entry id, so a later change row for this member
								// updates the re-added row instead of creating another pair.
								updateRowToEcnRow.put(bomEntry.getLong("id"), ecoBomAfterEntryObj);
							}
							if (ecoBomAfterEntryObj.getDynamicObjectType().getProperties().containsKey("acttime")) {
								// 如果有生效时间的话，就把时间赋上
								ecoBomAfterEntryObj.set("entryvaliddate", ecoBomAfterEntryObj.get("acttime"));
							}
							this.clearReplaceGroupInfo(ecoBomAfterEntryObj);
							ecnBomMasterReplaceEntrys.add(ecoBomAfterEntryObj);
						}
						rmBomEntrys.add(bomEntry);
					} else {

						// During invalidation, an unchanged main member is date-checked and
						// expired like a replacement member.
						if ("D".equals(changeType) && !updateEntry) {
							if ("D".equals(changeType) && !this.checkReplaceInvalideDate(bomEntry, changeEntryObj)) {
								existMulitReplace = true;
								break;
							}
							ecoBomEntrys.add(this.createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "E"));
							rmBomEntrys.add(bomEntry);
						}
					}

				}
				seq++;
			}
		}

		// Expired members leave bomEntryCol, the BOM's loaded entry list, so later change rows of
		// the same BOM can neither match nor expire them again.
		if (!rmBomEntrys.isEmpty()) {
			bomEntryCol.removeAll(rmBomEntrys);
		}

		// 新行的序号放在已生成分录之后
		if (newObject != null) {
			// The new row moves behind every row appended so far; for example, with four rows in
			// the collection, the new row itself included, it gets seq 4.
			seq = ecoBomEntryCol.size();
			newObject.set("seq", seq);
		}

		// rowIndex starts at seq + 1 and incrementAndGet hands out seq + 2 onward. For example,
		// with seq 4 and one main row, that row gets 6 and two group rows then get 7 and 8.
		AtomicInteger rowIndex = new AtomicInteger(seq + 1);

		// 重排主料修改行的序号
		if (!ecnBomMasterReplaceEntrys.isEmpty()) {
			ecnBomMasterReplaceEntrys.stream()
					.forEach(entry -> {
						entry.set("seq", rowIndex.incrementAndGet());
					});
		}

		// 追加替代组数据
		if (!ecnBomNewEntrys.isEmpty()) {
			// One group number is made per call from a new id and seq; the new row and every
			// re-added member share it.
			String replaceGroupNo = genReplaceGroupNo(seq);
			if (newObject != null) {
				newObject.set("entryreplacegroup", replaceGroupNo);
			}
			for (int i = 0; i < ecnBomNewEntrys.size(); i++) {
				DynamicObject ecnBomEntry = ecnBomNewEntrys.get(i);
				boolean entryisreplace = ecnBomEntry.getBoolean("entryisreplace");
				DynamicObject ecoBomEntryObj = this.createEcoBomExpirEntry(ecnBomEntry, ecoBomEntryCol, entryvaliddate,
						rowIndex.get() + (i + 1), "A");
				ecoBomEntryObj.set("entryreplacegroup", replaceGroupNo);
				// Only main members are remembered for later updates; replacement members are not.
				if (!entryisreplace)
					updateRowToEcnRow.put(ecnBomEntry.getLong("id"), ecoBomEntryObj);
			}
		}
		// 记录失效的分录数据
		if (!ecoBomEntrys.isEmpty()) {
			// Expiry rows are collected per BOM number in bomEcoEntryRepalceMap, which the log
			// writer reads.
			List<DynamicObject> bomEcoEntrys = this.bomEcoEntryRepalceMap.getOrDefault(bomNumber,
					new ArrayList<>(8));
			bomEcoEntrys.addAll(ecoBomEntrys);
			this.bomEcoEntryRepalceMap.put(bomNumber, bomEcoEntrys);
		}
		return existMulitReplace;
	}

	/**
	 * 相同替代行再次替代时，用变更行更新已生成的变更行
	 *
	 * @param changeEntryObj
	 * @param lastChangeEcnRow
	 * @param changeType
	 * @param modifyFiledList
	 */
	private void updateEcnNewEntryFromChangeEntry(DynamicObject changeEntryObj, DynamicObject lastChangeEcnRow, String changeType, List<String> modifyFiledList) {

		// Only replace updates an existing row; other types return unchanged.
		if(!"C".equals(changeType)) {
			return;
		}

		DataEntityPropertyCollection dataProperties = lastChangeEcnRow.getDynamicObjectType().getProperties();

		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();

		for (IDataEntityProperty dataProperty : dataProperties) {

			String fieldName = dataProperty.getName();
			String newFieldName = "new_" + fieldName;
			// Any field with a new_ counterpart on the change row takes that value first, whether
			// or not it was selected.
			if (changePropertys.containsKey(newFieldName)) {
				lastChangeEcnRow.set(fieldName, changeEntryObj.get(newFieldName));
			}
			// 只更新修改的字段
			if (!(modifyFiledList.contains(fieldName)
					|| modifyFiledList.contains(fieldName + "_ctrl")) // 修改组件处理子分录3个控制字段
					|| !dataProperties.containsKey(fieldName) || (!changePropertys.containsKey(fieldName)
					|| "qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
					|| "subentryentity".equals(dataProperty.getName())
					|| "workstationentry".equals(dataProperty.getName()))) {
				continue;
			}
			// Selected fields present on both rows, except the four child collections, then take
			// the change row's plain value. A selected field that also has a new_ counterpart
			// therefore ends with the plain value.
			if ("multilanguagetext".equals(dataProperty.getName())) {
				// 多语言字段特殊处理
				DynamicObjectCollection newLocCol = setLocaleString(changeEntryObj, dataProperty.getName());
				lastChangeEcnRow.set(dataProperty.getName(), newLocCol);
				continue;
			}
			lastChangeEcnRow.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
		}

	}

	/**
	 * Builds "<new id>_<seq>"; for example, id 123 with seq 4 gives 123_4, so numbers from
	 * separate calls differ even when seq is equal.
	 */
	private static String genReplaceGroupNo(int seq) {
		return "" + ORM.create().genLongId(ENTITY_REPLACEPLAN) + "_" + seq;
	}

	/**
	 * 按变更行的失效日期校验BOM分录
	 *
	 * @param bomEntry
	 * @param changeEntryObj
	 * @return
	 */
	private boolean checkReplaceInvalideDate(DynamicObject bomEntry, DynamicObject changeEntryObj) {

		// The invalid date comes from the change row and BatchBOMUtils tests the BOM entry against
		// it; false makes the caller flag the BOM.
		Date invalidityDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(changeEntryObj);
		return BatchBOMUtils.checkInvalidDate(bomEntry, invalidityDate);
	}

	/**
	 * 生成分录的修改前、修改后两行
	 * @param bomEntry
	 * @param ecoBomEntryCol
	 * @param changeEntryObj
	 * @param seq
	 * @return
	 */
	private List<DynamicObject> createEcoBomUpdateEntry(DynamicObject bomEntry, DynamicObjectCollection ecoBomEntryCol,
			DynamicObject changeEntryObj, int seq) {
		List<DynamicObject> ecoBomEntrys = new ArrayList<>(2);
		Date entryvaliddate = changeEntryObj.getDate("entryvaliddate");
		// An expiry row (mode E) and an after row are copied from the same BOM entry, and both get
		// seq.
		DynamicObject ecoBomEntryObj = this.createEcoBomEntry(ecoBomEntryCol, bomEntry, entryvaliddate, "E");
		ecoBomEntryObj.set("seq", seq);

		DynamicObject ecoBomAfterEntryObj = this.createEcoBomEntry(ecoBomEntryCol, bomEntry, entryvaliddate, "A");
		if (ecoBomAfterEntryObj.getDynamicObjectType().getProperties().containsKey("acttime")) {
			// 如果有生效时间的话，就把时间赋上
			ecoBomAfterEntryObj.set("entryvaliddate", ecoBomAfterEntryObj.get("acttime"));
		}

		DynamicObjectCollection qtyEntry = this.createChildEntry(ecoBomAfterEntryObj, bomEntry, "qtyentry");
		ecoBomAfterEntryObj.set("qtyentry", qtyEntry);
		DynamicObjectCollection setupEntry = this.createChildEntry(ecoBomAfterEntryObj, bomEntry, "setupentry");
		ecoBomAfterEntryObj.set("setupentry", setupEntry);
		DynamicObjectCollection subEntryEntity = this.createChildEntry(ecoBomAfterEntryObj, bomEntry, "subentryentity");
		ecoBomAfterEntryObj.set("subentryentity", subEntryEntity);
		DynamicObjectCollection workStationEntry = this.createChildEntry(ecoBomAfterEntryObj, bomEntry,
				"workstationentry");
		ecoBomAfterEntryObj.set("workstationentry", workStationEntry);

		if (ecoBomAfterEntryObj != null) {
			// The after row ends as mode C while keeping the bomentry id assigned for mode A.
			ecoBomAfterEntryObj.set("entrymode", "C");
		}
		// 将分录替代组重置为空
		ecoBomAfterEntryObj.set("entryreplacegroup", "");
		ecoBomAfterEntryObj.set("entryreplaceplan", null);
		ecoBomAfterEntryObj.set("entryisreplaceplanmm", false);

		ecoBomAfterEntryObj.set("seq", seq);

		ecoBomEntrys.add(ecoBomEntryObj);
		ecoBomEntrys.add(ecoBomAfterEntryObj);
		return ecoBomEntrys;
	}

	/**
	 * 是否修改过该组件
	 *
	 * @param copyChangEntry 复制集合
	 * @param bomEntry       BOM分录实体
	 * @param changeEntryObj 分录实体
	 */
	private boolean checkBomEntryExistChangeEntry(DynamicObjectCollection copyChangEntry, DynamicObject bomEntry,
			DynamicObject changeEntryObj) {

		CheckBOMUtils checkBOMUtils = new CheckBOMUtils();
		// A group member counts as changed when it equals the current change row under the modify
		// comparison, or else when it appears among the cloned change rows.
		boolean consistent = checkBOMUtils.checkTwoEntryConsistent("B", changeEntryObj, bomEntry);
		if (consistent) {
			return consistent;
		}

		return checkBOMUtils.checkExistEntry("B", bomEntry, copyChangEntry, "");
	}

	/**
	 * 按指定分录变更模式复制BOM分录并设置序号
	 * @param bomEntry
	 * @param ecoBomEntryCol
	 * @param entryvaliddate
	 * @param seq
	 * @param entryMode
	 * @return
	 */
	private DynamicObject createEcoBomExpirEntry(DynamicObject bomEntry, DynamicObjectCollection ecoBomEntryCol,
			Date entryvaliddate, int seq, String entryMode) {
		// Copies the entry in the given mode and stamps the given seq.
		DynamicObject ecoBomEntryObj = this.createEcoBomEntry(ecoBomEntryCol, bomEntry, entryvaliddate, entryMode);
		ecoBomEntryObj.set("seq", seq);
		return ecoBomEntryObj;
	}

	/**
	 * 生成 工程变更 的 分录数据
	 *
	 * @param ecoBomEntryCol
	 * @param bomEntry
	 * @param validdate
	 * @param entryMode      分录变更模式
	 * @return
	 */
	private DynamicObject createEcoBomEntry(DynamicObjectCollection ecoBomEntryCol, DynamicObject bomEntry,
			Date validdate, String entryMode) {
		// The row is appended to the ECO collection before any field is set.
		DynamicObject ecoBomEntryObj = ecoBomEntryCol.addNew();
		long ecnEntryId = ID.genLongId();
		DataEntityPropertyCollection bomEntryObjPro = bomEntry.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection eocBomEntryObjPro = ecoBomEntryObj.getDynamicObjectType().getProperties();
		// Copies the fields both types share except the four child collections, which
		// createChildEntry rebuilds with fresh ids; the localized text gets fresh pkids.
		for (IDataEntityProperty dataProperty : eocBomEntryObjPro) {
			if (!bomEntryObjPro.containsKey(dataProperty.getName())
					|| "qtyentry".equals(dataProperty.getName())
					|| "setupentry".equals(dataProperty.getName())
					|| "subentryentity".equals(dataProperty.getName())
					|| "workstationentry".equals(dataProperty.getName())) {
				continue;
			}
			if ("multilanguagetext".equals(dataProperty.getName())) {
				// 多语言字段特殊处理
				DynamicObjectCollection newLocCol = this.setLocaleString(bomEntry, dataProperty.getName());
				ecoBomEntryObj.set(dataProperty.getName(), newLocCol);
				continue;
			}
			ecoBomEntryObj.set(dataProperty.getName(), bomEntry.get(dataProperty.getName()));
		}

		DynamicObjectCollection qtyEntry = this.createChildEntry(ecoBomEntryObj, bomEntry, "qtyentry");
		ecoBomEntryObj.set("qtyentry", qtyEntry);
		DynamicObjectCollection setupEntry = this.createChildEntry(ecoBomEntryObj, bomEntry, "setupentry");
		ecoBomEntryObj.set("setupentry", setupEntry);
		DynamicObjectCollection subEntryEntity = this.createChildEntry(ecoBomEntryObj, bomEntry, "subentryentity");
		ecoBomEntryObj.set("subentryentity", subEntryEntity);
		DynamicObjectCollection workStationEntry = this.createChildEntry(ecoBomEntryObj, bomEntry,
				"workstationentry");
		ecoBomEntryObj.set("workstationentry", workStationEntry);

		long bomEntryId = bomEntry.getLong("id");
		ecoBomEntryObj.set("acttime", validdate);
		ecoBomEntryObj.set("entrymode", entryMode);

		// Links the row to its source according to the mode before the new id is stored.
		this.setEcnBomEntryHistoryAndNewID(entryMode, ecoBomEntryObj, bomEntryId, ecnEntryId);

		ecoBomEntryObj.set("id", ecnEntryId);
		return ecoBomEntryObj;
	}

	/**
	 * Sets bomentry and entrybomentryid by mode. A uses the new id and clears the source link; E
	 * and B use the BOM entry id for both; C uses the new id with the BOM entry id as source.
	 * Other modes leave the copied values.
	 */
	private void setEcnBomEntryHistoryAndNewID(String entryMode, DynamicObject ecoBomEntryObj, long bomEntryId,
			long ecnEntryId) {
		if ("A".equals(entryMode)) {
			ecoBomEntryObj.set("bomentry", ecnEntryId);
			ecoBomEntryObj.set("entrybomentryid", null);

			// 原有数据行
		} else if ("E".equals(entryMode) || "B".equals(entryMode)) {
			ecoBomEntryObj.set("bomentry", bomEntryId);
			ecoBomEntryObj.set("entrybomentryid", bomEntryId);

		} else if ("C".equals(entryMode)) {
			ecoBomEntryObj.set("bomentry", ecnEntryId);
			ecoBomEntryObj.set("entrybomentryid", bomEntryId);
		}
	}

	/**
	 * 创建新的ECO分录行
	 *
	 * @param ecoBomEntryCol
	 * @param changeEntryObj
	 * @param changeType
	 * @param isRepalce      是否替代
	 * @param bomEntryCol
	 * @param modifyFiledList
	 * @return
	 */
	private DynamicObject createNewEcoBomEntry(DynamicObjectCollection ecoBomEntryCol, DynamicObject changeEntryObj,
			String changeType, boolean isRepalce, DynamicObjectCollection bomEntryCol, List<String> modifyFiledList) {

		// 该分录信息
		DataEntityPropertyCollection dataProperties = ecoBomEntryCol.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();

		// The new row is appended and gets a fresh id that is also its bomentry.
		DynamicObject newObj = ecoBomEntryCol.addNew();
		long entryId = ID.genLongId();

		DynamicObject updataEntryObj = changeEntryObj;
		DynamicObject bomEntryObj = null;
		// 组件替代
		if (isRepalce) {
			// If no BOM entry has the change row's id, the change row itself serves as the
			// original.
			bomEntryObj = this.findEntryFromBomEntryCol(changeEntryObj, bomEntryCol);
			DataEntityPropertyCollection bomEntryProperties = bomEntryObj.getDynamicObjectType().getProperties();
			BatchBOMUtils.getExtFields(this.extUniqueFields);
			for (IDataEntityProperty dataProperty : dataProperties) {
				String fieldName = dataProperty.getName();
				String newFieldName = "new_" + fieldName;
				boolean isNew = false;
				if (fieldName.endsWith("_id")) {
					continue;
				}
				// A new_ counterpart on the change row marks this field as being replaced.
				if (changePropertys.containsKey(newFieldName)) {
					isNew = true;
				}
				if (changePropertys.containsKey(fieldName)
						&& !"qtyentry".equals(dataProperty.getName()) && !"setupentry".equals(dataProperty.getName())
						&& !"subentryentity".equals(dataProperty.getName())
						&& !"workstationentry".equals(dataProperty.getName())) {

					// 多语言字段特殊处理
					if ("multilanguagetext".equals(dataProperty.getName())) {
						DynamicObjectCollection newLocCol = this.setLocaleString(changeEntryObj, dataProperty.getName());
						newObj.set(dataProperty.getName(), newLocCol);
						continue;
					}
					// Priority per field: the new_ value, then the original entry's value when the
					// field is unselected or missing on the entry, else the change row's value.
					// For example, with qty selected, material comes from new_entrymaterial and
					// qty from the change row.
					if (isNew) {
						newObj.set(fieldName, changeEntryObj.get(newFieldName));
					} else if (!(modifyFiledList.contains(fieldName)
							|| modifyFiledList.contains(fieldName + "_ctrl")) // 修改组件处理子分录3个控制字段
							|| !bomEntryProperties.containsKey(fieldName)) {
						newObj.set(dataProperty.getName(), bomEntryObj.get(dataProperty.getName()));
					} else {

						newObj.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
					}
				}
			}

			if ("C".equals(changeType)) {
				// Extra unique field values are taken from the change row for replace.
				BatchBOMUtils.setExtFieldValue(this.extUniqueFields, newObj, changeEntryObj);
			}
			// 新增添加组件
		} else {
			// Adding copies every shared field except the child collections straight from the
			// change row.
			for (IDataEntityProperty dataProperty : dataProperties) {
				if (changePropertys.containsKey(dataProperty.getName())
						&& !"qtyentry".equals(dataProperty.getName()) && !"setupentry".equals(dataProperty.getName())
						&& !"subentryentity".equals(dataProperty.getName())
						&& !"workstationentry".equals(dataProperty.getName())) {
					// 多语言字段特殊处理
					if ("multilanguagetext".equals(dataProperty.getName())) {
						DynamicObjectCollection newLocCol = this.setLocaleString(changeEntryObj, dataProperty.getName());
						newObj.set(dataProperty.getName(), newLocCol);
						continue;
					}
					newObj.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
				}
			}
		}

		// Activation and transfer start both take the change row's valid date.
		newObj.set("acttime", changeEntryObj.get("entryvaliddate"));
		newObj.set("transtartdate", changeEntryObj.get("entryvaliddate"));
		newObj.set("estimatestatus", "A");
		// 替代且修改了子分录时，子分录取自原BOM分录
		if (isRepalce && bomEntryObj != null && (modifyFiledList.contains("qtyentry")
				|| modifyFiledList.contains("setupentry") || modifyFiledList.contains("subentryentity")
				|| modifyFiledList.contains("workstationentry"))) {
			// When any child collection was selected during replace, children come from the
			// original BOM entry; otherwise they come from the change row.
			updataEntryObj = bomEntryObj;
		}
		DynamicObjectCollection qtyEntry = this.createChildEntry(newObj, updataEntryObj, "qtyentry");
		newObj.set("qtyentry", qtyEntry);
		DynamicObjectCollection setupEntry = this.createChildEntry(newObj, updataEntryObj, "setupentry");
		newObj.set("setupentry", setupEntry);
		DynamicObjectCollection subEntryEntity = this.createChildEntry(newObj, updataEntryObj, "subentryentity");
		newObj.set("subentryentity", subEntryEntity);
		DynamicObjectCollection workStationEntry = this.createChildEntry(newObj, updataEntryObj, "workstationentry");
		newObj.set("workstationentry", workStationEntry);

		newObj.set("id", entryId);
		newObj.set("bomentry", entryId);

		// 新增行的分录变更模式为A
		newObj.set("entrymode", "A");
		return newObj;
	}

	/**
	 * 找寻旧的组件
	 *
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @return
	 */
	private DynamicObject findEntryFromBomEntryCol(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol) {
		// Matches on id and returns the change row itself when nothing matches, so the result is
		// never null.
		long changeBomEntryId = changeEntryObj.getLong("id");
		DynamicObject updateBomEntryObj = changeEntryObj;
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject bomEntryObj = bomEntryCol.get(i);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}
		return updateBomEntryObj;
	}

	/**
	 * ECO修改组件的前分录数据
	 *
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @param changeType     变更类型
	 * @return
	 */
	private DynamicObject createBeforeEcoBomEntry(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
			DynamicObjectCollection ecoBomEntryCol, String changeType) {
		// 失效时分录变更模式为E，其余为B
		String entryMode = "D".equals(changeType) ? "E" : "B";
		// The original entry is copied: type D yields mode E, any other type mode B. The result is
		// null when no entry has the change row's id.
		DynamicObject beforeUpdateObj = this.createEcoBomEntryInfo(changeEntryObj, bomEntryCol, ecoBomEntryCol,
				entryMode);
		DynamicObject updateBomEntryObj = null;
		long changeBomEntryId = changeEntryObj.getLong("id");
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject bomEntryObj = bomEntryCol.get(i);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}
		if (updateBomEntryObj != null) {
			// 重排序、修改特征项时从BOM分录中移除
			if (!"E".equals(changeType) && !"G".equals(changeType)) {
				// Child collections come from the matched BOM entry, and acttime is the change
				// row's valid date.
				if (beforeUpdateObj != null) {
					DynamicObjectCollection qtyEntry = this.createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"qtyentry");
					beforeUpdateObj.set("qtyentry", qtyEntry);
					DynamicObjectCollection setupEntry = this.createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"setupentry");
					beforeUpdateObj.set("setupentry", setupEntry);
					DynamicObjectCollection subEntryEntity = this.createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"subentryentity");
					beforeUpdateObj.set("subentryentity", subEntryEntity);
					DynamicObjectCollection workStationEntry = this.createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"workstationentry");
					beforeUpdateObj.set("workstationentry", workStationEntry);
					beforeUpdateObj.set("acttime", changeEntryObj.get("entryvaliddate"));
				}
			} else {
				// For reorder and feature modification the matched entry is removed from
				// bomEntryCol instead.
				bomEntryCol.remove(updateBomEntryObj);
			}
		}
		return beforeUpdateObj;
	}

	/**
	 * ECO修改组件的后分录数据
	 *
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @param changeType
	 * @param modifyFiledList
	 * @return
	 */
	private DynamicObject createAfterEcoBomEntry(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
			DynamicObjectCollection ecoBomEntryCol, String changeType, List<String> modifyFiledList) {
		// Copies the original entry as a mode-C row; null when no entry has the change row's id.
		DynamicObject afterUpdateObj = this.createEcoBomEntryInfo(changeEntryObj, bomEntryCol, ecoBomEntryCol, "C");
		if (afterUpdateObj == null) {
			return null;
		}
		DataEntityPropertyCollection properties = afterUpdateObj.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();
		// Only selected fields overwrite the copy, with _ctrl cut off and child collections
		// skipped. Each overwritten field is marked business-changed, using the ordinal from the
		// change row's type.
		for (int i = 0; i < modifyFiledList.size(); i++) {
			String fieldName = modifyFiledList.get(i);
			if (!"setupentry".equals(fieldName) && !"qtyentry".equals(fieldName) && !"subentryentity".equals(fieldName)
					&& !"workstationentry".equals(fieldName)) {
				if (fieldName.endsWith("_ctrl")) {
					fieldName = fieldName.replace("_ctrl", "");
				}
				if (!changePropertys.containsKey(fieldName)) {
					continue;
				}
				if (properties.containsKey(fieldName)) {
					afterUpdateObj.set(fieldName, changeEntryObj.get(fieldName));
					// 标记字段已修改
					afterUpdateObj.getDataEntityState()
							.setBizChanged(changePropertys.get(fieldName).getOrdinal(), true);
				}
			}
		}

		if (properties.containsKey("acttime")) {
			afterUpdateObj.set("acttime", changeEntryObj.get("entryvaliddate"));
		}

		// Child collections come from the change row, so the after row carries the edited
		// quantities and setups.
		DynamicObjectCollection qtyEntry = this.createChildEntry(afterUpdateObj, changeEntryObj, "qtyentry");
		afterUpdateObj.set("qtyentry", qtyEntry);
		DynamicObjectCollection setupEntry = this.createChildEntry(afterUpdateObj, changeEntryObj, "setupentry");
		afterUpdateObj.set("setupentry", setupEntry);
		DynamicObjectCollection subEntryEntity = this.createChildEntry(afterUpdateObj, changeEntryObj, "subentryentity");
		afterUpdateObj.set("subentryentity", subEntryEntity);
		DynamicObjectCollection workStationEntry = this.createChildEntry(afterUpdateObj, changeEntryObj,
				"workstationentry");
		afterUpdateObj.set("workstationentry", workStationEntry);
		return afterUpdateObj;
	}

	/**
	 * 输入 组件分录信息，BomEntry的分录信息,EcoBomEntry的分录信息 返回并设置好创建的工程变更分录信息
	 *
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @return
	 */
	private DynamicObject createEcoBomEntryInfo(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
			DynamicObjectCollection ecoBomEntryCol, String entryMode) {
		// The change row's id is the id of the BOM entry it was matched to.
		long changeBomEntryId = changeEntryObj.getLong("id");
		DynamicObject updateBomEntryObj = null;
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject bomEntryObj = bomEntryCol.get(i);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}

		// Without a match nothing is appended and null is returned.
		if (updateBomEntryObj == null) {
			return null;
		}

		DynamicObject ecoBomEntryObj = ecoBomEntryCol.addNew();
		long entryId = ID.genLongId();
		DataEntityPropertyCollection bomEntryObjPro = updateBomEntryObj.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection eocBomEntryObjPro = ecoBomEntryObj.getDynamicObjectType().getProperties();
		for (IDataEntityProperty dataProperty : eocBomEntryObjPro) {
			if (!bomEntryObjPro.containsKey(dataProperty.getName()) || "qtyentry".equals(dataProperty.getName())
					|| "setupentry".equals(dataProperty.getName()) || "subentryentity".equals(dataProperty.getName())
					|| "workstationentry".equals(dataProperty.getName())) {
				continue;
			}
			// 多语言字段特殊处理
			if ("multilanguagetext".equals(dataProperty.getName())) {
				DynamicObjectCollection newLocCol = this.setLocaleString(updateBomEntryObj, dataProperty.getName());
				ecoBomEntryObj.set(dataProperty.getName(), newLocCol);
				continue;
			}
			ecoBomEntryObj.set(dataProperty.getName(), updateBomEntryObj.get(dataProperty.getName()));
		}
		// acttime is the change row's valid date; entryMode then decides the links.
		ecoBomEntryObj.set("acttime", changeEntryObj.get("entryvaliddate"));
		ecoBomEntryObj.set("entrymode", entryMode);

		this.setEcnBomEntryHistoryAndNewID(entryMode, ecoBomEntryObj, changeBomEntryId, entryId);

		ecoBomEntryObj.set("id", entryId);
		return ecoBomEntryObj;

	}

	/**
	 * 设定子分录数据
	 *
	 * @param targetEntryObj 目标主对象
	 * @param sourceObj      数据来源主对象
	 * @param entryNum       分录标识
	 */
	private DynamicObjectCollection createChildEntry(DynamicObject targetEntryObj, DynamicObject sourceObj,
			String entryNum) {
		// Appends copies of every source child row to the target's own collection and returns that
		// same collection; rows already in the target stay.
		DynamicObjectCollection sourceEntryCol = sourceObj.getDynamicObjectCollection(entryNum);
		DynamicObjectCollection tagetEntryCol = targetEntryObj.getDynamicObjectCollection(entryNum);

		int sourceSize = sourceEntryCol.size();
		for (int i = 0; i < sourceSize; i++) {
			DynamicObject newEntryObj = tagetEntryCol.addNew();
			long entryId = ID.genLongId();
			DynamicObject sourceEntryObj = sourceEntryCol.get(i);
			DataEntityPropertyCollection targetPropertys = newEntryObj.getDynamicObjectType().getProperties();
			DataEntityPropertyCollection sourcePropertys = sourceEntryObj.getDynamicObjectType().getProperties();
			boolean hasData = false;
			for (IDataEntityProperty dataProperty : targetPropertys) {
				String fieldName = dataProperty.getName();
				if (!sourcePropertys.containsKey(fieldName)) {
					continue;
				}
				// 多语言字段特殊处理
				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = this.setLocaleString(sourceEntryObj, fieldName);
					newEntryObj.set(fieldName, newLocCol);
					hasData = true;
					continue;
				}

				newEntryObj.set(fieldName, sourceEntryObj.get(fieldName));
				hasData = true;
			}

			// The new id is set only when at least one field was copied; a child type sharing no
			// field keeps its default id.
			if (hasData) {
				newEntryObj.set("id", entryId);
			}
		}
		return tagetEntryCol;
	}

	/**
	 * 处理多语言字段，转换
	 *
	 * @param sourceEntryObj
	 * @param fieldName
	 */
	private DynamicObjectCollection setLocaleString(DynamicObject sourceEntryObj, String fieldName) {
		// The field must hold a LocaleDynamicObjectCollection; each locale row is copied field by
		// field.
		LocaleDynamicObjectCollection locCol = (LocaleDynamicObjectCollection) sourceEntryObj.get(fieldName);
		LocaleDynamicObjectCollection newLocCol = new LocaleDynamicObjectCollection();
		for (DynamicObject locObj : locCol) {
			DynamicObject newLocObj = new DynamicObject(locObj.getDynamicObjectType());
			DataEntityPropertyCollection locPros = locObj.getDataEntityType().getProperties();
			for (IDataEntityProperty locProperty : locPros) {
				newLocObj.set(locProperty.getName(), locObj.get(locProperty.getName()));
			}
			// Each copied locale row gets a fresh pkid so it does not carry the source row's key.
			newLocObj.set("pkid", Uuid16.create().toString());
			newLocCol.add(newLocObj);
		}

		return newLocCol;
	}

	/**
	 * 创建日志信息
	 *
	 * @param changeEntrys
	 * @param param
	 * @param bomSet
	 */
	private DynamicObject createLogInfo(DynamicObjectCollection changeEntrys, Map<String, Object> param,
			Set<Entry<Object, DynamicObject>> bomSet) {
		String changeOrgId = String.valueOf(param.get("changeOrg"));
		DynamicObject batchMFTBomLogDO = BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbomlog");
		RequestContext requestContext = RequestContext.getOrCreate();
		Long userId = requestContext.getCurrUserId();

		// The change org id serves as both the changing org and the create org.
		batchMFTBomLogDO.set("orgchange", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("createorg", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("createorg_id", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("creator", userId);
		batchMFTBomLogDO.set("modifier", userId);
		batchMFTBomLogDO.set("modifytime", new Date());
		batchMFTBomLogDO.set("createtime", new Date());
		batchMFTBomLogDO.set("showcontent",
				ResManager.loadKDString("详情", "BatchBomToECNBusiness_28", "mmc-pdm-formplugin", new Object[0]));
		batchMFTBomLogDO.set("updatetype", "B");
		// The log type comes from the first change row's changetype; with no rows it stays unset.
		if (changeEntrys.size() > 0) {
			DynamicObject typeDO = changeEntrys.get(0);
			String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
			batchMFTBomLogDO.set("type", typeStr);
		}
		// Unlike clearModifyFieldSuffix, names containing _ctrl, _qty or _set are cut at their
		// first underscore; for example, entry_qty_ctrl becomes entry here but entry_qty there.
		List<String> modifyFiledList = JSONArray.parseArray(param.get("modifyFileds").toString(), String.class);
		List<String> changeFiedList = new ArrayList<>(100);
		for (int i = 0; i < modifyFiledList.size(); i++) {
			String fieldName = modifyFiledList.get(i);
			if (StringUtils.contains(fieldName, "_ctrl") || StringUtils.contains(fieldName, "_qty")
					|| StringUtils.contains(fieldName, "_set")) {
				changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
			} else {
				changeFiedList.add(fieldName);
			}
		}
		return this.createLogEntry(batchMFTBomLogDO, bomSet, changeFiedList, changeEntrys);
	}

	/**
	 * 写入分录数据
	 *
	 * @param batchMFTBomLogDO
	 * @param bomSet
	 * @param changeFiedList
	 * @param changeEntrys
	 */
	private DynamicObject createLogEntry(DynamicObject batchMFTBomLogDO, Set<Entry<Object, DynamicObject>> bomSet,
			List<String> changeFiedList, DynamicObjectCollection changeEntrys) {
		DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");
		String newline = System.lineSeparator();
		// One detail row per BOM in bomSet; an empty set gives a log with no detail rows.
		for (Entry<Object, DynamicObject> entry : bomSet) {
			long bomid = Long.parseLong(entry.getKey().toString());
			DynamicObject bomObj = entry.getValue();

			DynamicObject matObj = bomObj.getDynamicObject("materialid");
			DynamicObject auxpObj = bomObj.getDynamicObject("auxproperty");

			DynamicObject logDetailEntry = logDetailEntryDOC.addNew();

			// No message means status A. A repeatS message is wrapped as a success note with
			// status A, and any other message gives status B.
			String msg = failedMap.get(bomid);
			// 有异常日志则置位 B ；无异常则置位A
			if (msg != null) {
				if (this.repeatS.contains(bomid)) {
					logDetailEntry.set("changestatus", "A");
					msg = String.format(ResManager.loadKDString("变更成功%1$s%2$s。", "BatchBomToECNBusiness_27",
							"mmc-pdm-formplugin", new Object[0]), newline, msg);
				} else {
					logDetailEntry.set("changestatus", "B");
				}
			} else {
				logDetailEntry.set("changestatus", "A");
			}

			logDetailEntry.set("bomid", bomid);
			logDetailEntry.set("bomnum", bomObj.getString("number"));
			logDetailEntry.set("bommaterialnumber", matObj.getString("number"));

			Object multiTextObj = logDetailEntry.get("multilanguagetext");
			// Copies the material name for each locale into the detail row's localized text.
			if (multiTextObj instanceof LocaleDynamicObjectCollection) {
				LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
				OrmLocaleValue materialNameL = (OrmLocaleValue) matObj.get("name");
				materialNameL.keySet().stream().forEach(keyMap -> {
					DynamicObject multiDO = multiTextObjDOC.addNew();
					String value = materialNameL.get(keyMap);
					multiDO.set("localeid", keyMap);
					multiDO.set("bommatername", value);
				});
			}
			logDetailEntry.set("multilanguagetext", multiTextObj);

			// The auxiliary property id is 0 when the BOM has none.
			logDetailEntry.set("bomauxpropertyid", auxpObj == null ? 0L : auxpObj.getPkValue());
			logDetailEntry.set("exeresult", msg);

			// writeModifyContent runs once per BOM with the same arguments, writing the change
			// content onto the log header each time.
			BatchBomPageOPUtils batchBomPageOPUtils = new BatchBomPageOPUtils(replacePlanBomEntryMap,
					bomEcoEntryRepalceMap);

			batchBomPageOPUtils.writeModifyContent(changeFiedList, changeEntrys, batchMFTBomLogDO, "content",
					"savecontent");
		}

		return batchMFTBomLogDO;
	}

	/**
	 * 获取BOM允许重复维护策略值
	 * @param bomObj 配置bom
	 * @return 允许重复维护策略 A:允许,B:允许,提示信息,C:不允许
	 */
	private String getBomTypeCheckRepeat(DynamicObject bomObj) {
		// Reads checkrepeat from the BOM's type; the BOM must have a type.
		DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bomObj, "type");
		String checkRepeat = type.getString("checkrepeat");
		return checkRepeat;
	}

}
