/*
 * Gives callers the professional qualification domain service, adding no operations to
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CanocpqualDomainServiceIpml;

/**
 * @Description 职业资格
 **/
public interface ICanocpqualDomainService extends ITSCBaseDomainService {
    static ICanocpqualDomainService getInstance() {
        // The implementation class is named CanocpqualDomainServiceIpml; its instance comes from
        // InstanceGenUtil.
        return (ICanocpqualDomainService)InstanceGenUtil.getSingletonInstance(CanocpqualDomainServiceIpml.class);
    }
}
