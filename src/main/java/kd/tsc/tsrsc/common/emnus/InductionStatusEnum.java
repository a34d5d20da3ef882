/*
 * Maps each state of an onboarding coordination record to the one-character code stored in its
 * inductionstatus field; getValue returns that code.
 */
package kd.tsc.tsrsc.common.emnus;

/**
 * @Description 入职协同单状态（tsrsc_induction.inductionstatus）
 **/
public enum InductionStatusEnum {
    /** 已入职 */
    BEENEMP("1"),
    /** 已转正 */
    BEENREG("2"),
    /** 已离职 */
    LEVELOFFICE("3"),
    /** 已取消入职 */
    CANCLEEMP("4");

    private final String value;

    InductionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
