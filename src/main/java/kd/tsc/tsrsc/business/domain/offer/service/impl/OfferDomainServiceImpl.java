/*
 * Attaches the tsrsc_offer entity number to the inherited base domain service; no members of its
 * own.
 */
package kd.tsc.tsrsc.business.domain.offer.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.offer.service.IOfferDomainService;

@EntityNumber(value = "tsrsc_offer")
public class OfferDomainServiceImpl extends AbstractTSCBaseDomainService implements IOfferDomainService {
}
