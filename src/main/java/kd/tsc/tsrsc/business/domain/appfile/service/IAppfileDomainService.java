/*
 * Declares the domain service for the entity that AppfileDomainServiceImpl binds with
 * @EntityNumber, plus a single-record query. That class declares no queryOne body, so the method
 * must be inherited from AbstractTSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.appfile.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.appfile.service.impl.AppfileDomainServiceImpl;

/**
 * @Description 申请档案二级单据领域对象
 **/
public interface IAppfileDomainService extends ITSCBaseDomainService {
    static IAppfileDomainService getInstance() {
        // Asks InstanceGenUtil for the AppfileDomainServiceImpl instance; the cast holds because
        // that class implements this interface.
        return (IAppfileDomainService)InstanceGenUtil.getSingletonInstance(AppfileDomainServiceImpl.class);
    }

    /**
     * 查询一个申请档案二级单据
     *
     * @param select String 型 查询字段
     * @param filters QFilter[] 型 过滤条件
     *
     * @return DynamicObject
     */
    public DynamicObject queryOne(String select, QFilter[] filters);
}
