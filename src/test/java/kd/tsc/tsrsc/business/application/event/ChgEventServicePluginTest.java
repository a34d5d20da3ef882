/*
 * Tests the plugin that applies change events to onboarding coordination records: onboarding links
 * a candidate's record to the employee and marks it onboarded, regularisation marks it regularised
 * and a quit marks it left, each followed by one chg_event operation. Candidate-employee pairs
 * come from hrpi_empentrel rows or, when none exist, from the JSON in the change record's
 * parameter entries.
 */
package kd.tsc.tsrsc.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.bec.model.EntityEvent;
import kd.bos.exception.KDBizException;

class ChgEventServicePluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // Entity object 41 is the one numbered hrpi_empentrel; a parameter entry must reference it
        // to be read as a candidate-employee pair.
        Store.seed(JSON.parseObject("""
            {"hpfs_chgevent": [{"id": 1010}, {"id": 1090}, {"id": 1070}],
             "hpfs_chgcategory": [{"id": 31, "chgevent": 1010}, {"id": 33, "chgevent": 1090}, {"id": 32, "chgevent": 1070}],
             "bos_entityobject": [{"id": 41, "number": "hrpi_empentrel"}]}"""));
    }

    /**
     * Returns whatever handleEvent returns; the tests assert on Store and Host instead.
     */
    private static Object fire(String... keys) {
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(List.of(keys));
        return new ChgEventServicePlugin().handleEvent(event);
    }

    private static String status(long id) {
        return Store.load("tsrsc_induction", id).getString("inductionstatus");
    }

    @Test
    void onboardLinksEmployeeAndQuitMarksLeftOffice() {
        Store.seed(JSON.parseObject("""
            {"hpfs_chgrecord": [{"id": 101, "datastatus": "1", "chgcategory": 31, "employee": 901},
                                {"id": 102, "datastatus": "1", "chgcategory": 32, "employee": 902}],
             "hrpi_empentrel": [{"id": 201, "candidate": 501, "employee": 901}],
             "tsrsc_induction": [{"id": 301, "precandidate": 501},
                                 {"id": 302, "employee": 902, "inductionstatus": "2", "islatest": true},
                                 {"id": 303, "employee": 902, "inductionstatus": "2"}]}"""));
        // Record 101 reaches induction 301 through relation row 201, which pairs candidate 501
        // with employee 901.
        fire("101", "102");
        assertEquals("1", status(301));
        assertEquals(901L, Store.load("tsrsc_induction", 301L).getLong("employee.id"));
        assertEquals("3", status(302));
        // Only the induction flagged islatest changes on a quit, so row 303 of the same employee
        // keeps code 2.
        assertEquals("2", status(303));
        assertEquals(List.of("operation chg_event tsrsc_induction pks=[301] variables={chgEventType=onboard, ishasright=true}",
            "operation chg_event tsrsc_induction pks=[302] variables={chgEventType=quit, ishasright=true}"), Host.record());
    }

    @Test
    void withoutEmploymentRowsPairsComeFromParamJsonAfterThenBefore() {
        Store.seed(JSON.parseObject("""
            {"hpfs_chgrecord": [
               {"id": 101, "datastatus": "1", "chgcategory": 31, "employee": 901, "paramentry": [
                 {"paramchgentity": 41, "paramdataafter_tag": "{\\"candidate_id\\": 501, \\"employee_id\\": 901}",
                  "paramdatabefore_tag": "{\\"candidate_id\\": 509, \\"employee_id\\": 909}"}]},
               {"id": 102, "datastatus": "1", "chgcategory": 31, "paramentry": [
                 {"paramchgentity": 41, "paramdatabefore_tag": "{\\"candidate_id\\": 502, \\"employee_id\\": 902}"}]}],
             "tsrsc_induction": [{"id": 301, "precandidate": 501}, {"id": 302, "precandidate": 502},
                                 {"id": 309, "precandidate": 509}]}"""));
        // Without relation rows, an entry's after JSON is used when present and its before JSON
        // otherwise.
        fire("101", "102");
        assertEquals(901L, Store.load("tsrsc_induction", 301L).getLong("employee.id"));
        assertEquals(902L, Store.load("tsrsc_induction", 302L).getLong("employee.id"));
        assertEquals("1", status(302));
        // Induction 309 stays untouched, so record 101's before pair is ignored once its after
        // pair exists; record 102 needs no employee field of its own.
        assertEquals("", status(309));
    }

    @Test
    void unparseableParamJsonEndsTheEvent() {
        Store.seed(JSON.parseObject("""
            {"hpfs_chgrecord": [{"id": 101, "datastatus": "1", "chgcategory": 31,
                                 "paramentry": [{"paramchgentity": 41, "paramdataafter_tag": "{oops"}]}],
             "tsrsc_induction": [{"id": 301, "precandidate": 501}]}"""));
        // Malformed parameter JSON ends the whole event with KDBizException, and no operation is
        // recorded for any key.
        assertThrows(KDBizException.class, () -> fire("101"));
        assertEquals(List.of(), Host.record());
    }

    @Test
    void regularSkipsDisagreedBillsAndInvalidRecords() {
        // Bill RB-1 carries comment 61 and is skipped as disagreed, RB-2 with comment 62 is
        // applied, and record 105 is skipped for datastatus 0.
        Store.seed(JSON.parseObject("""
            {"hdm_regcomment": [{"id": 61, "number": "1020_S"}, {"id": 62, "number": "1010_S"}],
             "hdm_regbasebill": [{"id": 71, "billno": "RB-1", "regcomment": 61}, {"id": 72, "billno": "RB-2", "regcomment": 62}],
             "hpfs_chgrecord": [{"id": 103, "billno": "RB-1", "datastatus": "1", "chgcategory": 33, "employee": 903},
                                {"id": 104, "billno": "RB-2", "datastatus": "1", "chgcategory": 33, "employee": 904},
                                {"id": 105, "datastatus": "0", "chgcategory": 33, "employee": 905}],
             "tsrsc_induction": [{"id": 303, "employee": 903, "inductionstatus": "1", "islatest": true},
                                 {"id": 304, "employee": 904, "inductionstatus": "1", "islatest": true},
                                 {"id": 305, "employee": 905, "inductionstatus": "1", "islatest": true}]}"""));
        fire("103", "104", "105");
        assertEquals(List.of("1", "2", "1"), List.of(status(303), status(304), status(305)));
        // Skipped records issue no operation, so only induction 304 is logged.
        assertEquals(List.of("operation chg_event tsrsc_induction pks=[304] variables={chgEventType=regular, ishasright=true}"),
            Host.record());
    }
}
