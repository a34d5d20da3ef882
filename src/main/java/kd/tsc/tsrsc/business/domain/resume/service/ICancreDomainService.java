/*
 * Gives callers the certificate qualification domain service, with no operations beyond
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.CancreDomainServiceImpl;

/**
 * @Description 证书资质
 **/

public interface ICancreDomainService extends ITSCBaseDomainService {
    static ICancreDomainService getInstance() {
        // Obtains the CancreDomainServiceImpl instance through InstanceGenUtil; the cast holds
        // because that class implements this interface.
        return (ICancreDomainService)InstanceGenUtil.getSingletonInstance(CancreDomainServiceImpl.class);
    }
}
