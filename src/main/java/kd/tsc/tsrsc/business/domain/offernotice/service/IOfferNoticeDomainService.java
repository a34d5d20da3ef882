/*
 * Gives callers the domain service for tsrsc_offernotice, which declares no operations beyond
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.offernotice.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.offernotice.service.impl.OfferNoticeDomainServiceImpl;

/**
 * @Description 领域对象
 **/
public interface IOfferNoticeDomainService extends ITSCBaseDomainService {
    static IOfferNoticeDomainService getInstance() {
        // Obtains the OfferNoticeDomainServiceImpl instance through InstanceGenUtil; the cast
        // holds because that class implements this interface.
        return (IOfferNoticeDomainService)InstanceGenUtil.getSingletonInstance(OfferNoticeDomainServiceImpl.class);
    }
}
