/*
 * Declares the standard position application service with no methods of its own. getInstance
 * returns the single JobPostionApplicationServiceImpl instance created through InstanceGenUtil.
 */
package kd.tsc.tsrsc.business.application.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrsc.business.application.service.impl.JobPostionApplicationServiceImpl;

/**
 * 标准职位 - 应用服务接口
 *
 */
public interface IJobPositionApplicationService extends ITSCBaseApplicationService {
	static IJobPositionApplicationService getInstance() {
		return (IJobPositionApplicationService) InstanceGenUtil.getSingletonInstance(JobPostionApplicationServiceImpl.class);
	}

}
