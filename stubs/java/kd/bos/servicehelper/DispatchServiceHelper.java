/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.Host;
import kd.bos.exception.KDBizException;

/** Remote service calls: the integration flows. Each call is recorded; only flows of the {@code flows} setting exist. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String appId, String module, String serviceName, String method, Object... args) {
        String number = String.valueOf(args[0]);
        Object params = args.length > 1 ? args[1] : null;
        Host.record("flow " + method + " " + number + " " + JSON.toJSONString(params));
        JSONArray flows = Host.settings().getJSONArray("flows");
        if (flows == null || !flows.contains(number)) {
            throw new KDBizException("integration flow not found: " + number);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("number", number);
        return result;
    }
}
