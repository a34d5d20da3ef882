package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanlgabilityDomainService;

/**
 * 开放式结构外语能力领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_canlgability")
public class CanlgabilityDomainServiceImpl extends AbstractTSCBaseDomainService implements ICanlgabilityDomainService {
}
