/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each {@code [label]} of a template with the value (in customParams under the variable
 * id) of the variable with that label; labelVariableMap maps variable id -> label. A label without
 * a value is dropped when customParams' clearEmptyFields is "1", else left as it is; text in
 * brackets that is no label stays unchanged.
 */
public abstract class CfgMessageParser {
    private static final Pattern FIELD = Pattern.compile("\\[([^\\[\\]]*)]");

    public String parseMessage(String template, Map<String, Object> customParams, Map<String, String> labelVariableMap) {
        return replace(template, labelVariableMap, customParams);
    }

    static String replace(String template, Map<String, String> labelVariableMap, Map<String, Object> customParams) {
        if (template == null || labelVariableMap == null) {
            return template;
        }
        Map<String, String> idByLabel = new HashMap<>();
        labelVariableMap.forEach((id, label) -> idByLabel.put(label, id));
        boolean clear = customParams != null && "1".equals(String.valueOf(customParams.get("clearEmptyFields")));
        Matcher m = FIELD.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String id = idByLabel.get(m.group(1));
            Object value = id == null || customParams == null ? null : customParams.get(id);
            String text = value != null && !value.toString().isEmpty() ? value.toString()
                    : id != null && clear ? "" : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }
}
