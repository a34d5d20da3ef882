package kd.tsc.tsrsc.business.domain.appfile.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.appfile.service.IAppfileDomainService;

/**
 * @Description 申请档案二级单据领域对象
 **/
@EntityNumber(value = "tsrsc_appfilesocial")
public class AppfileDomainServiceImpl extends AbstractTSCBaseDomainService implements IAppfileDomainService {
}
