package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanocpqualDomainService;

/**
 * 开放式结构候选人职业资格领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_canocpqual")
public class CanocpqualDomainServiceIpml extends AbstractTSCBaseDomainService implements ICanocpqualDomainService {}
