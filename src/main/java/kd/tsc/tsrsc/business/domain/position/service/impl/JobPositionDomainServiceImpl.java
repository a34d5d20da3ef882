/*
 * Binds the base domain service to tsrsc_jobposition, adding no members, so queryOne comes from
 * the base class.
 */
package kd.tsc.tsrsc.business.domain.position.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.position.service.IJobPositionDomainService;

@EntityNumber(value = "tsrsc_jobposition")
public class JobPositionDomainServiceImpl extends AbstractTSCBaseDomainService implements IJobPositionDomainService {

}
