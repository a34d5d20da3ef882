/*
 * Gives callers the contact information domain service, which adds no operations to
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CancontactInfoDomainServiceImpl;

/**
 * @Description 联系方式
 **/
public interface ICancontactInfoDomainService extends ITSCBaseDomainService {
    static ICancontactInfoDomainService getInstance() {
        // Looks up the CancontactInfoDomainServiceImpl instance through InstanceGenUtil and casts
        // it to this interface.
        return (ICancontactInfoDomainService)InstanceGenUtil.getSingletonInstance(CancontactInfoDomainServiceImpl.class);
    }
}
