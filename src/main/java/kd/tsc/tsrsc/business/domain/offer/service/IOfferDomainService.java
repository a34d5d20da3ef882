/*
 * Gives callers the domain service for tsrsc_offer, adding nothing to ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.offer.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.offer.service.impl.OfferDomainServiceImpl;

public interface IOfferDomainService extends ITSCBaseDomainService {
    static IOfferDomainService getInstance() {
        // Fetches the OfferDomainServiceImpl instance through InstanceGenUtil and returns it as
        // this interface.
        return (IOfferDomainService)InstanceGenUtil.getSingletonInstance(OfferDomainServiceImpl.class);
    }
}
