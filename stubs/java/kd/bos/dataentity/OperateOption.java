/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.TreeMap;

public class OperateOption {
    private final Map<String, String> variables = new TreeMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    /** The variables set so far, ordered by name (used when an operation is recorded). */
    public Map<String, String> getVariables() {
        return variables;
    }
}
