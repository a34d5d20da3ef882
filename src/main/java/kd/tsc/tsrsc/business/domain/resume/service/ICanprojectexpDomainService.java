/*
 * Gives callers the project experience domain service, adding nothing to ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CanprojectexpDomainServiceImpl;

/***
 * @desc 项目经历
 */
public interface ICanprojectexpDomainService extends ITSCBaseDomainService {
    static ICanprojectexpDomainService getInstance() {
        // Fetches the CanprojectexpDomainServiceImpl instance through InstanceGenUtil; the cast
        // holds because that class implements this interface.
        return (ICanprojectexpDomainService)InstanceGenUtil.getSingletonInstance(CanprojectexpDomainServiceImpl.class);
    }

}
