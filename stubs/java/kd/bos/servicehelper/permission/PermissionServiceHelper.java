/*
 * Stand-in for the platform: permissions. A user holds only the grants that the host's side made.
 */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {

	private static final Set<String> NEW_GRANTS = new HashSet<>();

	public static void grantNewPermission(long userId, String appId, String entity) {
		NEW_GRANTS.add(userId + "/" + appId + "/" + entity);
	}

	public static boolean hasNewPermission(long userId, String appId, String entity) {
		return NEW_GRANTS.contains(userId + "/" + appId + "/" + entity);
	}
}
