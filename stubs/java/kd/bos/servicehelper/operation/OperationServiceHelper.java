/*
 * Stand-in for the platform: the save operation. An object whose required fields (so marked in
 * its schema) are all filled gets ids for itself and its rows where they are 0 and is stored; for
 * each empty required field the result holds a message and the object is not stored.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects,
			OperateOption option) {
		if (!"save".equals(operation)) {
			throw new KDBizException("The stand-in has no operation " + operation + ".");
		}
		OperationResult result = new OperationResult();
		for (DynamicObject object : objects) {
			List<DynamicObject> all = new ArrayList<>();
			collect(object, all);
			List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
			int errorCount = errors.size();
			for (DynamicObject one : all) {
				for (IDataEntityProperty property : one.getDynamicObjectType().getProperties()) {
					Object value = one.get(property.getName());
					if (((DynamicObjectType.Property) property).isRequired() && (value == null || "".equals(value))) {
						errors.add(error(entity + ": " + property.getName() + " is required."));
					}
				}
			}
			if (errors.size() > errorCount) {
				continue;
			}
			for (DynamicObject one : all) {
				if (one.getLong("id") == 0L) {
					one.set("id", ID.genLongId());
				}
			}
			MemoryStore.put(entity, object);
		}
		return result;
	}

	/**
	 * The object and, depth first, every row of its entries.
	 */
	private static void collect(DynamicObject object, List<DynamicObject> all) {
		all.add(object);
		for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
			Object value = object.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(row -> collect(row, all));
			}
		}
	}

	private static IOperateInfo error(String message) {
		return new IOperateInfo() {
			@Override
			public String getMessage() {
				return message;
			}

			@Override
			public String toString() {
				return message;
			}
		};
	}
}
