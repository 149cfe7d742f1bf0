/*
 * Stand-in for the platform: the result of an operation, with its errors and validation messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return allErrorOrValidateInfo;
	}
}
