package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IInterviewevalDomainService;

/**
 * 面评明细领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_intervieweval")
public class InterviewevalDomainServiceImpl extends AbstractTSCBaseDomainService implements IInterviewevalDomainService {
}
