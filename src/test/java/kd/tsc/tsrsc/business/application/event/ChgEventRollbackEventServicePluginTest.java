/*
 * Tests the plugin that rolls back change events on onboarding coordination records. Each business
 * key is a change record id; its category leads to its event, and the employee's islatest record
 * gets a status and one chg_event operation whose chgEventType names the rollback. Host.reset runs
 * before every test, Store holds the seeded rows and Host.record returns the logged operation
 * calls in order.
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

class ChgEventRollbackEventServicePluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // Categories 31, 33 and 32 point to events 1010, 1090 and 1070, which these tests use as
        // onboarding, regularisation and quit; bill RB-NO carries comment 61, the one treated as
        // disagreed, while RB-OK carries none.
        Store.seed(JSON.parseObject("""
            {"hpfs_chgevent": [{"id": 1010}, {"id": 1090}, {"id": 1070}],
             "hpfs_chgcategory": [{"id": 31, "chgevent": 1010}, {"id": 33, "chgevent": 1090}, {"id": 32, "chgevent": 1070}],
             "hdm_regcomment": [{"id": 61, "number": "1020_S"}],
             "hdm_regbasebill": [{"id": 71, "billno": "RB-NO", "regcomment": 61}, {"id": 72, "billno": "RB-OK"}]}"""));
    }

    /**
     * Fires one event whose business keys are the given change record ids, through a new plugin
     * instance.
     */
    private static void fire(String... keys) {
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(List.of(keys));
        new ChgEventRollbackEventServicePlugin().handleEvent(event);
    }

    /**
     * Reads inductionstatus for each id in argument order, so assertions compare against an
     * ordered list.
     */
    private static List<String> statuses(long... ids) {
        return java.util.Arrays.stream(ids).mapToObj(id -> Store.load("tsrsc_induction", id).getString("inductionstatus")).toList();
    }

    @Test
    void onboardAndRegularRollBackToFixedStatuses() {
        Store.seed(JSON.parseObject("""
            {"hpfs_chgrecord": [{"id": 101, "datastatus": "1", "chgcategory": 31, "employee": 901},
                                {"id": 102, "datastatus": "1", "chgcategory": 33, "employee": 902}],
             "tsrsc_induction": [{"id": 301, "employee": 901, "inductionstatus": "1", "islatest": true},
                                 {"id": 302, "employee": 902, "inductionstatus": "2", "islatest": true}]}"""));
        fire("101", "102");
        // Rolling back an onboarding sets code 4, cancelled onboarding, and rolling back a
        // regularisation returns the record to code 1, onboarded.
        assertEquals(List.of("4", "1"), statuses(301, 302));
        assertEquals(List.of(
            "operation chg_event tsrsc_induction pks=[301] variables={chgEventType=onboard_rollback, ishasright=true}",
            "operation chg_event tsrsc_induction pks=[302] variables={chgEventType=regular_rollback, ishasright=true}"),
            Host.record());
    }

    @Test
    void quitRollbackTakesNewestOtherRecordSkippingDisagreedRegular() {
        // 901: onboard, disagreed regular, quit -> onboard decides; 902: onboard, regular -> regular;
        // 903: regular older than onboard -> onboard; 904: only the quit itself -> default BEENREG
        Store.seed(JSON.parseObject("""
            {"hpfs_chgrecord": [
               {"id": 111, "datastatus": "1", "chgcategory": 31, "employee": 901, "modifytime": "2026-01-01"},
               {"id": 112, "datastatus": "1", "chgcategory": 33, "employee": 901, "modifytime": "2026-06-01", "billno": "RB-NO"},
               {"id": 113, "datastatus": "1", "chgcategory": 32, "employee": 901, "modifytime": "2026-09-01"},
               {"id": 121, "datastatus": "1", "chgcategory": 31, "employee": 902, "modifytime": "2026-01-01"},
               {"id": 122, "datastatus": "1", "chgcategory": 33, "employee": 902, "modifytime": "2026-06-01", "billno": "RB-OK"},
               {"id": 123, "datastatus": "1", "chgcategory": 32, "employee": 902, "modifytime": "2026-09-01"},
               {"id": 131, "datastatus": "1", "chgcategory": 33, "employee": 903, "modifytime": "2026-01-01", "billno": "RB-OK"},
               {"id": 132, "datastatus": "1", "chgcategory": 31, "employee": 903, "modifytime": "2026-06-01"},
               {"id": 133, "datastatus": "1", "chgcategory": 32, "employee": 903, "modifytime": "2026-09-01"},
               {"id": 134, "datastatus": "0", "chgcategory": 33, "employee": 903, "modifytime": "2026-07-01"},
               {"id": 143, "datastatus": "1", "chgcategory": 32, "employee": 904, "modifytime": "2026-09-01"}],
             "tsrsc_induction": [{"id": 301, "employee": 901, "inductionstatus": "3", "islatest": true},
                                 {"id": 302, "employee": 902, "inductionstatus": "3", "islatest": true},
                                 {"id": 303, "employee": 903, "inductionstatus": "3", "islatest": true},
                                 {"id": 304, "employee": 904, "inductionstatus": "3", "islatest": true}]}"""));
        // For each quit the quit record itself is excluded; record 134 is newer than 132 but is
        // ignored because its datastatus is 0, and record 112 is ignored because its bill is
        // RB-NO.
        fire("113", "123", "133", "143");
        assertEquals(List.of("1", "2", "1", "2"), statuses(301, 302, 303, 304));
        // Every quit, including the one that falls back to code 2, still issues its own
        // quit_rollback operation.
        assertEquals(4, Host.record().stream().filter(l -> l.contains("chgEventType=quit_rollback")).count());
    }
}
