/*
 * Gives callers the professional skill domain service, with no operations beyond
 * ITSCBaseDomainService.
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.impl.RsmproskDomainServiceImpl;

/***
 * @desc 专业技能
 */
public interface IRsmproskDomainService extends ITSCBaseDomainService {
    static IRsmproskDomainService getInstance() {
        // Looks up the RsmproskDomainServiceImpl instance through InstanceGenUtil and returns it
        // as this interface.
        return (IRsmproskDomainService)InstanceGenUtil.getSingletonInstance(RsmproskDomainServiceImpl.class);
    }

}
