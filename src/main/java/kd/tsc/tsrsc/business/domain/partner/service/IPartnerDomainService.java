/*
 * Gives callers the domain service bound to tsrsc_partnertenant, with no extra operations.
 */
package kd.tsc.tsrsc.business.domain.partner.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.partner.service.impl.PartnerDomainServiceImpl;

public interface IPartnerDomainService extends ITSCBaseDomainService {
    static IPartnerDomainService getInstance() {
        // Fetches the PartnerDomainServiceImpl instance through InstanceGenUtil and casts it to
        // this interface.
        return (IPartnerDomainService)InstanceGenUtil.getSingletonInstance(PartnerDomainServiceImpl.class);
    }
}
