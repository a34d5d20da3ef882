/*
 * Gives callers the resume interview evaluation domain service, adding no operations to
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.InterviewevalDomainServiceImpl;

/**
 * 简历面试评估领域服务
 */
public interface IInterviewevalDomainService extends ITSCBaseDomainService {
    static IInterviewevalDomainService getInstance(){
        // Fetches the InterviewevalDomainServiceImpl instance through InstanceGenUtil; the cast
        // holds because that class implements this interface.
        return (IInterviewevalDomainService)InstanceGenUtil.getSingletonInstance(InterviewevalDomainServiceImpl.class);
    }
}
