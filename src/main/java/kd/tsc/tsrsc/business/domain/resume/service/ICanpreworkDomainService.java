/*
 * Gives callers the resume work experience domain service, with no operations of its own.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CanpreworkDomainServiceImpl;

/**
 * @Description 简历工作经历领域对象
 **/

public interface ICanpreworkDomainService extends ITSCBaseDomainService {
    static ICanpreworkDomainService getInstance() {
        // Obtains the CanpreworkDomainServiceImpl instance through InstanceGenUtil and casts it to
        // this interface type.
        return (ICanpreworkDomainService)InstanceGenUtil.getSingletonInstance(CanpreworkDomainServiceImpl.class);
    }

}
