/*
 * Binds the base domain service behaviour to the tsrsc_induction entity.
 */
package kd.tsc.tsrsc.business.domain.induction.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;

/**
 * The class declares no members, so every operation comes from AbstractTSCBaseDomainService.
 */
@EntityNumber(value = "tsrsc_induction")
public class InductionDomainServiceImpl extends AbstractTSCBaseDomainService implements IinductionDomainService {
}
