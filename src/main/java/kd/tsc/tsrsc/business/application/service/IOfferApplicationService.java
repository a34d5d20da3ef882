/*
 * Declares the tsrsc_offer application service, reached through getInstance as a single
 * OfferApplicationServiceImpl instance. It covers opening the forwarding page after an operation,
 * updating the latest flag on offers, reading the most recently forwarded offer data, resolving an
 * offer id from a notice and formatting amount variables.
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrsc.business.application.service.impl.OfferApplicationServiceImpl;

/**
 * @Description tsrsc_offer - 应用服务接口
 */
public interface IOfferApplicationService extends ITSCBaseApplicationService {

	static IOfferApplicationService getInstance() {
		return (IOfferApplicationService) InstanceGenUtil.getSingletonInstance(OfferApplicationServiceImpl.class);
	}

	/**
	 * offer生效时打开转发信息页面
	 * @param formPlugin
	 * @param operateKey
	 * @param afterDoOperationEventArgs
	 */
	void openHirePage(AbstractFormPlugin formPlugin, String operateKey, AfterDoOperationEventArgs afterDoOperationEventArgs);

	/**
	 * 更新最新offer标识
	 * @param offers
	 */
	void updateIslatest(DynamicObject[] offers);

	/**
	 * 查询最近一次转发的offer信息
	 * @return
	 * @param offerId
	 */
    DynamicObject queryRecentTempDy(long offerId);

	/**
	 * Takes a notice object and returns the id of the offer it belongs to, as a primitive long.
	 */
	long resolveOfferId(DynamicObject noticeObj);

	/**
	 * Returns nothing, so any formatted amount values must be written into the prop map that the
	 * caller passes in.
	 */
	void formatAmountVariables(long offerId, Map<String, Object> prop);
}
