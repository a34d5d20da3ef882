/*
 * Handles a rollback event whose business keys are change-record ids, and resets the induction
 * status of the employees those records point to. The records are loaded and grouped by change
 * event through ChgEventServicePlugin. The 1010 and 1090 groups each get one fixed target status
 * for all their employees. The 1070 group gets a status chosen per employee from that employee's
 * other valid change records. Both service objects come from package-private factory methods, so a
 * test subclass can replace them.
 */
package kd.tsc.tsrsc.business.application.event;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * 事务变动记录回退事件插件
 * <p>
 * 根据事件中的变动记录，回退入职/转正/离职对应的录用信息状态：
 * 1. 入职(1010)回退 -> 状态回退到 CANCLEEMP
 * 2. 转正(1090)回退 -> 状态回退到已转入
 * 3. 离职(1070)回退 -> 按最新有效变动记录确定回退状态
 */
public class ChgEventRollbackEventServicePlugin implements IEventServicePlugin, HRBaseConstants, InductionConstants {

    private static final Log LOG = LogFactory.getLog(ChgEventRollbackEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        LOG.info("ChgEventRollbackServicePlugin begin");
        // The cast throws ClassCastException for any event that is not an EntityEvent, so this
        // plugin must only be bound to entity events.
        EntityEvent event = (EntityEvent) evt;
        // An empty key list returns before any query or update runs.
        if (event.getBusinesskeys().isEmpty()) {
            LOG.warn("ChgEventRollbackServicePlugin businesskeys is empty, nothing to process.");
            return null;
        }

        // 从事件 businesskeys 中获取变动记录 ID 列表
        List<Long> chgRecordIdList = event.getBusinesskeys().stream().map(Long::valueOf).collect(Collectors.toList());
        LOG.info("ChgEventRollbackServicePlugin chgRecordIdList value is {}", chgRecordIdList.toString());

        // 查询并按事务变动事件分组（通过 createChgEventServicePlugin 创建实例）
        Map<Long, List<DynamicObject>> chgRecordMap = createChgEventServicePlugin().loadAndGroupChgRecords(chgRecordIdList);
        // A null map stops all three rollbacks. A non-null map that lacks one of the event keys
        // gives a null list for that group, and the handlers treat that as empty.
        if (chgRecordMap == null) {
            LOG.info("handleEvent: 未查询到符合条件的事务变动记录, chgRecordIdList={}", chgRecordIdList);
            return null;
        }

        // 1. 回退入职录用
        handleStatusRollback(chgRecordMap.get(ChgEventServicePlugin.CHG_EVENT_ONBOARD), InductionStatusEnum.CANCLEEMP, "onboard_rollback", "入职撤回");

        // 2. 回退转正办理
        handleStatusRollback(chgRecordMap.get(ChgEventServicePlugin.CHG_EVENT_REGULAR), InductionStatusEnum.BEENEMP, "regular_rollback", "转正撤回");

        // 3. 回退离职办理（最复杂）
        handleQuitRollback(chgRecordMap.get(ChgEventServicePlugin.CHG_EVENT_QUIT));

        LOG.info("ChgEventRollbackServicePlugin end");
        return null;
    }

    /**
     * 回退离职办理操作，按每个企业人的最新有效变动记录确定回退状态
     *
     * @param recordList 离职变动记录列表
     */
    private void handleQuitRollback(List<DynamicObject> recordList) {
        // Covers both a null list and an empty list.
        if (HRCollUtil.isEmpty(recordList)) {
            LOG.info("handleQuitRollback: 离职撤回变动记录为空, 跳过处理");
            return;
        }

        // 1. 从变动记录中提取候选人ID -> 员工ID映射
        Map<Long, Long> candidateToEmployeeMap = new HashMap<>();
        Set<Long> employeeIds = new HashSet<>();
        // This one instance resolves the ids and also does every per-employee update in the loop
        // below.
        ChgEventServicePlugin chgPlugin = createChgEventServicePlugin();
        chgPlugin.resolveEmpInfoFromChgRecords(recordList, candidateToEmployeeMap, employeeIds);

        // An empty set means resolveEmpInfoFromChgRecords found no employees in the records, so no
        // status lookups or updates run.
        if (employeeIds.isEmpty()) {
            LOG.info("handleQuitRollback: 未获取到企业人ID, 跳过处理");
            return;
        }

        // 2. 对每个企业人单独判断回退目标状态并更新
        for (Long employeeId : employeeIds) {
            // Each employee can roll back to a different status, so the update is sent one
            // employee at a time with a single-element set. N employees cost N status lookups and
            // N updates.
            InductionStatusEnum targetStatus = determineQuitRollbackStatus(employeeId);
            LOG.info("handleQuitRollback: 企业人ID={}, 回退目标状态={}", employeeId, targetStatus.getValue());

            Set<Long> singleEmpSet = new HashSet<>();
            singleEmpSet.add(employeeId);
            chgPlugin.updateInductionStatusByEmployeeIds(singleEmpSet, targetStatus, "quit_rollback", "离职撤回");
        }
    }

    /**
     * 回退策略如下：
     * 1）查询该企业人入职、转正、离职的有效变动记录，未查到则回退到已转正
     * <p>
     * 2）按 modifytime 倒序，排除离职事件，找出最近的变动记录：
     * -- 如果是入职事件，回退到已转入；
     * -- 如果是转正事件且billno对应的变动单据里的转正意见不是不同意转正，回退到已转正；
     * -- 如果是转正事件且转正意见是不同意转正，跳过该记录继续往前找；
     * <p>
     * 3）没有找到符合条件的记录，回退到已转正
     *
     * @param employeeId 企业人ID
     * @return 回退目标状态
     */
    private InductionStatusEnum determineQuitRollbackStatus(Long employeeId) {
        // 查询该员工的所有有效变动记录
        QFilter empFilter = new QFilter("employee", "=", employeeId);
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        // 只查询入职(1010)、转正(1090)、离职(1070)事件
        QFilter chgeventFilter = new QFilter("chgcategory.chgevent", "in", Lists.newArrayList(ChgEventServicePlugin.CHG_EVENT_ONBOARD,
            ChgEventServicePlugin.CHG_EVENT_REGULAR, ChgEventServicePlugin.CHG_EVENT_QUIT));

        DynamicObject[] allRecords = createHRBaseServiceHelper("hpfs_chgrecord").loadDynamicObjectArray(
                new QFilter[]{empFilter, datastatusFilter, chgeventFilter});

        // Covers both a null array and an empty array.
        if (HRArrayUtils.isEmpty(allRecords)) {
            // 未找到变动记录，默认回退为已转正
            LOG.info("determineQuitRollbackStatus: 企业人ID={}未查到变动记录, 默认回退为已转正", employeeId);
            return InductionStatusEnum.BEENREG;
        }

        // 按 modifytime 倒序排序
        Arrays.sort(allRecords, (a, b) -> {
            // Sorts newest first and puts records with a null modifytime last. For example, dates
            // March, null and January become March, January, null. Records with equal times keep
            // no defined order among themselves.
            Date dateA = a.getDate("modifytime");
            Date dateB = b.getDate("modifytime");
            if (dateA == null && dateB == null) {
                return 0;
            }
            if (dateA == null) {
                return 1;
            }
            if (dateB == null) {
                return -1;
            }
            return dateB.compareTo(dateA);
        });

        // 遍历变动记录，排除离职事件，找到最近（最新）的有效变动记录
        // 按排序后的顺序逐条检查，离职事件直接跳过（continue），找到第一条非离职的有效记录即确定回退目标
        for (DynamicObject record : allRecords) {
            // Reads the change event's id through the category reference, so it is compared by id
            // and not by number.
            long chgEvent = record.getLong("chgcategory.chgevent.id");
            // 排除离职事件
            if (chgEvent == ChgEventServicePlugin.CHG_EVENT_QUIT) {
                continue;
            }
            // The first record that is not a quit record decides the result. Older records are
            // only reached when a regularization record is skipped.
            if (chgEvent == ChgEventServicePlugin.CHG_EVENT_ONBOARD) {
                // 非离职事件中最近的是入职事件，回退到已转入
                return InductionStatusEnum.BEENEMP;
            } else if (chgEvent == ChgEventServicePlugin.CHG_EVENT_REGULAR) {
                // 非离职事件中最近的是转正事件，查看 billno 对应的转正意见
                String billNo = record.getString("billno");
                // When the bill number is empty, the bill is not queried and the result falls
                // through to BEENREG.
                if (HRStringUtils.isNotEmpty(billNo)) {
                    DynamicObject regBill = createHRBaseServiceHelper(ChgEventServicePlugin.ENTITY_REG_BASE_BILL).queryOne("billno,regcomment.number",
                            new QFilter[]{new QFilter("billno", "=", billNo)});
                    // If no bill matches the number, the comment cannot be checked, so the result
                    // is also BEENREG.
                    if (!HRObjectUtils.isEmpty(regBill)) {
                        String regCommentNumber = regBill.getString("regcomment.number");
                        // Only this exact comment number causes a skip. For example, newest-first
                        // records of quit, then regularization with 1020_S, then onboarding
                        // resolve to BEENEMP.
                        if (ChgEventServicePlugin.REG_COMMENT_DISAGREE_NUMBER.equals(regCommentNumber)) {
                            // 不同意转正，继续往前找事件
                            LOG.info("determineQuitRollbackStatus: 变动记录billno={}转正意见为不同意转正, 跳过", billNo);
                            continue;
                        }
                    }
                }
                // 同意转正或无法判断，回退到已转正
                return InductionStatusEnum.BEENREG;
            }
        }


        // 排除离职及不同意转正后无其他变动记录，默认回退为已转正
        LOG.info("determineQuitRollbackStatus: 企业人ID={}排除离职后无其他变动记录, 默认回退为已转正", employeeId);
        // Also reached when every loaded record is a quit record, or when every regularization
        // record was skipped.
        return InductionStatusEnum.BEENREG;
    }

    /**
     * 通用的状态回退处理方法，用于入职和转正场景
     * 将变动记录与候选人匹配，更新录用信息的状态和操作类型
     *
     * @param recordList     变动记录列表
     * @param targetStatus   回退后的目标录用信息状态
     * @param chgType        更新后的录用信息操作类型
     * @param actionName     操作名称（用于日志）
     */
    private void handleStatusRollback(List<DynamicObject> recordList, InductionStatusEnum targetStatus, String chgType, String actionName) {
        // A null or empty group means the event held no records of this kind, so nothing is
        // updated.
        if (HRCollUtil.isEmpty(recordList)) {
            LOG.info("handleStatusRollback: {}变动记录为空, 跳过处理", actionName);
            return;
        }

        // 1. 从变动记录中提取候选人ID -> 员工ID映射
        Map<Long, Long> candidateToEmployeeMap = new HashMap<>();
        Set<Long> employeeIds = new HashSet<>();
        ChgEventServicePlugin chgPlugin = createChgEventServicePlugin();
        // Fills employeeIds, which is then passed straight into the update below. Unlike the quit
        // path, there is no check for an empty set here.
        chgPlugin.resolveEmpInfoFromChgRecords(recordList, candidateToEmployeeMap, employeeIds);

        // 2. 更新录用信息的状态和操作类型
        createChgEventServicePlugin().updateInductionStatusByEmployeeIds(employeeIds, targetStatus, chgType, actionName);
    }

    /**
     * 创建 HRBaseServiceHelper 实例（供单测覆盖）
     */
    HRBaseServiceHelper createHRBaseServiceHelper(String entityName) {
        // Package-private so a test can override it and return a stub instead of touching the real
        // entity.
        return new HRBaseServiceHelper(entityName);
    }

    /**
     * 创建 ChgEventServicePlugin 实例（供单测覆盖）
     */
    ChgEventServicePlugin createChgEventServicePlugin() {
        // Each call builds a new instance, so callers that need shared state must keep the same
        // returned object.
        return new ChgEventServicePlugin();
    }
}
