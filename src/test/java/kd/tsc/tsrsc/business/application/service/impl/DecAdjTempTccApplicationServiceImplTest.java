/*
 * Drives the service that saves an offer's salary child form inside a TCC transaction. Each test
 * resets the host and sets the salary parameter to true for org 301, "0" for org 302 and "1" for
 * org 303. It then saves parent offers through the service and checks the in-memory store and the
 * host's call record.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tsc.tsrsc.business.application.service.IDecAdjTempTccApplicationService;

class DecAdjTempTccApplicationServiceImplTest {

    private static final String CHILD = "hcdm_decadjtemp_offer";

    private final IDecAdjTempTccApplicationService service = IDecAdjTempTccApplicationService.getInstance();

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.configure(JSON.parseObject("{\"appParams\": {\"salary\": {\"301\": true, \"302\": \"0\", \"303\": \"1\"}}}"));
    }

    /**
     * Saves a parent offer from the given fields and passes it the child JSON. It returns the
     * store's child row count, which keeps adding up across calls within one test.
     */
    private int saveFor(String parentFields, String childJson) {
        DynamicObject parent = Store.save(Store.fromJson("tsrsc_offer", JSON.parseObject(parentFields)));
        service.saveTcc(Map.of(CHILD, childJson), parent, OperateOption.create(), "save");
        return Store.query(CHILD, null).size();
    }

    @Test
    void parseChildDataKeepsLastNonEmptyJsonPerForm() {
        OperateOption option = OperateOption.create();
        assertEquals(Map.of(), service.parseChildData(option));
        // For each form the last non-empty JSON string wins, so {"a":2} is kept; form x holds only
        // an empty string and is left out.
        option.setVariableValue("embed_data", "{\"" + CHILD + "\": [\"{\\\"a\\\":1}\", \"\", \"{\\\"a\\\":2}\", \"\"], \"x\": [\"\"]}");
        assertEquals(Map.of(CHILD, "{\"a\":2}"), service.parseChildData(option));
    }

    @Test
    void saveTccSavesChildLinkedToParentInTrySession() {
        // Org 301 allows the save, so one child is stored and linked to its parent by entity, id
        // and bill number. Its salary of 8000.5 reads back as 8000.50.
        assertEquals(1, saveFor("{\"id\": 41, \"billno\": \"OF-41\", \"org\": 301}", "{\"salary\": 8000.5, \"currency\": \"CNY\"}"));
        DynamicObject child = Store.query(CHILD, null).get(0);
        assertEquals(List.of("tsrsc_offer", 41L, "OF-41", "8000.50"), List.of(child.getString("bizentity"),
                child.getLong("bussinessid"), child.getString("biznumber"), child.getBigDecimal("salary").setScale(2).toPlainString()));
        assertEquals(List.of("tcc begin offer_decadjtemp_save",
                "tcc try swc hcdm DecAdjTempTCCService " + CHILD + " " + child.getLong("id")), Host.record());
    }

    @Test
    void saveTccFailsWithBizExceptionWhenChildSaveFails() {
        // A salary that is not a number makes the child save fail with a business exception whose
        // detail is empty, and no child row remains.
        KDBizException e = assertThrows(KDBizException.class,
                () -> saveFor("{\"id\": 41, \"salaryparam\": \"true\"}", "{\"salary\": \"eight thousand\"}"));
        assertEquals("定薪调薪子页面TCC校验失败: ", e.getMessage());
        assertEquals(0, Store.query(CHILD, null).size());
    }

    @Test
    void salaryEnabledByBillValueFirstThenOrgParameter() {
        String child = "{\"salary\": 1}";
        // The bill's salaryparam is checked first: "TRUE" and "0" each save a child, while "1"
        // saves none even with org 301.
        assertEquals(1, saveFor("{\"id\": 41, \"salaryparam\": \"TRUE\", \"org\": 303}", child));
        assertEquals(2, saveFor("{\"id\": 42, \"salaryparam\": \"0\"}", child));
        assertEquals(2, saveFor("{\"id\": 43, \"salaryparam\": \"1\", \"org\": 301}", child));
        // With no bill value the org parameter decides: org 302 saves, while org 303, an org with
        // no parameter and no org at all save nothing.
        assertEquals(3, saveFor("{\"id\": 44, \"org\": 302}", child));
        assertEquals(3, saveFor("{\"id\": 45, \"org\": 303}", child));
        assertEquals(3, saveFor("{\"id\": 46, \"org\": 304}", child));
        assertEquals(3, saveFor("{\"id\": 47}", child));
        DynamicObject parent = Store.load("tsrsc_offer", 44);
        // An empty child map records nothing; the three saves left two entries each, six in all.
        service.saveTcc(Map.of(), parent, OperateOption.create(), "save");
        assertEquals(6, Host.record().size());
    }

    @Test
    void deleteByParentIdsDeletesChildrenOfThoseParentsOnly() {
        Store.seed(JSON.parseObject("{\"" + CHILD + "\": [{\"id\": 51, \"bussinessid\": 41},"
                + " {\"id\": 52, \"bussinessid\": 42}, {\"id\": 53, \"bussinessid\": 43}]}"));
        // An empty id array deletes nothing; ids 41 and 43 remove children 51 and 53 and keep 52.
        service.deleteByParentIds(new long[0]);
        assertEquals(3, Store.query(CHILD, null).size());
        service.deleteByParentIds(new long[] {41, 43});
        assertEquals(List.of(52L), Store.query(CHILD, null).stream().map(r -> r.getLong("id")).toList());
    }
}
