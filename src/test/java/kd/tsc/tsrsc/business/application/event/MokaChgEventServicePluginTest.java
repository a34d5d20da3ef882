/*
 * Tests the plugin that reports onboarding coordination status changes to a partner by running an
 * integration flow. The record's thirddataid finds a tsrsc_datasync row, whose partner tenant must
 * have system MK and a processid, and the flow code is the status's process number, an underscore
 * and that processid. Host logs each flow call with its parameters.
 */
package kd.tsc.tsrsc.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.bec.model.EntityEvent;

class MokaChgEventServicePluginTest {

    /**
     * Date parameters are today's date in yyyy-MM-dd, computed once when the class loads.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @BeforeEach
    void setUp() {
        Host.reset();
        // Only these three flows are configured; resign_P1 is not.
        Host.configure(JSON.parseObject("""
            {"flows": ["tsrsc_moka_status_hired_P1", "tsrsc_moka_status_corrected_P1", "tsrsc_moka_status_rejected_P1"]}"""));
        // Tenant 51 is the only one with system MK and a processid; sync rows link applicant ids
        // A1, A2 and A3 to tenants 51, 52 and 53.
        Store.seed(JSON.parseObject("""
            {"tsrsc_partnertenant": [{"id": 51, "system": "MK", "processid": "P1"}, {"id": 52, "system": "XX", "processid": "P1"},
                                     {"id": 53, "system": "MK"}],
             "tsrsc_datasync": [{"id": 61, "applicantionid": "A1", "partnertenant": 51},
                                {"id": 62, "applicantionid": "A2", "partnertenant": 52},
                                {"id": 63, "applicantionid": "A3", "partnertenant": 53}]}"""));
    }

    private static void fire(String... keys) {
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(List.of(keys));
        new MokaChgEventServicePlugin().handleEvent(event);
    }

    @Test
    void hiredInductionCallsItsFlow() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_induction": [{"id": 301, "thirddataid": "A1", "inductionstatus": "1", "appfile": 701, "probationtime": 3}]}"""));
        fire("301");
        // Status 1 runs the hired flow with the application file id, today's date and the
        // probation time.
        assertEquals(List.of("flow execute tsrsc_moka_status_hired_P1 [701,\"" + TODAY + "\",3]"), Host.record());
    }

    @Test
    void eachStatusHasItsParamsAndAFailedFlowDoesNotStopTheRest() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_induction": [{"id": 302, "thirddataid": "A1", "inductionstatus": "3", "appfile": 702},
                                 {"id": 303, "thirddataid": "A1", "inductionstatus": "2", "appfile": 703},
                                 {"id": 304, "thirddataid": "A1", "inductionstatus": "4", "appfile": 704}]}"""));
        fire("302", "303", "304");
        // Status 3 calls resign_P1, which is not configured, yet the corrected and rejected calls
        // after it still run; status 2 passes a literal 1 before the date.
        assertEquals(List.of("flow execute tsrsc_moka_status_resign_P1 [702]",
            "flow execute tsrsc_moka_status_corrected_P1 [703,1,\"" + TODAY + "\"]",
            "flow execute tsrsc_moka_status_rejected_P1 [704]"), Host.record());
    }

    @Test
    void otherSystemMissingProcessIdUnknownSyncAndUnsyncedStatusAreSkipped() {
        Store.seed(JSON.parseObject("""
            {"tsrsc_induction": [{"id": 301, "thirddataid": "A2", "inductionstatus": "1", "appfile": 701},
                                 {"id": 302, "thirddataid": "A3", "inductionstatus": "1", "appfile": 702},
                                 {"id": 303, "thirddataid": "A9", "inductionstatus": "1", "appfile": 703},
                                 {"id": 304, "thirddataid": "A1", "inductionstatus": "0", "appfile": 704},
                                 {"id": 305, "inductionstatus": "1", "appfile": 705}]}"""));
        fire("301", "302", "303", "304", "305");
        // Skipped in turn: partner system XX, a tenant without processid, unknown sync id A9,
        // status 0 with no flow, and a record without thirddataid.
        assertEquals(List.of(), Host.record());
    }
}
