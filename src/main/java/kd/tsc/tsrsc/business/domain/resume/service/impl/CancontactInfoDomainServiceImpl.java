package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICancontactInfoDomainService;

/**
 * 开放式结构联系信息领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_cancontactinfo")
public class CancontactInfoDomainServiceImpl extends AbstractTSCBaseDomainService
		implements ICancontactInfoDomainService {
}
