package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICancreDomainService;

/**
 * 证书资质领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_cancre")
public class CancreDomainServiceImpl extends AbstractTSCBaseDomainService implements ICancreDomainService {
}
