/*
 * Declares the domain service for tsrsc_jobposition with a single-record query.
 * JobPositionDomainServiceImpl gives queryOne no body, so the method is inherited from
 * AbstractTSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.position.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.position.service.impl.JobPositionDomainServiceImpl;

public interface IJobPositionDomainService extends ITSCBaseDomainService {
    static IJobPositionDomainService getInstance() {
        // Obtains the JobPositionDomainServiceImpl instance through InstanceGenUtil and returns it
        // as this interface.
        return (IJobPositionDomainService)InstanceGenUtil.getSingletonInstance(JobPositionDomainServiceImpl.class);
    }

    /**
     * 查询一个职位详情
     *
     * @param select String 型 查询字段
     * @param filters QFilter[] 型 过滤条件
     *
     * @return DynamicObject
     */
    public DynamicObject queryOne(String select, QFilter[] filters);
}
