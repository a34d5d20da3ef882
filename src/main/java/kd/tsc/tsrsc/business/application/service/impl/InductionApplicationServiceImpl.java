/*
 * Binds the shared base application service to the induction domain service; its single override
 * returns that service's instance as the major domain service, so every inherited operation works
 * through it.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import kd.tsc.tsrbd.business.application.base.AbstractTSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;

/**
* @description 应用服务层具体实现
*/
public class InductionApplicationServiceImpl
        extends AbstractTSCBaseApplicationService
        implements IInductionApplicationService {

    @Override
    public ITSCBaseDomainService getMajorDomainService() { return IinductionDomainService.getInstance(); }
}
