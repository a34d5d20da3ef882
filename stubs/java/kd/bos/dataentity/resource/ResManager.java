/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String defaultText, String resKey, String resProject) {
        return defaultText;
    }

    public static String loadKDString(String defaultText, String resKey, String resProject, Object... args) {
        return args == null || args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}
