/*
 * Pins the text workexpTras gives for a minimum and maximum of work years and an unlimited flag.
 * The flag wins over any numbers, and both zero gives null. Equal values give one count, and a
 * zero maximum or minimum gives "以上" or "以下".
 */
package kd.tsc.tsrsc.business.domain.position.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * 工作经验年限显示文本
 */
class PositionDataHelperTest {

    @Test
    void workexpTras() {
        assertEquals("不限", PositionDataHelper.workexpTras(2, 5, true));
        assertNull(PositionDataHelper.workexpTras(0, 0, false));
        assertEquals("3年", PositionDataHelper.workexpTras(3, 3, false));
        assertEquals("5年以上", PositionDataHelper.workexpTras(5, 0, false));
        assertEquals("3年以下", PositionDataHelper.workexpTras(0, 3, false));
        assertEquals("1~3年", PositionDataHelper.workexpTras(1, 3, false));
    }
}
