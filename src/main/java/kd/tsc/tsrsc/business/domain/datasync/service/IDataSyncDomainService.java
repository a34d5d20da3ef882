/*
 * Gives callers the domain service for the tsrsc_datasync entity, adding no operations to
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.datasync.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.datasync.service.impl.DataSyncDomainServiceImpl;

/**
 * @Description 数据同步记录表 领域对象
 **/
public interface IDataSyncDomainService extends ITSCBaseDomainService {

    static IDataSyncDomainService getInstance() {
        // Obtains the DataSyncDomainServiceImpl instance through InstanceGenUtil and casts it to
        // this interface.
        return (IDataSyncDomainService)InstanceGenUtil.getSingletonInstance(DataSyncDomainServiceImpl.class);
    }

}
