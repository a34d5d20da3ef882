/*
 * Checks that each application service of the module can create, save, load and query rows of the
 * entity it is listed under. It works through the service's major domain service. It also checks
 * that the candidate's sub-table services do the same for rows that point at one saved candidate.
 * The first loop saves one row per entity and keeps the new id under the entity name. The second
 * part reuses the candidate's id as the reference and ends with a delete through one sub service.
 */
package kd.tsc.tsrsc.business.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.business.application.service.IJobPositionApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.business.domain.appfile.service.IAppfileDomainService;
import kd.tsc.tsrsc.business.domain.position.service.IJobPositionDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICandidateDomainService;

/**
 * 模块自身的应用服务、领域服务及候选人子表服务经基类读写各自绑定的实体
 */
class BaseServicesTest {

    /**
     * Host.reset empties the store, the record and the settings before each test. This keeps rows
     * from another test out of the exact counts asserted below.
     */
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void servicesSaveLoadAndQueryTheirOwnEntity() {
        ICandidateApplicationService candidates = ICandidateApplicationService.getInstance();
        // LinkedHashMap keeps the listed order, and each key is the entity name that the generated
        // row must carry.
        Map<String, ITSCBaseApplicationService> apps = new LinkedHashMap<>();
        apps.put("tsrsc_candidate", candidates);
        apps.put("tsrsc_induction", IInductionApplicationService.getInstance());
        apps.put("tsrsc_jobposition", IJobPositionApplicationService.getInstance());
        apps.put("tsrsc_appfilesocial", IAppfileApplicationService.getInstance());
        apps.put("tsrsc_offer", IOfferApplicationService.getInstance());
        apps.put("tsrsc_offernotice", IOfferNoticeApplicationService.getInstance());
        Map<String, Long> ids = new LinkedHashMap<>();
        apps.forEach((entity, app) -> {
            DynamicObject obj = newRow(app.getMajorDomainService(), entity);
            // Offer, offer notice and induction rows take the value in billno, the others in name.
            // A value such as "N-tsrsc_candidate" is what the later name filters and the
            // candidate.name check look for.
            obj.set(entity.matches("tsrsc_(offer|offernotice|induction)") ? "billno" : "name", "N-" + entity);
            app.save(new DynamicObject[]{obj});
            // The id is read back from the object that was passed in, so save must fill a non-zero
            // id into that object itself.
            long id = obj.getLong("id");
            assertNotEquals(0L, id);
            ids.put(entity, id);
            assertEquals(entity, app.load(id).getDataEntityType().getName());
            assertEquals(id, app.query("id", id).getLong("id"));
            // An empty selector string with an id filter must still return exactly one row.
            assertEquals(1, app.query("", new QFilter[]{new QFilter("id", "=", id)}).length);
        });
        // The candidate service's major domain service must be the very instance that
        // ICandidateDomainService.getInstance returns.
        assertSame(ICandidateDomainService.getInstance(), candidates.getMajorDomainService());
        QFilter[] byName = {new QFilter("name", "=", "N-tsrsc_appfilesocial")};
        // Domain services called directly must find the rows saved through the application
        // services, matched by the names set in the first loop.
        assertEquals((long) ids.get("tsrsc_appfilesocial"), IAppfileDomainService.getInstance().queryOne("", byName).getLong("id"));
        byName = new QFilter[]{new QFilter("name", "=", "N-tsrsc_jobposition")};
        assertEquals((long) ids.get("tsrsc_jobposition"), IJobPositionDomainService.getInstance().queryOne("", byName).getLong("id"));

        Map<String, ITSCBaseDomainService> subs = new LinkedHashMap<>();
        subs.put("tsrsc_cancontactinfo", candidates.getCancontactInfoDomainService());
        subs.put("tsrsc_intention", candidates.getIntentionDomainService());
        subs.put("tsrsc_intervieweval", candidates.getInterviewevalDomainService());
        subs.put("tsrsc_caneduexp", candidates.getCaneduexpDomainService());
        subs.put("tsrsc_canprework", candidates.getCanpreworkDomainService());
        subs.put("tsrsc_canprojectexp", candidates.getCanprojectexpDomainService());
        subs.put("tsrsc_cancre", candidates.getCancreDomainService());
        subs.put("tsrsc_canlgability", candidates.getCanlgabilityDomainService());
        subs.put("tsrsc_rsmprosk", candidates.getRsmproskDomainService());
        subs.put("tsrsc_canocpqual", candidates.getCanocpqualDomainService());
        // One filter array is reused for every sub entity and matches rows whose candidate
        // reference equals the saved candidate's id.
        QFilter[] byCandidate = {new QFilter("candidate", "=", ids.get("tsrsc_candidate"))};
        subs.forEach((entity, sub) -> {
            DynamicObject row = newRow(sub, entity);
            // The reference is set as a bare id, and the load below must resolve it, so that
            // candidate.name reads "N-tsrsc_candidate".
            row.set("candidate", ids.get("tsrsc_candidate"));
            sub.save(new DynamicObject[]{row});
            DynamicObject[] loaded = sub.loadDynamicObjectArray(byCandidate);
            assertEquals(1, loaded.length, entity);
            assertEquals(entity, loaded[0].getDataEntityType().getName());
            assertEquals("N-tsrsc_candidate", loaded[0].getString("candidate.name"));
        });
        // Deleting through the tsrsc_caneduexp service must remove only its own row. The
        // tsrsc_cancre row, found with the same filter, stays.
        subs.get("tsrsc_caneduexp").deleteByFilter(byCandidate);
        assertEquals(0, subs.get("tsrsc_caneduexp").loadDynamicObjectArray(byCandidate).length);
        assertEquals(1, subs.get("tsrsc_cancre").loadDynamicObjectArray(byCandidate).length);
    }

    /**
     * Builds the empty row through the service and checks its entity name, which ties each service
     * to the entity it is listed under.
     */
    private static DynamicObject newRow(ITSCBaseDomainService service, String entity) {
        DynamicObject obj = service.generateEmptyDynamicObject();
        assertEquals(entity, obj.getDataEntityType().getName());
        return obj;
    }
}
