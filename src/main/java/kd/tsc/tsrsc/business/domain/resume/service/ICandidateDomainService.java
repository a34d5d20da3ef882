/*
 * Gives callers the candidate domain service, declaring no operations of its own.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CandidateDomainServiceImpl;

public interface ICandidateDomainService extends ITSCBaseDomainService {
    static ICandidateDomainService getInstance() {
        // Fetches the CandidateDomainServiceImpl instance through InstanceGenUtil and returns it
        // as this interface.
        return (ICandidateDomainService)InstanceGenUtil.getSingletonInstance(CandidateDomainServiceImpl.class);
    }
}
