/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The variables ({@code hrcs_commonvariable} rows) of a variable-mapping scene. */
public class CfgMsgFormService {
    public static List<Long> getCommonVariableIdsBySceneId(long sceneId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject variable : variables(sceneId)) {
            ids.add(variable.getLong("id"));
        }
        return ids;
    }

    /** Variable id (as a string) -> label (its {@code label}, else its name); variables without one are left out. */
    public static Map<String, String> constructLabelVariablesMapNew(long sceneId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject variable : variables(sceneId)) {
            String label = variable.getString("label");
            label = label == null || label.isEmpty() ? variable.getString("name") : label;
            if (label != null && !label.isEmpty()) {
                map.put(String.valueOf(variable.getLong("id")), label);
            }
        }
        return map;
    }

    private static List<DynamicObject> variables(long sceneId) {
        return Store.query("hrcs_commonvariable", new QFilter[]{new QFilter("varmappingscene.id", "=", sceneId)});
    }
}
