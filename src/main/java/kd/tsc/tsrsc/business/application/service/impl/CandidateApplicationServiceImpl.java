/*
 * Binds the shared base application service to the candidate domain service; its single override
 * supplies that service's instance as the major domain service, so every inherited operation works
 * against it.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import kd.tsc.tsrbd.business.application.base.AbstractTSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.business.domain.resume.service.ICandidateDomainService;

/**
* @description 应用服务层具体实现
*/
public class CandidateApplicationServiceImpl
        extends AbstractTSCBaseApplicationService
        implements ICandidateApplicationService {

    @Override
    public ITSCBaseDomainService getMajorDomainService() {
        return ICandidateDomainService.getInstance();
    }
}
