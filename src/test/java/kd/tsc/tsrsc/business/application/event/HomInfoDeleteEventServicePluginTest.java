/*
 * Tests that deleting onboarding information cancels the onboarding coordination records that
 * reference it.
 */
package kd.tsc.tsrsc.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.bec.model.EntityEvent;

class HomInfoDeleteEventServicePluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void inductionsOfDeletedOnboardingInfoAreCancelled() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_induction": [{"id": 301, "onbrdinfo": 801, "inductionstatus": "1"},
                                 {"id": 302, "onbrdinfo": 802, "inductionstatus": "1"},
                                 {"id": 303, "onbrdinfo": 803, "inductionstatus": "2"}]}"""));
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(List.of("801", "803"));
        new HomInfoDeleteEventServicePlugin().handleEvent(event);
        // Business keys are onboarding info ids: 301 and 303 turn to code 4 whatever their
        // previous status, and 302 is left alone.
        assertEquals(List.of("4", "1", "4"), Store.query("tsrsc_induction", null).stream()
            .map(d -> d.getString("inductionstatus")).toList());
        // Both records go through a single chg_event call that skips the data-permission check and
        // carries no chgEventType.
        assertEquals(List.of("operation chg_event tsrsc_induction pks=[301, 303] "
            + "variables={ishasright=true, skipCheckDataPermission=true}"), Host.record());
    }
}
