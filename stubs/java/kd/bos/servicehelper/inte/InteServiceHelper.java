/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper.inte;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;

public class InteServiceHelper {
    /** From the {@code numberFormat} setting ({@code decimalPoint}, {@code groupSeparator}); null when absent. */
    public static FormatObject getUserFormat(long userId) {
        JSONObject nf = Host.settings().getJSONObject("numberFormat");
        if (nf == null) {
            return null;
        }
        String point = nf.getString("decimalPoint");
        String separator = nf.getString("groupSeparator");
        return new FormatObject(new NumberFormatObject(point == null || point.isEmpty() ? '.' : point.charAt(0),
                separator == null || separator.isEmpty() ? ',' : separator.charAt(0)));
    }
}
