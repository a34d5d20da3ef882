package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IIntentionDomainService;

/**
 * 开放式结构求职意向的领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_intention")
public class IntentionDomainServiceImpl extends AbstractTSCBaseDomainService implements IIntentionDomainService {
}
