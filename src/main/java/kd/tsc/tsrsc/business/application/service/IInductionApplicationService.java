/*
 * Declares the induction application service with no methods beyond those it inherits. getInstance
 * returns the single InductionApplicationServiceImpl instance that InstanceGenUtil holds.
 */
package kd.tsc.tsrsc.business.application.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrsc.business.application.service.impl.InductionApplicationServiceImpl;

/**
 * 入职协同单 - 应用服务接口
 *
 */
public interface IInductionApplicationService extends ITSCBaseApplicationService {

	static IInductionApplicationService getInstance() {
		return (IInductionApplicationService) InstanceGenUtil.getSingletonInstance(InductionApplicationServiceImpl.class);
	}
}
