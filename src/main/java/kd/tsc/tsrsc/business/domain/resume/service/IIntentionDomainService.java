/*
 * Gives callers the intention domain service, declaring no operations of its own.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.IntentionDomainServiceImpl;

public interface IIntentionDomainService extends ITSCBaseDomainService {
    static IIntentionDomainService getInstance() {
        // Obtains the IntentionDomainServiceImpl instance through InstanceGenUtil and casts it to
        // this interface type.
        return (IIntentionDomainService)InstanceGenUtil.getSingletonInstance(IntentionDomainServiceImpl.class);
    }
}
