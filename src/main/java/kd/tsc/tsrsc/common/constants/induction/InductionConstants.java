package kd.tsc.tsrsc.common.constants.induction;

/**
 * @Description 入职协同单常量
 **/
public interface InductionConstants {
}
