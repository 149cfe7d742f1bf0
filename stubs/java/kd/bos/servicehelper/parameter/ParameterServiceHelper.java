/*
 * Stand-in for the platform: application parameters per application and org, as the host's side
 * sets them. Org 0 holds the parameters of the application as a whole.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class ParameterServiceHelper {

	private static final Map<String, Object> PARAMETERS = new HashMap<>();

	/**
	 * Sets a parameter; null unsets it.
	 */
	public static void setParameter(String appId, long orgId, String key, Object value) {
		PARAMETERS.put(appId + "/" + orgId + "/" + key, value);
	}

	/**
	 * The parameter's value, or null when it is unset.
	 */
	public static Object getParameter(String appId, long orgId, String key) {
		return PARAMETERS.get(appId + "/" + orgId + "/" + key);
	}
}
