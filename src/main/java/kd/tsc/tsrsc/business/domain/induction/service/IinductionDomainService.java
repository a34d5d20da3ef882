/*
 * Gives callers the domain service bound to the tsrsc_induction entity.
 */
package kd.tsc.tsrsc.business.domain.induction.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.induction.service.impl.InductionDomainServiceImpl;

public interface IinductionDomainService extends ITSCBaseDomainService {
    static InductionDomainServiceImpl getInstance() {
        // Unlike the sibling services, this returns the concrete InductionDomainServiceImpl type,
        // not the interface type.
        return (InductionDomainServiceImpl)InstanceGenUtil.getSingletonInstance(InductionDomainServiceImpl.class);
    }
}
