/*
 * Scheduled task that marks offer notices as expired once their invalid date has passed.
 */
package kd.tsc.tsrsc.business.task;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tsc.tsrsc.business.application.service.IOfferLetterApplicationService;
import kd.tsc.tsrsc.business.domain.offernotice.service.IOfferNoticeDomainService;

/*
 *offer 函过期状态刷新任务
 */
public class OfferLetterInvldTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paraMap) throws KDException {
        //过滤数据 单据状态为 C、H、I
        QFilter filter = new QFilter("billstatus", "in", new String[] {"C","H","I"});
        //失效日期早于当前时间
        QFilter invldFilter = new QFilter("invaliddate", "<", new Date());
        // A notice that has been set to L no longer matches the billstatus filter, so each notice
        // is expired only once.
        DynamicObject[] dys = IOfferNoticeDomainService.getInstance().query("id,invaliddate,billstatus,noticeinvaliddate", new QFilter[] {filter,invldFilter});
        if (HRArrayUtils.isNotEmpty(dys)){
            // One timestamp is shared by every notice in the batch, so noticeinvaliddate and the
            // call below get the same time.
            Date now = new Date();
            Arrays.stream(dys).forEach(dataEntity -> {
                //过期
                dataEntity.set("billstatus", "L");
                dataEntity.set("noticeinvaliddate", now);
                // Called for each notice before anything is saved, with the notice id and the same
                // expiry time.
                IOfferLetterApplicationService.getInstance().getOfferLetterLinkCustomParam(dataEntity.getLong("id"),now);
            });
            // All changed notices are saved together in one call after the loop.
            IOfferNoticeDomainService.getInstance().save(dys);
        }
    }
}
