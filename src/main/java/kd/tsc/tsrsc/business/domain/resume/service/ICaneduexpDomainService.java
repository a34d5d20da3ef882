/*
 * Gives callers the education experience domain service, adding nothing to ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CaneduexpDomainServiceImpl;

/**
 * @Description 教育经历
 **/

public interface ICaneduexpDomainService extends ITSCBaseDomainService {
    static ICaneduexpDomainService getInstance() {
        // Obtains the CaneduexpDomainServiceImpl instance through InstanceGenUtil and casts it to
        // this interface type.
        return (ICaneduexpDomainService)InstanceGenUtil.getSingletonInstance(CaneduexpDomainServiceImpl.class);
    }
}
