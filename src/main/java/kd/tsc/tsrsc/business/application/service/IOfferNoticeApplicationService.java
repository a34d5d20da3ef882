/*
 * Declares the tsrsc_offernotice application service, reached through getInstance as a single
 * OfferNoticeApplicationServiceImpl instance. It opens the forwarding page after an operation and
 * updates the latest and invalid flags on notices. It also loads a notice by id, checks a number
 * against a phone or an email, handles opening a notice reply, sends offers and applies offer
 * acceptance with an extra process status.
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrsc.business.application.service.impl.OfferNoticeApplicationServiceImpl;

/**
 * @Description tsrsc_offernotice - 应用服务接口
 */
public interface IOfferNoticeApplicationService extends ITSCBaseApplicationService {

	static IOfferNoticeApplicationService getInstance() {
		return (IOfferNoticeApplicationService) InstanceGenUtil.getSingletonInstance(OfferNoticeApplicationServiceImpl.class);
	}

	/**
	 * 生效时打开转发信息页面
	 * @param formPlugin
	 * @param operateKey
	 * @param afterDoOperationEventArgs
	 */
	void openHirePage(AbstractFormPlugin formPlugin, String operateKey, AfterDoOperationEventArgs afterDoOperationEventArgs);

	/**
	 * 更新最新offer标识
	 * @param offerNotices
	 */
	void updateIslatest(DynamicObject[] offerNotices);

	/**
	 * 更新失效标识
	 * @param offerNotices
	 */
	void updateInvalid(DynamicObject[] offerNotices);

	/**
	 * 根据id查询offerNotice
	 * @return
	 * @param offerNoticeId
	 */
    DynamicObject queryRecentDy(long offerNoticeId);

	/**
	 * 校验编号与手机号
	 * @param number
	 * @param emergencyPhone
	 * @return
	 */
    boolean checkUserIdAndPhone(String number, String emergencyPhone);

	/**
	 * 校验编号与邮箱
	 * @param number
	 * @param emergencyEmail
	 * @return
	 */
    boolean checkUserIdAndEmail(String number, String emergencyEmail);

    /**
     * Takes the form plugin, the notice's primary key and the viewing user's id, and returns
     * nothing, so its effect goes through the plugin's view or stored data.
     */
    void handleOpenAnswerNotice(AbstractFormPlugin formPlugin, long pkId, long seeuserId);

	/**
	 * Receives the offer ids to send, string parameters and one offer object together, and returns
	 * nothing to report the outcome.
	 */
	void sendOffer(List<Long> offerIds, Map<String, String> params, DynamicObject offerObj);

	/**
	 * offer接受-offer状态处理
	 * 
	 * @param dynamicObject 数据对象
	 * @param processStatus 补充状态记录
	 */
	public void offerAccept(DynamicObject dynamicObject, int processStatus);
}
