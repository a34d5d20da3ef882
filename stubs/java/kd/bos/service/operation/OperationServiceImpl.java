/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs an operation on objects: "save" stores them for real or fails; any other key is recorded and succeeds. */
public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] data, OperateOption option) {
        if (!"save".equals(opKey)) {
            String entity = data.length == 0 ? "" : data[0].getDataEntityType().getName();
            return OperationServiceHelper.executeOperate(opKey, entity, data, option);
        }
        OperationResult result = new OperationResult();
        try {
            for (DynamicObject obj : data) {
                Store.check(obj);
            }
        } catch (IllegalArgumentException e) {
            // a value the store rejects fails the whole call, saving none of its objects
            result.setMessage(e.getMessage());
            return result;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : data) {
            pks.add(Store.save(obj).getLong("id"));
        }
        result.setSuccess(true);
        result.setSuccessPkIds(pks);
        return result;
    }

    public String invokeOperation(String opKey, DynamicObject[] data, OperateOption option) {
        OperationResult result = localInvokeOperation(opKey, data, option);
        JSONObject json = new JSONObject(true);
        json.put("success", result.isSuccess());
        json.put("successPkIds", result.getSuccessPkIds());
        if (!result.isSuccess()) {
            // the module reads a failure's message as the 8th entry of "data"
            json.put("data", Arrays.asList(null, null, null, null, null, null, null, result.getMessage()));
        }
        return json.toJSONString();
    }
}
