package kd.tsc.tsrsc.business.domain.resume.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tsc.tsrbd.business.domain.base.service.AbstractTSCBaseDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanprojectexpDomainService;

/**
 * 开放式结构项目经历领域服务实现
 *
 */
@EntityNumber(value = "tsrsc_canprojectexp")
public class CanprojectexpDomainServiceImpl extends AbstractTSCBaseDomainService implements ICanprojectexpDomainService  {

}
