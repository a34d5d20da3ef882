package kd.tsc.tsrsc.business.domain.datasync.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.datasync.service.IDataSyncDomainService;

/**
 * @Description 数据同步记录表 领域对象
 **/

@EntityNumber(value = "tsrsc_datasync")
public class DataSyncDomainServiceImpl extends AbstractTSCBaseDomainService implements IDataSyncDomainService {


}
