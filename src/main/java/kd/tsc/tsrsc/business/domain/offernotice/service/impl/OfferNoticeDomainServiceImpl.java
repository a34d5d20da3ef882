package kd.tsc.tsrsc.business.domain.offernotice.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.offernotice.service.IOfferNoticeDomainService;

/**
 * @Description 领域对象
 **/
@EntityNumber(value = "tsrsc_offernotice")
public class OfferNoticeDomainServiceImpl extends AbstractTSCBaseDomainService implements IOfferNoticeDomainService {


}
