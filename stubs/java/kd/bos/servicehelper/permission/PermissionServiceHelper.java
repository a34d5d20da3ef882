/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;

import host.Host;

public class PermissionServiceHelper {
    /** True when the entity is in the {@code permissions} setting (entities the user may view). */
    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        JSONArray permissions = Host.settings().getJSONArray("permissions");
        return permissions != null && permissions.contains(entityNumber);
    }
}
