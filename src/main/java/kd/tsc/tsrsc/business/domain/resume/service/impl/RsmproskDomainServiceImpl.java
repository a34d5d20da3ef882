package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IRsmproskDomainService;

/**
 * 简历技能领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_rsmprosk")
public class RsmproskDomainServiceImpl extends AbstractTSCBaseDomainService implements IRsmproskDomainService {
}
