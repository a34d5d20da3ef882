/*
 * Reacts to deletion events for onboarding-information records by cancelling the inductions linked
 * to them. The event keys are parsed as ids, and the matching tsrsc_induction rows are found
 * through onbrdinfo, set to CANCLEEMP and saved. The chg_event operation then runs on the saved
 * objects with permission-related variables set, and a failed outcome throws.
 */
package kd.tsc.tsrsc.business.application.event;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * 入职信息删除事务变动监听
 */
public class HomInfoDeleteEventServicePlugin implements IEventServicePlugin, HRBaseConstants, InductionConstants {
    private static final Log LOG = LogFactory.getLog(HomInfoDeleteEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        // An empty key list ends the event before any query; keys are parsed with Long.valueOf, so
        // a non-numeric key throws NumberFormatException.
        if (entityEvent.getBusinesskeys().isEmpty()) {
            LOG.warn("HomInfoDeleteServicePlugin businesskeys is empty, nothing to process.");
            return null;
        }
        List<Long> homIdList = entityEvent.getBusinesskeys().stream().map(Long::valueOf).collect(Collectors.toList());
        // Every induction that references a deleted record is cancelled, with no status or
        // islatest filter.
        DynamicObject[] inductionObjs = createCommonDomain("tsrsc_induction")
                .query("", new QFilter[] {new QFilter("onbrdinfo", "in", homIdList)});

        if (HRArrayUtils.isEmpty(inductionObjs)) {
            return null;
        }
        Arrays.stream(inductionObjs).forEach(dataEntity -> {
            dataEntity.set("inductionstatus", InductionStatusEnum.CANCLEEMP.getValue());
        });
        createCommonDomain("tsrsc_induction").save(inductionObjs);
        // Unlike ChgEventServicePlugin, no chgEventType variable is set and the objects are passed
        // instead of primary keys; as there, a failed result throws KDBizException with its text.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("chg_event", "tsrsc_induction",
            inductionObjs, option);
        if (!result.isSuccess()) {
            throw new KDBizException(StringUtil.appendStr(
                "exec tsrsc_induction op:chg_event failed, result value is:", result.toString()));
        }
        LOG.info("HomInfoDeleteServicePlugin handleEvent end,result:{}", result.isSuccess());
        return null;
    }

    CommonDomain createCommonDomain(String pageId) {
        return new CommonDomain(pageId);
    }
}
