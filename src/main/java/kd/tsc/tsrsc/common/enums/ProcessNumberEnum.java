/*
 * Lists the integration flows the module can call, one constant per applicant sync, hiring,
 * regularisation, resignation, revoked onboarding or offer event, and derives each flow code from
 * the constant's name.
 */
package kd.tsc.tsrsc.common.enums;

import java.util.Locale;

/**
 * @Description 集成服务流程编码，调用时拼接生态租户的流程后缀
 **/
public enum ProcessNumberEnum {
    /** 应聘者同步 */
    TSRSC_MOKA_APPLICATION_SYNC,
    /** 签约入职 */
    TSRSC_MOKA_STATUS_HIRED,
    /** 转正 */
    TSRSC_MOKA_STATUS_CORRECTED,
    /** 离职 */
    TSRSC_MOKA_STATUS_RESIGN,
    /** 撤销入职 */
    TSRSC_MOKA_STATUS_REJECTED,
    /** offer发送 */
    TSRSC_MOKA_OFFER_SEND,
    /** offer接受 */
    TSRSC_MOKA_OFFER_ACCEPTED;

    /**
     * Locale.ROOT keeps the lowering the same under any default locale, so TSRSC_MOKA_STATUS_HIRED
     * always gives tsrsc_moka_status_hired.
     */
    public String getNumber() {
        return name().toLowerCase(Locale.ROOT);
    }
}
