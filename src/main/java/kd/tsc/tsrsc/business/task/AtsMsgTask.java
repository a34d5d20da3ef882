/*
 * Scheduled task that sends tsrsc_datasync records to an integration flow one at a time and writes
 * each outcome back onto the record. Pending records, and retry records under MAX_RETRY_COUNT
 * attempts, are loaded; those that filterInvalidMokaRecords rejects are saved in one batch, and
 * the rest go through invokeIntegrationService. The status and retry count written here decide
 * whether loadPendingSyncRecords picks a record up on the next run.
 */
package kd.tsc.tsrsc.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrsc.common.enums.ProcessNumberEnum;

public class AtsMsgTask extends AbstractTask {

    private final static Log LOG = LogFactory.getLog(AtsMsgTask.class);

    private static final String ENTITY_DATASYNC = "tsrsc_datasync";
    private static final String LOAD_FIELDS = "id,applicantionid,partnertenant,partnertenant.system,failcause,syncretry,syncstatus,partnertenant.status,partnertenant.enable,partnertenant.processid,syncstarttime";
    private static final String SYNC_STATUS_PENDING = "10";
    private static final String SYNC_STATUS_FAILED = "30";
    private static final String SYNC_STATUS_RETRY = "50";
    private static final int MAX_RETRY_COUNT = 3;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paraMap) throws KDException {
        LOG.info("AtsMsgTask.execute start...");
        HRBaseServiceHelper dataSyncHelper = createHRBaseServiceHelper(ENTITY_DATASYNC);

        DynamicObject[] dataSyncDys = loadPendingSyncRecords(dataSyncHelper);
        if (HRArrayUtils.isEmpty(dataSyncDys)) {
            LOG.info("AtsMsgTask.execute end, no pending records.");
            return;
        }

        List<DynamicObject> invalidRecords = new ArrayList<>();
        // Rejected records are taken out of the array to send and collected here with their new
        // state already set, so they are saved in one call below.
        dataSyncDys = filterInvalidMokaRecords(dataSyncDys, invalidRecords);

        if (HRCollUtil.isNotEmpty(invalidRecords)) {
            dataSyncHelper.update(invalidRecords.toArray(new DynamicObject[0]));
        }

        for (DynamicObject dataSyncDy : dataSyncDys) {
            invokeIntegrationService(dataSyncDy, dataSyncHelper);
        }

        LOG.info("AtsMsgTask.execute end...");
    }

    /**
     * Selects records whose status is pending, or retry with syncretry below 3, and whose partner
     * tenant id is not 0; the two filters in the array must both match.
     */
    private DynamicObject[] loadPendingSyncRecords(HRBaseServiceHelper helper) {
        QFilter pendingFilter = new QFilter("syncstatus", "=", SYNC_STATUS_PENDING);
        QFilter retryFilter = new QFilter("syncstatus", "=", SYNC_STATUS_RETRY)
                .and(new QFilter("syncretry", "<", MAX_RETRY_COUNT));
        QFilter statusFilter = pendingFilter.or(retryFilter);
        QFilter partnerTenantFilter = new QFilter("partnertenant.id", "!=", 0L);

        return helper.load(LOAD_FIELDS, new QFilter[]{statusFilter, partnerTenantFilter});
    }

    private DynamicObject[] filterInvalidMokaRecords(DynamicObject[] dataSyncDys, List<DynamicObject> invalidRecords) {
        return Arrays.stream(dataSyncDys).filter(dy -> {
            String system = dy.getString("partnertenant.system");

            // For system MK the applicantionid must be all digits, since invokeIntegrationService
            // parses it with Long.parseLong; a bad value gets failed status with syncretry at the
            // maximum, so it is not loaded again.
            if ("MK".equals(system)) {
                String applicationId = dy.getString("applicantionid");
                boolean isNumeric = HRStringUtils.isNotEmpty(applicationId) && applicationId.matches("\\d+");
                if (!isNumeric) {
                    markAsFailed(dy, SYNC_STATUS_FAILED, MAX_RETRY_COUNT,
                            String.format("MK applicantionid value error: %s", applicationId));
                    invalidRecords.add(dy);
                    return false;
                }
            }

            String status = dy.getString("partnertenant.status");
            String enable = dy.getString("partnertenant.enable");
            // A tenant whose enable is not "1" while its status is "C" is not dispatched; the
            // record goes to retry with syncretry one higher, so a count of 2 becomes 3 and the
            // loader stops picking it up.
            if (!"1".equals(enable) && "C".equals(status)) {
                markAsFailed(dy, SYNC_STATUS_RETRY, dy.getInt("syncretry") + 1,
                        ResManager.loadKDString("候选人没有匹配到生态租户", "AtsMsgTask_1", "tsc-tsrsc-business"));
                invalidRecords.add(dy);
                return false;
            }

            return true;
        }).toArray(DynamicObject[]::new);
    }

    private void invokeIntegrationService(DynamicObject dataSyncDy, HRBaseServiceHelper helper) {
        String processNumberSuffix = dataSyncDy.getString("partnertenant.processid");
        // Records whose tenant has no processid are skipped without any update, so they keep their
        // status and count and are selected again on the next run.
        if (HRStringUtils.isEmpty(processNumberSuffix)) {
            return;
        }

        long applicationId = Long.parseLong(dataSyncDy.getString("applicantionid"));
        long partnerTenantId = dataSyncDy.getLong("partnertenant.id");
        long pkId = dataSyncDy.getLong("id");

        // The flow receives the application id wrapped in a one-element Long array, then the
        // tenant id and the record id.
        List<Object> params = Arrays.asList(new Long[]{applicationId}, partnerTenantId, pkId);

        LOG.info("AtsMsgTask invoke, applicationId: {}, partnerTenantId: {}, pkId: {}", applicationId, partnerTenantId, pkId);

        String processNumber = ProcessNumberEnum.TSRSC_MOKA_APPLICATION_SYNC.getNumber() + "_" + processNumberSuffix;
        Object result = null;
        boolean success = false;

        try {
            result = DispatchServiceHelper.invokeBizService("isc",
                    "iscb",
                    "IscFlowService",
                    "execute",
                    processNumber, params);
            success = true;
        } catch (Exception e) {
            // The exception is logged and turned into a retry or failed state instead of being
            // thrown, so one failing record does not stop the loop in execute.
            LOG.error("AtsMsgTask invoke failed, applicationId: {}, error: {}", applicationId, e);
            handleSyncFailure(dataSyncDy);
        }

        // Only a call that returned without an exception clears failcause; in both cases
        // syncstarttime is refreshed and the record is saved.
        if (success) {
            dataSyncDy.set("failcause", null);
        }
        dataSyncDy.set("syncstarttime", new Date());
        helper.updateOne(dataSyncDy);

        LOG.info("AtsMsgTask invoke result: {}", result);
    }

    /**
     * Counts this attempt and picks the status: syncretry 1 becomes 2 and stays in retry, while
     * syncretry 2 becomes 3, reaches MAX_RETRY_COUNT, and the record is marked failed and no
     * longer loaded.
     */
    private void handleSyncFailure(DynamicObject dataSyncDy) {
        int retryCount = dataSyncDy.getInt("syncretry") + 1;
        String status = retryCount >= MAX_RETRY_COUNT ? SYNC_STATUS_FAILED : SYNC_STATUS_RETRY;

        dataSyncDy.set("syncstatus", status);
        dataSyncDy.set("syncstarttime", new Date());
        dataSyncDy.set("syncretry", retryCount);
        dataSyncDy.set("failcause", ResManager.loadKDString("请查看集成管理-服务流程日志", "AtsMsgTask_0", "tsc-tsrsc-business"));
    }

    HRBaseServiceHelper createHRBaseServiceHelper(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /**
     * Sets the fields on the record without saving it; the caller persists it.
     */
    private void markAsFailed(DynamicObject dy, String syncStatus, int syncRetry, String cause) {
        dy.set("syncstatus", syncStatus);
        dy.set("syncretry", syncRetry);
        dy.set("failcause", cause);
        dy.set("syncstarttime", new Date());
    }
}
