/*
 * Syncs hire, regularization, resignation and cancellation statuses of induction records to an
 * external system through the isc IscFlowService. handleEvent turns the event's business keys into
 * record ids and loads the records. For each record it calls findMokaPartnerTenant, which follows
 * thirddataid to a tsrsc_datasync record and then to a partner tenant whose system field is "MK".
 * processInduction then maps the status to a ProcessNumberEnum and appends the tenant's processid
 * to form the flow number. It builds a positional parameter list for that status and makes the
 * remote call, logging failures per record so one record cannot stop the others.
 */
package kd.tsc.tsrsc.business.application.event;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;
import kd.tsc.tsrsc.common.enums.ProcessNumberEnum;

/**
 * 入职协同单状态变更事件服务插件
 * <p>
 * 入职协同单(tsrsc_induction)签约入职、转正、离职、撤销入职后，
 * 通过ISC将状态同步至Moka。
 */
public class MokaChgEventServicePlugin implements IEventServicePlugin, HRBaseConstants, InductionConstants {
    private static final Log LOG = LogFactory.getLog(MokaChgEventServicePlugin.class);

    /** 生态租户实体 */
    private static final String ENTITY_PARTNER_TENANT = "tsrsc_partnertenant";

    /** 生态租户查询字段 */
    private static final String PARTNER_TENANT_FIELDS = "id,processid,status,enable,system";

    /**
     * Always returns null, so the caller gets no result from this event, whether records were
     * synced, skipped or failed.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        LOG.info("MokaChgEventServicePlugin begin");
        // The cast assumes every event routed here is an EntityEvent; any other KDBizEvent type
        // throws ClassCastException before a record is read.
        EntityEvent entityEvent = (EntityEvent) evt;

        // 1. 根据业务事件的主键Id队列，查询入职协同单
        if (entityEvent.getBusinesskeys().isEmpty()) {
            LOG.warn("MokaChgEventServicePlugin businesskeys is empty, nothing to process.");
            return null;
        }
        // Each key is parsed with Long.valueOf outside the per-record try, so one non-numeric key
        // throws NumberFormatException and stops the whole event.
        List<Long> inductionIds = entityEvent.getBusinesskeys().stream()
            .map(Long::valueOf)
            .collect(Collectors.toList());
        LOG.info("MokaChgEventServicePlugin inductionIds value is {}", inductionIds.toString());
        CommonDomain commonDomain = createCommonDomain("tsrsc_induction");
        // All records are loaded in one query with an "in" filter; keys with no matching record
        // are missing from the result rather than reported one by one.
        DynamicObject[] inductionObjs = commonDomain.query("",
            new QFilter[] {new QFilter("id", "in", inductionIds)});

        if (HRArrayUtils.isEmpty(inductionObjs)) {
            LOG.warn("MokaChgEventServicePlugin 未找到入职协同单，ids: {}", inductionIds);
            return null;
        }

        // Becomes true once a Moka tenant is found, before processing runs, so it only decides
        // whether the final "nothing to do" info line is logged, not whether any sync succeeded.
        boolean foundMokaTenant = false;
        for (DynamicObject induction : inductionObjs) {
            // Tenant lookup and processing share this try, so a query failure for one record is
            // logged with its id and the loop moves to the next record.
            try {
                // 2. 通过thirddataid反查生态租户，判断是否是Moka发起的入职流程
                DynamicObject partnerTenant = findMokaPartnerTenant(induction);
                if (partnerTenant == null) {
                    continue;
                }
                foundMokaTenant = true;
                processInduction(induction, partnerTenant);
            } catch (Exception e) {
                LOG.error("MokaChgEventServicePlugin 处理入职协同单[{}]异常", induction.getLong("id"), e);
            }
        }

        if (!foundMokaTenant) {
            LOG.info("MokaChgEventServicePlugin 无Moka相关的入职协同单，跳过");
        }
        LOG.info("MokaChgEventServicePlugin end");
        return null;
    }

    /**
     * 处理单个入职协同单：判断状态映射 → 校验processid → 拼接processNumber → 调用ISC同步状态
     *
     * @param induction 入职协同单
     * @param partnerTenant 生态租户实体
     */
    private void processInduction(DynamicObject induction, DynamicObject partnerTenant) {
        long inductionId = induction.getLong("id");
        String inductionStatus = induction.getString("inductionstatus");

        // 3. 判断当前入职协同单本次的状态是否需要回传给第三方系统
        ProcessNumberEnum processEnum = resolveProcessNumber(inductionStatus);
        // A null enum means the status is not one of the four synced statuses, and the record is
        // skipped with only an info log.
        if (processEnum == null) {
            LOG.info("入职协同单[{}]状态[{}]不需要同步第三方系统", inductionId, inductionStatus);
            return;
        }

        // 4. 拼接processNumber前缀
        String processIdSuffix = partnerTenant.getString("processid");
        // Without processid no flow number can be built, so the record is skipped even though its
        // status would otherwise be synced.
        if (HRStringUtils.isEmpty(processIdSuffix)) {
            LOG.warn("生态租户[{}]未配置processid，跳过ISC同步", partnerTenant.getLong("id"));
            return;
        }
        long partnerTenantId = partnerTenant.getLong("id");
        // The flow number is the enum's number, an underscore and the tenant's processid; for
        // example, an enum number N and processid "p1" give "N_p1".
        String processNumber = processEnum.getNumber() + "_" + processIdSuffix;

        // 5. 拼接params，提交ISC
        List<Object> params = buildIscParams(induction, inductionStatus, partnerTenantId);
        LOG.info("MokaChgEventServicePlugin 调用ISC，入职协同单: {}，状态: {}，processNumber: {}, params:{}",
            inductionId, inductionStatus, processNumber, params.toString());

        try {
            // IscFlowService.execute receives two arguments, the flow number and the positional
            // parameter list, and its result is only logged.
            Object result = DispatchServiceHelper.invokeBizService("isc", "iscb",
                "IscFlowService", "execute",
                processNumber, params);
            LOG.info("MokaChgEventServicePlugin ISC调用成功，入职协同单: {}，result: {}", inductionId, result);
        } catch (Exception e) {
            LOG.error("MokaChgEventServicePlugin ISC调用失败，入职协同单: {}，processNumber: {}", inductionId,
                processNumber, e);
        }
    }

    /**
     * 判断当前入职协同单本次的状态是否需要回传给第三方系统
     * <p>
     * 状态映射：
     * - 签约入职 → TSRSC_MOKA_STATUS_HIRED_xxx
     * - 转正 → TSRSC_MOKA_STATUS_CORRECTED_xxx
     * - 离聘（离职） → TSRSC_MOKA_STATUS_RESIGN_xxx
     * - 已取消（撤销入职） → TSRSC_MOKA_STATUS_REJECTED_xxx
     *
     * @param inductionStatus 协同单状态
     * @return 对应的枚举，不需要同步返回null
     */
    private ProcessNumberEnum resolveProcessNumber(String inductionStatus) {
        // The enum values are compared against the status with equals, so a null status matches
        // nothing and falls through to null without throwing.
        if (InductionStatusEnum.BEENEMP.getValue().equals(inductionStatus)) {
            return ProcessNumberEnum.TSRSC_MOKA_STATUS_HIRED;
        } else if (InductionStatusEnum.BEENREG.getValue().equals(inductionStatus)) {
            return ProcessNumberEnum.TSRSC_MOKA_STATUS_CORRECTED;
        } else if (InductionStatusEnum.LEVELOFFICE.getValue().equals(inductionStatus)) {
            return ProcessNumberEnum.TSRSC_MOKA_STATUS_RESIGN;
        } else if (InductionStatusEnum.CANCLEEMP.getValue().equals(inductionStatus)) {
            return ProcessNumberEnum.TSRSC_MOKA_STATUS_REJECTED;
        }
        // Any status outside the four mapped values returns null, and processInduction then stops
        // before building parameters.
        return null;
    }

    /**
     * 根据状态构建ISC接口参数列表
     *
     * @param induction 入职协同单
     * @param inductionStatus 协同单状态
     * @param partnerTenantId 生态租户Id
     * @return ISC参数列表
     */
    private List<Object> buildIscParams(DynamicObject induction, String inductionStatus, long partnerTenantId) {
        // 签约入职:应聘者ID(appfile.id),入职时间(YYYY-MM-DD),试用期时间
        if (InductionStatusEnum.BEENEMP.getValue().equals(inductionStatus)) {
            // These branches repeat the status tests in resolveProcessNumber, so a status added
            // there also needs a branch here, or it gets the two-value fallback list.
            return buildOnboardParams(induction);
        }
        // 转正:应聘者ID(appfile.id)、状态、状态更新时间(YYYY-MM-DD)
        if (InductionStatusEnum.BEENREG.getValue().equals(inductionStatus)) {
            return buildRegularParams(induction);
        }
        // 离聘（离职）:应聘者ID(appfile.id)
        if (InductionStatusEnum.LEVELOFFICE.getValue().equals(inductionStatus)) {
            return buildQuitParams(induction);
        }
        // 已取消（撤销入职）:应聘者ID(appfile.id)
        if (InductionStatusEnum.CANCLEEMP.getValue().equals(inductionStatus)) {
            return buildRejectedParams(induction);
        }
        // 兜底返回基本参数
        return Arrays.asList(partnerTenantId, induction.getLong("id"));
    }

    /**
     * 构建签约入职参数
     * <p>ISC接口顺序:appfileId, hiredat, pptime
     *
     * @param induction 入职协同单
     * @return ISC参数列表
     */
    private List<Object> buildOnboardParams(DynamicObject induction) {
        // 应聘文件ID
        long appfileId = induction.getLong("appfile.id");
        // 入职时间
        String hiredAt = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // 试用期时间
        int probation = induction.getInt("probationtime");
        // The order of the values is what the flow reads by position. hiredAt is the server's
        // current date when the event runs, formatted as year-month-day, not a date stored on the
        // record. Probation is read as an int from probationtime.
        return Arrays.asList(appfileId, hiredAt, probation);
    }

    /**
     * 构建转正参数
     * <p>ISC接口顺序:appfileId=应聘者ID(appfile.id), status=状态值, statusUpdatedAt
     *
     * @param induction 入职协同单
     * @return ISC参数列表
     */
    private List<Object> buildRegularParams(DynamicObject induction) {
        // 应聘文件ID
        long appfileId = induction.getLong("appfile.id");
        // 状态值
        int status = 1;
        // 转正时间
        String correctedAt = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The status value is the constant 1 for every call, and correctedAt is the server's
        // current date in the same year-month-day format.
        return Arrays.asList(appfileId, status, correctedAt);
    }

    /**
     * 构建离职参数
     * <p>ISC接口顺序:appfileId=应聘者ID(appfile.id)
     *
     * @param induction 入职协同单
     * @return ISC参数列表
     */
    private List<Object> buildQuitParams(DynamicObject induction) {
        // 应聘文件ID
        long appfileId = induction.getLong("appfile.id");
        // Resignation sends only the applicant file id, as an immutable single-element list.
        return Collections.singletonList(appfileId);
    }

    /**
     * 构建已取消参数
     * <p>ISC接口顺序:appfileId=应聘者ID(appfile.id)
     *
     * @param induction 入职协同单
     * @return ISC参数列表
     */
    private List<Object> buildRejectedParams(DynamicObject induction) {
        // 应聘文件ID
        long appfileId = induction.getLong("appfile.id");
        // Cancellation sends the same single applicant-file id list as resignation; the two cases
        // differ only in the flow number chosen earlier.
        return Collections.singletonList(appfileId);
    }

    /**
     * 通过thirdDataId查询生态租户，判断是否为Moka来源
     * <p>
     * 查询链路：thirdDataId → 候选人同步(tsrsc_datasync).partnertenant
     * → 生态租户(tsrsc_partnertenant) → 系统字段 system == "MK"
     *
     * @param induction 入职协同单
     * @return 生态租户实体（来源为Moka时返回），否则返回null
     */
    private DynamicObject findMokaPartnerTenant(DynamicObject induction) {
        String thirdDataId = induction.getString("thirddataid");
        // A record with no thirddataid is treated as not coming from a partner tenant, and no
        // query is made.
        if (HRStringUtils.isEmpty(thirdDataId)) {
            return null;
        }

        // 通过 thirdDataId 查询候选人同步单，获取 partnertenant 字段
        HRBaseServiceHelper dataSyncHelper = createHRBaseServiceHelper("tsrsc_datasync");
        // The record's thirddataid is matched against the datasync applicantionid field, and only
        // the id and partnertenant fields are loaded.
        DynamicObject dataSyncRecord = dataSyncHelper.queryOne("id,partnertenant",
            new QFilter[] {new QFilter("applicantionid", "=", thirdDataId)});

        if (dataSyncRecord == null) {
            LOG.info("入职协同单[{}]的thirdtenantid[{}]在候选人同步记录中未找到匹配记录",
                induction.getLong("id"), thirdDataId);
            return null;
        }

        // An id of 0 is treated as no linked tenant, so the record is skipped with an info log.
        long partnerTenantId = dataSyncRecord.getLong("partnertenant.id");
        if (partnerTenantId == 0) {
            LOG.info("候选人同步记录中partnertenant为空，入职协同单[{}]",
                induction.getLong("id"));
            return null;
        }

        // 查询生态租户，判断 system 是否为 Moka
        HRBaseServiceHelper partnerTenantHelper = createHRBaseServiceHelper(ENTITY_PARTNER_TENANT);
        // Only the listed fields are loaded. system decides the source, while processid and id are
        // the values processInduction reads later.
        DynamicObject partnerTenant = partnerTenantHelper.queryOne(PARTNER_TENANT_FIELDS,
            new QFilter[] {new QFilter("id", "=", partnerTenantId)});

        if (partnerTenant == null) {
            LOG.warn("候选人同步记录关联的生态租户[{}]不存在", partnerTenantId);
            return null;
        }

        // 系统来源判断：仅来源为Moka的第三方租户才会进行后续处理
        String system = partnerTenant.getString("system");
        // "MK".equals(system) also rejects a null system, so tenants of any other source return
        // null quietly, without a log line.
        if (!"MK".equals(system)) {
            return null;
        }

        return partnerTenant;
    }

    /**
     * 创建通用域对象
     *
     * @param pageId pageId
     * @return CommonDomain
     */
    CommonDomain createCommonDomain( String pageId){
        // Package-private and non-static, so a subclass in the same package can supply a different
        // domain object; handleEvent uses it only for tsrsc_induction.
        return new CommonDomain( pageId);
    }

    /**
     * 创建表单辅助服务对象
     *
     * @param entityName 实体名称
     * @return HRBaseServiceHelper
     */
    HRBaseServiceHelper createHRBaseServiceHelper( String entityName){
        // Called afresh on every lookup in findMokaPartnerTenant, so each record builds new
        // helpers for tsrsc_datasync and the partner tenant entity.
        return new HRBaseServiceHelper( entityName);
    }
}
