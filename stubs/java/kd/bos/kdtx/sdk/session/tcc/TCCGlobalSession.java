/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.kdtx.sdk.session.tcc;

import host.Host;
import host.Store;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.hr.hbp.common.entity.EmbedPageTCCParam;

/** TCC transactions: each step is recorded; the Try step of a service saves the page's child object. */
public class TCCGlobalSession {
    public static void begin(String txCode, DBRoute route, boolean flag) {
        Host.record("tcc begin " + txCode);
    }

    public static void Try(String appId, String cloudOrModule, String serviceId, EmbedPageTCCParam param, Object extra) {
        String step = "tcc try " + appId + " " + cloudOrModule + " " + serviceId + " " + param.getFormId();
        try {
            if (!"DecAdjTempTCCService".equals(serviceId)) {
                throw new IllegalArgumentException("no TCC service " + serviceId);
            }
            long id = Store.save(param.getDynamicObject()).getLong("id");
            Host.record(step + " " + id);
        } catch (RuntimeException e) {
            Host.record(step + " failed " + e.getMessage());
            throw new TCCTryException(e.getMessage(), e);
        }
    }
}
