/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.config.service;

import host.Host;

public class DicConfigHelper {
    /** The offer-letter page template (one %s for the letter) from the {@code offerLetterTemplate} setting, or null. */
    public static String getOfferLetterDefault(String code) {
        return Host.settings().getString("offerLetterTemplate");
    }
}
