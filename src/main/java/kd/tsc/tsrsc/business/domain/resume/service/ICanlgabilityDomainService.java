/*
 * Gives callers the language ability domain service, with no operations beyond
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CanlgabilityDomainServiceImpl;

/**
 * @Description 语言能力
 **/
public interface ICanlgabilityDomainService extends ITSCBaseDomainService {
    static ICanlgabilityDomainService getInstance() {
        // Looks up the CanlgabilityDomainServiceImpl instance through InstanceGenUtil and returns
        // it as this interface.
        return (ICanlgabilityDomainService)InstanceGenUtil.getSingletonInstance(CanlgabilityDomainServiceImpl.class);
    }

}
