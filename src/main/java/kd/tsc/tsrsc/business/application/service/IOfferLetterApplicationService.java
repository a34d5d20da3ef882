/*
 * Declares the service for the offer letter extension table, obtained through getInstance as a
 * single OfferLetterApplicationServiceImpl instance. It builds a PDF of the letter for a view,
 * converts a base64 image string, gives the custom link parameters for a record id and a time, and
 * replaces HR keywords in a chosen field from a template id.
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrsc.business.application.service.impl.OfferLetterApplicationServiceImpl;

/**
 * @Description offer扩展表 - 应用服务接口
 */
public interface IOfferLetterApplicationService {

	static IOfferLetterApplicationService getInstance() {
		return (IOfferLetterApplicationService) InstanceGenUtil.getSingletonInstance(OfferLetterApplicationServiceImpl.class);
	}

	/**
	 * 生成offer letter的pdf
	 * @param view
	 * @param dynamicObject
	 * @param pdfFileName
	 */
	void addOfferLetterPdf(IFormView view, DynamicObject dynamicObject, String pdfFileName);

	/**
	 * 转换base64图片
	 * @param base64Str
	 * @return
	 */
	String convertBase64Image(String base64Str);

	/**
	 * 获取offer letter链接的自定义参数
	 * @param pkValue
	 * @param tempCurrent
	 * @return
	 */
	Map<String, String> getOfferLetterLinkCustomParam(long pkValue, Date tempCurrent);

	/**
	 * 返回处理后的
	 *
	 * @param offerLetterObj
	 * @param prop
	 * @param chooseField
	 * @param tplId
	 * @return
	 */
	public String getHrKeyWordReplaceWithScene(DynamicObject offerLetterObj, Map<String, Object> prop, String chooseField,
											   long tplId);

	/**
	 * Overload with an extra map from String to DynamicObject. Neither version is a default
	 * method, so every implementation must provide both.
	 */
	public String getHrKeyWordReplaceWithScene(DynamicObject offerLetterObj, Map<String, Object> prop, String chooseField,
											   long tplId, Map<String, DynamicObject> defaultParaDys);
}
