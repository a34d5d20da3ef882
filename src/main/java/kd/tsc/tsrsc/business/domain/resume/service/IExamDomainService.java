/*
 * Gives callers the exam domain service, with no operations beyond ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.ExamDomainServiceImpl;

public interface IExamDomainService extends ITSCBaseDomainService {
    static IExamDomainService getInstance() {
        // Looks up the ExamDomainServiceImpl instance through InstanceGenUtil and returns it as
        // this interface.
        return (IExamDomainService)InstanceGenUtil.getSingletonInstance(ExamDomainServiceImpl.class);
    }
}
