/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Operations of other modules: recorded as {@code operation <key> <entity> pks=[..] variables={..}}; they succeed. */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entityNumber, Object[] pkIds, OperateOption option) {
        // In this stub no operation runs, so no validation can fail it, unlike the platform's
        // helper, which runs the operation and can report failure.
        List<Object> pks = new ArrayList<>(Arrays.asList(pkIds));
        Map<String, String> variables = option == null ? Map.of() : option.getVariables();
        Host.record("operation " + opKey + " " + entityNumber + " pks=" + pks + " variables=" + variables);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(pks);
        return result;
    }

    public static OperationResult executeOperate(String opKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return executeOperate(opKey, entityNumber, Arrays.stream(dataEntities).map(o -> (Object) o.getLong("id")).toArray(),
                option);
    }
}
