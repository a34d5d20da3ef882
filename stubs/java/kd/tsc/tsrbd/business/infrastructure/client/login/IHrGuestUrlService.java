/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.infrastructure.client.login;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Host;

/** Guest links: {@code <guestUrl setting>?config=<code>&id=<id>&expire=<yyyy-MM-dd>}. */
public class IHrGuestUrlService {
    private static final IHrGuestUrlService INSTANCE = new IHrGuestUrlService();

    public static IHrGuestUrlService getInstance() {
        return INSTANCE;
    }

    public String getLongToShortUrlByConfig(String configCode, String id, Date expiry) {
        String base = Host.settings().getString("guestUrl");
        return (base == null ? "http://localhost/guest" : base) + "?config=" + configCode + "&id=" + id
                + "&expire=" + (expiry == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(expiry));
    }
}
