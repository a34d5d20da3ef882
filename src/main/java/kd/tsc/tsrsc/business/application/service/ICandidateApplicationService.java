/*
 * Gives the candidate application service one access point to the resume domain services: contact
 * information, job intention, interview evaluation, education, work and project experience,
 * certificates, languages, professional skills and professional qualification. getInstance returns the
 * shared CandidateApplicationServiceImpl from InstanceGenUtil. The getters are default methods, so
 * the implementation inherits them and code that calls them goes through the candidate service
 * rather than through each domain interface.
 */
package kd.tsc.tsrsc.business.application.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrsc.business.application.service.impl.CandidateApplicationServiceImpl;
import kd.tsc.tsrsc.business.domain.resume.service.ICancontactInfoDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICancreDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICaneduexpDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanlgabilityDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanocpqualDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanpreworkDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICanprojectexpDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IIntentionDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IInterviewevalDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IRsmproskDomainService;

/**
 * 候选人 - 应用服务接口
 *
 */
public interface ICandidateApplicationService extends ITSCBaseApplicationService {

	static ICandidateApplicationService getInstance() {
		// Returns the single instance that InstanceGenUtil holds for
		// CandidateApplicationServiceImpl, cast to this interface.
		return (ICandidateApplicationService) InstanceGenUtil.getSingletonInstance(CandidateApplicationServiceImpl.class);
	}

	/**
	 * 获得接触信息域服务
	 * @return
	 */
	public default ICancontactInfoDomainService getCancontactInfoDomainService() {
		// Each default getter calls its domain interface's static getInstance on every call and
		// keeps nothing itself, so whatever instance rules that domain interface has apply
		// unchanged.
		return ICancontactInfoDomainService.getInstance();
	}

	/**
	 * 获得求职意向域服务
	 * @return
	 */
	public default IIntentionDomainService getIntentionDomainService() {
		return IIntentionDomainService.getInstance();
	}

	/**
	 * 获得面试评估域服务
	 * @return
	 */
	public default IInterviewevalDomainService getInterviewevalDomainService() {
		return IInterviewevalDomainService.getInstance();
	}

	/**
	 * 获得教育经历域服务
	 * @return
	 */
	public default ICaneduexpDomainService getCaneduexpDomainService() {
		return ICaneduexpDomainService.getInstance();
	}

	/**
	 * 获得工作经历域服务
	 * @return
	 */
	public default ICanpreworkDomainService getCanpreworkDomainService() {
		return ICanpreworkDomainService.getInstance();
	}

	/**
	 * 获得项目经历域服务
	 * @return
	 */
	public default ICanprojectexpDomainService getCanprojectexpDomainService() {
		return ICanprojectexpDomainService.getInstance();
	}

	/**
	 * 获得证书域服务
	 * @return
	 */
	public default ICancreDomainService getCancreDomainService() {
		return ICancreDomainService.getInstance();
	}

	/**
	 * 获得语言域服务
	 * @return
	 */
	public default ICanlgabilityDomainService getCanlgabilityDomainService() {
		return ICanlgabilityDomainService.getInstance();
	}

	/**
	 * 获得专业技能域服务
	 * @return
	 */
	public default IRsmproskDomainService getRsmproskDomainService() {
		return IRsmproskDomainService.getInstance();
	}

	/**
	 * 获得职业资格域服务
	 * @return
	 */
	public default ICanocpqualDomainService getCanocpqualDomainService() {
		return ICanocpqualDomainService.getInstance();
	}
}
