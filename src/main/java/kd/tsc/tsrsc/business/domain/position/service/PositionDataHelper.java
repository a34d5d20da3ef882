/*
 * Turns a lower and an upper bound of work experience years into localized display text, or null.
 */
package kd.tsc.tsrsc.business.domain.position.service;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 辅助类
 **/
public class PositionDataHelper {

    /**
     * 将工作经验年限上下限转为显示文本，均为 0 且不限为 false 时返回 null
     */
    public static String workexpTras(long workExpDown, long workExpUp, boolean isLimit) {
        // Order matters: the unlimited flag wins over any bounds, and two zeros without the flag
        // mean no value.
        if (isLimit || (workExpDown == 0 && workExpUp == 0)) {
            if (isLimit) {
                // Returns the resource text 不限 whatever the bounds are, e.g. 2, 5 with isLimit
                // true.
                return ResManager.loadKDString("不限", "PositionDataHelper_2", "tsc-tsrsc-business");
            } else return null;
        } else  if (workExpDown == workExpUp) {
            // Equal nonzero bounds give one figure, e.g. 3 and 3 give 3年; Locale.ROOT keeps the
            // digits locale-neutral.
            return String.format(Locale.ROOT, ResManager.loadKDString("%d年", "PositionDataHelper_0", "tsc-tsrsc-business"),
                workExpDown);
        } else if (workExpUp == 0) {
            // An upper bound of 0 means open-ended, e.g. 5 and 0 give 5年以上.
            return String.format(Locale.ROOT, ResManager.loadKDString("%d年以上", "PositionDataHelper_3","tsc-tsrsc-business"),
                workExpDown);
        } else if (workExpDown == 0){
            // A lower bound of 0 shows only the upper bound, e.g. 0 and 3 give 3年以下; otherwise 1
            // and 3 give 1~3年.
            return String.format(Locale.ROOT, ResManager.loadKDString("%d年以下", "PositionDataHelper_4","tsc-tsrsc-business"),
                workExpUp);
        } else return String.format(Locale.ROOT, ResManager.loadKDString("%d~%d年", "PositionDataHelper_1","tsc-tsrsc-business"),
                workExpDown, workExpUp);
    }

}
