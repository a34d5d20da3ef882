/*
 * Binds the base domain service to tsrsc_partnertenant; all behaviour is inherited from
 * AbstractTSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.partner.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.partner.service.IPartnerDomainService;

@EntityNumber(value = "tsrsc_partnertenant")
public class PartnerDomainServiceImpl extends AbstractTSCBaseDomainService implements IPartnerDomainService {
}
