/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.common.util;

import com.alibaba.fastjson.JSONObject;

import host.Host;

public class AppConfigUtil {
    /** The app parameter of an org from the {@code appParams} setting ({@code {"<key>": {"<orgId>": value}}}), or null. */
    public static Object getTsrscAppParam(String key, long orgId) {
        JSONObject params = Host.settings().getJSONObject("appParams");
        JSONObject byOrg = params == null ? null : params.getJSONObject(key);
        return byOrg == null ? null : byOrg.get(String.valueOf(orgId));
    }
}
