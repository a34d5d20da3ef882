/*
 * Reacts to change-record business events by moving the matching induction (tsrsc_induction)
 * documents to a new status and then running their chg_event operation. handleEvent turns the
 * event keys into record ids, loads only active records of the three watched change events and
 * groups them by event id. Each group goes to the onboard path or the status-change path in a
 * fixed order. Both paths find candidate and employee ids from the records, first through
 * hrpi_empentrel and otherwise from the records' paramentry JSON. They save the updated inductions
 * and only then run chg_event, whose failure raises an exception that ends the whole event.
 */
package kd.tsc.tsrsc.business.application.event;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * 事务变动事件监听插件
 *
 * <p>监听事务变动记录的入职、转正、离职事件，自动更新对应入职协同单的状态。</p>
 *
 */
public class ChgEventServicePlugin implements IEventServicePlugin, HRBaseConstants, InductionConstants {
    private static final Log LOG = LogFactory.getLog(ChgEventServicePlugin.class);

    /** 入职事务变动 */
    static final long CHG_EVENT_ONBOARD = 1010L;
    /** 转正事务变动 */
    static final long CHG_EVENT_REGULAR = 1090L;
    /** 离职事务变动 */
    static final long CHG_EVENT_QUIT = 1070L;

    // 业务实体
    static final String ENTITY_EMPENTREL = "hrpi_empentrel";
    /** 转正申请单 */
    static final String ENTITY_REG_BASE_BILL = "hdm_regbasebill";
    /** 不同意转正批注代码 */
    static final String REG_COMMENT_DISAGREE_NUMBER = "1020_S";

    /**
     * Entry field holding the JSON snapshot after the change; it is read first, with
     * FIELD_PARAM_DATA_BEFORE as the fallback when it is empty.
     */
    static final String FIELD_PARAM_DATA_AFTER = "paramdataafter_tag";

    static final String FIELD_PARAM_DATA_BEFORE = "paramdatabefore_tag";

    /**
     * Keys read from the snapshot JSON; a missing key yields 0, which the later checks treat as
     * absent.
     */
    static final String JSON_KEY_CANDIDATE_ID = "candidate_id";

    static final String JSON_KEY_EMPLOYEE_ID = "employee_id";

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Any event that is not an EntityEvent fails here with ClassCastException.
        EntityEvent entityEvent = (EntityEvent) evt;
        if (entityEvent.getBusinesskeys().isEmpty()) {
            LOG.warn("ChgEventServicePlugin businesskeys is empty, nothing to process.");
            return null;
        }
        // businessKeys为事务变动记录的id列表
        List<Long> chgRecordIdList = entityEvent.getBusinesskeys().stream().map(Long::valueOf)
            .collect(Collectors.toList());
        LOG.info("ChgEventServicePlugin chgRecordIdList value is {}", chgRecordIdList.toString());
        // 查询事务变动记录并按业务类型分组
        Map<Long, List<DynamicObject>> chgRecordMap = loadAndGroupChgRecords(chgRecordIdList);
        // loadAndGroupChgRecords signals "nothing found" with null rather than an empty map, so
        // this check is the only guard needed before the map lookups below.
        if (chgRecordMap == null) {
            LOG.info("handleEvent: 未查询到符合条件的事务变动记录, chgRecordIdList={}", chgRecordIdList);
            return null;
        }
        LOG.info("ChgEventServicePlugin chgRecordMap Key is ={}", chgRecordMap.keySet().toString());
        // 处理入职事务
        handleOnboard(chgRecordMap.get(CHG_EVENT_ONBOARD));
        // 处理转正事务
        handleStatusChange(chgRecordMap.get(CHG_EVENT_REGULAR), InductionStatusEnum.BEENREG, "regular", "转正");
        // 处理离职事务
        handleStatusChange(chgRecordMap.get(CHG_EVENT_QUIT), InductionStatusEnum.LEVELOFFICE, "quit", "离职");
        LOG.info("ChgEventServicePlugin end");
        return null;
    }

    /**
     * 查询并按事务变动业务类型分组
     */
    Map<Long, List<DynamicObject>> loadAndGroupChgRecords(List<Long> chgRecordIdList) {
        // Only records with datastatus "1" are loaded, so together with the event filter the query
        // may return fewer records than keys received.
        QFilter datastatusQFilter = new QFilter("datastatus", "=", "1");
        QFilter chgeventFilter = new QFilter("chgcategory.chgevent", "in",
            Lists.newArrayList(CHG_EVENT_ONBOARD, CHG_EVENT_REGULAR, CHG_EVENT_QUIT));
        QFilter idFilter = new QFilter("id", "in", chgRecordIdList);
        DynamicObject[] chgRecordDys = createHRBaseServiceHelper("hpfs_chgrecord")
            .loadDynamicObjectArray(new QFilter[]{idFilter, datastatusQFilter, chgeventFilter});
        if (HRArrayUtils.isEmpty(chgRecordDys)) {
            return null;
        }
        // Groups by the event id reached through chgcategory.chgevent; e.g. records 11 and 12 with
        // event 1010 and record 13 with event 1070 give {1010:[11,12], 1070:[13]}, and the regular
        // key is then absent.
        return Arrays.stream(chgRecordDys).collect(Collectors.groupingBy(d -> d.getLong("chgcategory.chgevent.id")));
    }

    /**
     * 从变动记录中解析候选人与员工（企业人）的映射关系以及涉及的员工ID集合
     */
    void resolveEmpInfoFromChgRecords(List<DynamicObject> chgRecords, Map<Long, Long> candidateToEmployeeMap,
            Set<Long> employeeIds) {
        // Both out-parameters are filled in place and never cleared, so each caller passes fresh
        // collections.
        if (HRCollUtil.isEmpty(chgRecords)) {
            return;
        }
        // 先通过变动记录的employee直接查询hrpi_empentrel获取候选人信息
        Set<Long> empIdsFromRecord = new HashSet<>();
        // Records with no employee (id 0) are skipped here; the JSON fallback below runs only when
        // no record had an employee or the database lookup returns nothing at all.
        for (DynamicObject record : chgRecords) {
            long empId = record.getLong("employee.id");
            if (empId != 0L) {
                empIdsFromRecord.add(empId);
                employeeIds.add(empId);
            }
        }
        if (!empIdsFromRecord.isEmpty()) {
            // One query covers all employees; a candidate seen on several rows keeps the employee
            // read last.
            DynamicObject[] empEntrelDys = createHRBaseServiceHelper(ENTITY_EMPENTREL).query("id,candidate,employee",
                new QFilter[] {new QFilter("employee", "in", empIdsFromRecord)});
            if (!HRArrayUtils.isEmpty(empEntrelDys)) {
                for (DynamicObject empEntrel : empEntrelDys) {
                    long candidateId = empEntrel.getLong("candidate.id");
                    long empId = empEntrel.getLong("employee.id");
                    if (candidateId != 0L && empId != 0L) {
                        candidateToEmployeeMap.put(candidateId, empId);
                    }
                }
                LOG.info("resolveEmpInfoFromChgRecords: 从数据库查询到{}条雇佣信息", empEntrelDys.length);
                // A non-empty result ends the method, so records not covered by it are not retried
                // through the JSON path.
                return;
            }
        }
        LOG.info("resolveEmpInfoFromChgRecords: 数据库未查到雇佣信息, 尝试从paramentry JSON解析");
        // On the fallback path, records without a usable snapshot are logged and skipped instead
        // of failing the batch.
        for (DynamicObject record : chgRecords) {
            Long[] ids = extractEmpInfoFromParamJson(record);
            if (ids == null) {
                LOG.warn("resolveEmpInfoFromChgRecords: 变动记录[{}]未找到雇佣信息, 跳过", record.getLong("id"));
                continue;
            }
            long candidateId = ids[0];
            long empId = ids[1];
            // Only a pair with both ids set enters the mapping, while an employee id alone still
            // counts for status updates; e.g. candidate 0 with employee 7 adds 7 to employeeIds
            // only.
            if (candidateId != 0L && empId != 0L) {
                candidateToEmployeeMap.put(candidateId, empId);
            }
            if (empId != 0L) {
                employeeIds.add(empId);
            }
        }
        // Only logs; callers detect the empty result through the collections they passed in.
        if (candidateToEmployeeMap.isEmpty() && employeeIds.isEmpty()) {
            LOG.warn("resolveEmpInfoFromChgRecords: 所有变动记录均未找到雇佣信息, 不再继续处理");
        }
    }

    /**
     * 从变动记录的paramentry分录中解析hrpi_empentrel的paramdatabefore/after JSON，
     * 提取candidate_id和employee_id
     *
     */
    static Long[] extractEmpInfoFromParamJson(DynamicObject chgRecord) {
        // Only the first entry whose changed entity is hrpi_empentrel is used, because every
        // branch below it returns.
        DynamicObjectCollection entryCollection = chgRecord.getDynamicObjectCollection("paramentry");
        for (DynamicObject entryRow : entryCollection) {
            if (!HRStringUtils.equals(ENTITY_EMPENTREL, entryRow.getString("paramchgentity.number"))) {
                continue;
            }
            // 优先取paramdataafter(操作后数据)，paramdataafter为空时取paramdatabefore
            String jsonStr = entryRow.getString(FIELD_PARAM_DATA_AFTER);
            if (HRStringUtils.isEmpty(jsonStr)) {
                jsonStr = entryRow.getString(FIELD_PARAM_DATA_BEFORE);
            }
            if (HRStringUtils.isEmpty(jsonStr)) {
                LOG.warn("变动记录[{}]雇佣信息分录的paramdataafter和paramdatabefore均为空", chgRecord.getLong("id"));
                return null;
            }
            try {
                // getLongValue gives 0 for a missing key rather than throwing; a parse failure is
                // logged and a KDBizException is thrown, which leaves handleEvent and stops all
                // remaining handlers.
                JSONObject json = JSONObject.parseObject(jsonStr);
                long candidateId = json.getLongValue(JSON_KEY_CANDIDATE_ID);
                long employeeId = json.getLongValue(JSON_KEY_EMPLOYEE_ID);
                return new Long[] {candidateId, employeeId};
            } catch (Exception e) {
                LOG.error("变动记录[{}]解析paramdata JSON失败: {}", chgRecord.getLong("id"), e.getMessage());
                throw new KDBizException("变动记录解析paramdata JSON失败");
            }
        }
        LOG.warn("变动记录[{}]未找到雇佣信息(hrpi_empentrel)分录", chgRecord.getLong("id"));
        return null;
    }

    /**
     * 根据员工ID集合查询入职协同单并批量更新状态
     *
     * @param employeeIds   企业人ID集合
     * @param targetStatus  目标状态
     * @param chgType       变动类型，作为操作参数传递给chg_event操作
     * @param actionName    操作名称(用于日志)
     */
    void updateInductionStatusByEmployeeIds(Set<Long> employeeIds, InductionStatusEnum targetStatus, String chgType,
            String actionName) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            LOG.info("updateInductionStatusByEmployeeIds[{}]: 企业人ID集合为空", actionName);
            return;
        }

        // Only inductions flagged islatest are updated, and they are matched by their employee
        // field, not by candidate.
        DynamicObject[] inductionObjs = createCommonDomain("tsrsc_induction")
            .query("", new QFilter[]{new QFilter("islatest", "=", "1"), new QFilter("employee", "in", employeeIds)});

        if (HRArrayUtils.isEmpty(inductionObjs)) {
            LOG.info("updateInductionStatusByEmployeeIds[{}]: 未找到企业人ID{}对应的入职协同单", actionName, employeeIds);
            return;
        }

        // The status is set on every returned row, and the rows are saved in one call before
        // chg_event runs on the same rows.
        for (DynamicObject induction : inductionObjs) {
            induction.set("inductionstatus", targetStatus.getValue());
        }
        createCommonDomain("tsrsc_induction").save(inductionObjs);
        LOG.info("{}：已更新{}条入职协同单状态为{}", actionName, inductionObjs.length, targetStatus.getValue());

        executeChgEventOp(inductionObjs, chgType);
    }

    /**
     * 执行入转调离事务变动单执行插件任务
     * @param inductionObjs 入职协同单对象
     * @param chgType 操作类型
     */
    void executeChgEventOp(DynamicObject[] inductionObjs, String chgType) {
        // The operation is invoked by primary key; chgEventType carries the "onboard", "regular"
        // or "quit" tag (or its "_rollback" form from the rollback plugin) that chg_event receives.
        Object[] pkIds = Arrays.stream(inductionObjs).map(d -> d.getLong("id")).toArray();
        OperateOption option = OperateOption.create();
        option.setVariableValue("chgEventType", chgType);
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("chg_event", "tsrsc_induction",
            pkIds, option);
        // A failed result throws KDBizException with the result text; this leaves handleEvent
        // after the status save has already been issued.
        if (!result.isSuccess()) {
            throw new KDBizException(StringUtil.appendStr(
                "exec tsrsc_induction op:chg_event failed, result value is:", result.toString()));
        }
        LOG.info("execute tsrsc_induction chg_event, chgType value is:{}, result:{}, ", chgType, result.toString());
    }

    /**
     * 处理入职事务
     * @param homRecordObjList 入职事务记录
     */
    private void handleOnboard(List<DynamicObject> homRecordObjList) {
        if (HRCollUtil.isEmpty(homRecordObjList)) {
            LOG.info("handleOnboard: 入职变动记录为空, 跳过处理");
            return;
        }
        // Onboarding needs the candidate mapping and not just employee ids, because inductions are
        // found by precandidate and their employee field is filled here from the mapping.
        Map<Long, Long> candidateToEmployeeMap = new HashMap<>();
        Set<Long> employeeIds = new HashSet<>();
        resolveEmpInfoFromChgRecords(homRecordObjList, candidateToEmployeeMap, employeeIds);
        if (candidateToEmployeeMap.isEmpty()) {
            LOG.info("handleOnboard: 未获取到拟入职人员与企业人映射");
            return;
        }

        // Unlike the other paths, there is no islatest filter, so every induction whose
        // precandidate is a mapped candidate is updated.
        DynamicObject[] inductionObjs = createCommonDomain("tsrsc_induction").query("",
                new QFilter[]{new QFilter("precandidate", "in", candidateToEmployeeMap.keySet())});

        if (HRArrayUtils.isEmpty(inductionObjs)) {
            LOG.info("handleOnboard: 未查询到直通车入职协同单, candidateIds={}", candidateToEmployeeMap.keySet());
            return;
        }

        // Every returned row was matched by a key of the map, so the null check only guards the
        // lookup; e.g. mapping {5→9} sets employee 9 and status BEENEMP on each induction of
        // candidate 5.
        for (DynamicObject induction : inductionObjs) {
            long candidateId = induction.getLong("precandidate.id");
            Long empId = candidateToEmployeeMap.get(candidateId);
            if (empId != null) {
                induction.set("employee", empId);
                induction.set("inductionstatus", InductionStatusEnum.BEENEMP.getValue());
            }
        }
        createCommonDomain("tsrsc_induction").save(inductionObjs);
        LOG.info("入职正向：已更新{}条入职协同单状态为已入职", inductionObjs.length);

        executeChgEventOp(inductionObjs, "onboard");
    }

    /**
     * 处理变动事务
     * @param recordList 事务变动对象集合
     * @param targetStatus 修改入转调离协同单的目标状态
     * @param chgType 变动类型，作为操作参数传递给chg_event操作
     * @param actionName 操作名称(用于日志)
     */
    private void handleStatusChange(List<DynamicObject> recordList, InductionStatusEnum targetStatus, String chgType,
            String actionName) {
        if (HRCollUtil.isEmpty(recordList)) {
            LOG.info("handleStatusChange: {}变动记录为空, 跳过处理", actionName);
            return;
        }

        // Only the regular path drops records whose regularisation comment is the disagree number;
        // quit records go straight through.
        if ("regular".equals(chgType)) {
            recordList = filterDisagreeRegRecords(recordList);
            if (HRCollUtil.isEmpty(recordList)) {
                LOG.info("handleStatusChange: 转正变动记录经过滤后为空(均为不同意转正), 跳过处理");
                return;
            }
        }

        Map<Long, Long> candidateToEmployeeMap = new HashMap<>();
        Set<Long> employeeIds = new HashSet<>();
        // Status changes find inductions by employee id alone, so only employeeIds is passed on.
        resolveEmpInfoFromChgRecords(recordList, candidateToEmployeeMap, employeeIds);
        updateInductionStatusByEmployeeIds(employeeIds, targetStatus, chgType, actionName);
    }

    /**
     * 过滤掉不同意转正的变动记录
     * <p>通过变动记录的billno关联转正申请单(hdm_regbasebill)，
     * 检查转正批注中是否选择了"不同意转正"(定义为1020_S)。</p>
     *
     * @param recordList 转正变动记录列表
     * @return 过滤后的变动记录列表（已排除不同意转正的记录）
     */
    private List<DynamicObject> filterDisagreeRegRecords(List<DynamicObject> recordList) {
        // Records without a billno cannot be matched to a bill and are always kept, as are all
        // records when no bill is found.
        Set<String> billNos = new HashSet<>();
        for (DynamicObject record : recordList) {
            String billNo = record.getString("billno");
            if (!HRStringUtils.isEmpty(billNo)) {
                billNos.add(billNo);
            }
        }
        if (billNos.isEmpty()) {
            LOG.info("filterDisagreeRegRecords: 变动记录中未找到单据编号, 不做过滤");
            return recordList;
        }
        DynamicObject[] regBills = createHRBaseServiceHelper(ENTITY_REG_BASE_BILL).query("billno,regcomment.number",
                new QFilter[]{new QFilter("billno", "in", billNos)});
        if (HRArrayUtils.isEmpty(regBills)) {
            LOG.info("filterDisagreeRegRecords: 未查询到转正代申请单, billNos={}", billNos);
            return recordList;
        }
        Set<String> disagreeBillNos = new HashSet<>();
        for (DynamicObject regBill : regBills) {
            String regCommentNumber = regBill.getString("regcomment.number");
            // A bill number is marked only when its comment number equals
            // REG_COMMENT_DISAGREE_NUMBER; e.g. bills B1 with 1020_S and B2 without a comment drop
            // only the records with billno B1.
            if (REG_COMMENT_DISAGREE_NUMBER.equals(regCommentNumber)) {
                disagreeBillNos.add(regBill.getString("billno"));
            }
        }
        if (disagreeBillNos.isEmpty()) {
            return recordList;
        }
        LOG.info("filterDisagreeRegRecords: 以下单据编号的转正意见为不同意转正, 将跳过处理: {}", disagreeBillNos);
        // A record's null billno is never in the set, so such records pass the filter.
        return recordList.stream().filter(record -> !disagreeBillNos.contains(record.getString("billno")))
            .collect(Collectors.toList());
    }

    /**
     * Each call builds a new CommonDomain for the page, so a query and the later save use separate
     * instances; both factories are package-private and can be overridden.
     */
    CommonDomain createCommonDomain(String pageId) {
        return new CommonDomain(pageId);
    }

    HRBaseServiceHelper createHRBaseServiceHelper(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }
}
