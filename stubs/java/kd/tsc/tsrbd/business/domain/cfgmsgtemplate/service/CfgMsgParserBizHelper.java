/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service;

import java.util.Map;

public class CfgMsgParserBizHelper {
    /** The email title with its {@code [label]} variables replaced as by the message parsers. */
    public static String parseEmailTheme(String title, Map<String, String> labelVariableMap, Map<String, Object> customParams) {
        return CfgMessageParser.replace(title, labelVariableMap, customParams);
    }
}
