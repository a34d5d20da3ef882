package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanpreworkDomainService;

/**
 * 开放式结构候选人工作经历领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_canprework")
public class CanpreworkDomainServiceImpl extends AbstractTSCBaseDomainService implements ICanpreworkDomainService {
}
