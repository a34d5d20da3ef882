package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICaneduexpDomainService;

/**
 * 教育经历领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_caneduexp")
public class CaneduexpDomainServiceImpl extends AbstractTSCBaseDomainService implements ICaneduexpDomainService {


}
