/*
 * Tests AtsMsgTask, which sends pending data-sync rows to the service flow of their partner tenant
 * and writes the outcome back on each row. Each test seeds the same three tenants plus its own
 * sync rows through run, then executes the task once. It then reads the host record of flow calls
 * and the stored rows. setUp makes one flow name available, and a test that configures an empty
 * list sees every flow call fail.
 */
package kd.tsc.tsrsc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class AtsMsgTaskTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // The name ends in p1, the processid of tenant 201, which is the only MK tenant.
        Host.configure(JSON.parseObject("{\"flows\": [\"tsrsc_moka_application_sync_p1\"]}"));
    }

    private DynamicObject run(String syncRows, long id) {
        // Tenant 201 is MK, enabled, with process p1. Tenant 202 is disabled with p2. Tenant 203
        // is enabled but has no processid. The sync rows of each test follow these.
        Store.seed(JSON.parseObject("{\"tsrsc_partnertenant\": ["
                + "{\"id\": 201, \"system\": \"MK\", \"processid\": \"p1\", \"status\": \"C\", \"enable\": \"1\"},"
                + "{\"id\": 202, \"system\": \"XX\", \"processid\": \"p2\", \"status\": \"C\", \"enable\": \"0\"},"
                + "{\"id\": 203, \"system\": \"XX\", \"status\": \"C\", \"enable\": \"1\"}],"
                + "\"tsrsc_datasync\": [" + syncRows + "]}"));
        new AtsMsgTask().execute(RequestContext.get(), null);
        // The row is reloaded from the store, so the assertions see what the task saved.
        return Store.load("tsrsc_datasync", id);
    }

    @Test
    void sendsPendingRecordToTenantFlowAndClearsFailcause() {
        // A row in status 50 with retry 1 is sent with its applicantionid as a one-element list,
        // its tenant id and its own id. Afterwards failcause is emptied and a start time is set,
        // while status and retry stay as they were.
        DynamicObject row = run("{\"id\": 11, \"applicantionid\": \"502\", \"partnertenant\": 201, \"syncstatus\": \"50\","
                + " \"syncretry\": 1, \"failcause\": \"old\"}", 11);
        assertEquals(List.of("flow execute tsrsc_moka_application_sync_p1 [[502],201,11]"), Host.record());
        assertEquals("", row.getString("failcause"));
        assertNotNull(row.getDate("syncstarttime"));
        assertEquals("50", row.getString("syncstatus"));
        assertEquals(1, row.getInt("syncretry"));
    }

    @Test
    void rejectsNonNumericMkIdAndDisabledTenantWithoutSending() {
        // For the MK tenant a non-numeric applicantionid such as "A-7" fails at once: status 30,
        // retry 3 and a failcause naming the value. Row 12 on disabled tenant 202 is not sent; its
        // retry goes from 1 to 2 and its status stays 50.
        DynamicObject mk = run("{\"id\": 11, \"applicantionid\": \"A-7\", \"partnertenant\": 201, \"syncstatus\": \"10\"},"
                + "{\"id\": 12, \"applicantionid\": \"500\", \"partnertenant\": 202, \"syncstatus\": \"50\", \"syncretry\": 1}", 11);
        DynamicObject disabled = Store.load("tsrsc_datasync", 12);
        assertEquals(List.of(), Host.record());
        assertEquals(List.of("30", 3, "MK applicantionid value error: A-7"),
                List.of(mk.getString("syncstatus"), mk.getInt("syncretry"), mk.getString("failcause")));
        assertEquals(List.of("50", 2, "候选人没有匹配到生态租户"),
                List.of(disabled.getString("syncstatus"), disabled.getInt("syncretry"), disabled.getString("failcause")));
    }

    @Test
    void failingFlowRetriesBelowLimitAndFailsAtLimit() {
        Host.configure(JSON.parseObject("{\"flows\": []}"));
        // With no flow available, both rows are still attempted, which gives two record lines. Row
        // 11, starting at status 10 with no retry, ends at 50 with retry 1 and the log hint. Row
        // 12, at retry 2, reaches 3 and is set to 30.
        DynamicObject first = run("{\"id\": 11, \"applicantionid\": \"1\", \"partnertenant\": 201, \"syncstatus\": \"10\"},"
                + "{\"id\": 12, \"applicantionid\": \"2\", \"partnertenant\": 201, \"syncstatus\": \"50\", \"syncretry\": 2}", 11);
        DynamicObject last = Store.load("tsrsc_datasync", 12);
        assertEquals(2, Host.record().size());
        assertEquals(List.of("50", 1, "请查看集成管理-服务流程日志"),
                List.of(first.getString("syncstatus"), first.getInt("syncretry"), first.getString("failcause")));
        assertEquals(List.of("30", 3), List.of(last.getString("syncstatus"), last.getInt("syncretry")));
    }

    @Test
    void skipsRecordsOutsideTheSelectionAndTenantsWithoutProcess() {
        // None of these rows is selected. Row 11 already has 3 retries, and row 12 is in status
        // 30. Row 13 has no tenant, and row 14's tenant 203 has no processid. So nothing is
        // recorded and no start time is set.
        String rows = "{\"id\": 11, \"applicantionid\": \"1\", \"partnertenant\": 201, \"syncstatus\": \"50\", \"syncretry\": 3},"
                + "{\"id\": 12, \"applicantionid\": \"2\", \"partnertenant\": 201, \"syncstatus\": \"30\"},"
                + "{\"id\": 13, \"applicantionid\": \"3\", \"syncstatus\": \"10\"},"
                + "{\"id\": 14, \"applicantionid\": \"4\", \"partnertenant\": 203, \"syncstatus\": \"10\"}";
        run(rows, 11);
        assertEquals(List.of(), Host.record());
        assertTrue(Store.query("tsrsc_datasync", null).stream().allMatch(r -> r.getDate("syncstarttime") == null));
    }
}
