/*
 * Binds the shared base application service to the job position domain service by returning that
 * service's instance as the major domain service, so inherited operations all work against it.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import kd.tsc.tsrbd.business.application.base.AbstractTSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.application.service.IJobPositionApplicationService;
import kd.tsc.tsrsc.business.domain.position.service.IJobPositionDomainService;

public class JobPostionApplicationServiceImpl
        extends AbstractTSCBaseApplicationService
        implements IJobPositionApplicationService {

    @Override
    public ITSCBaseDomainService getMajorDomainService() {
        return IJobPositionDomainService.getInstance();
    }
}
