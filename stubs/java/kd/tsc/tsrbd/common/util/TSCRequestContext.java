/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.common.util;

import kd.bos.context.RequestContext;

public class TSCRequestContext {
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
