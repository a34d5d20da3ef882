/*
 * Declares the application service for applicant files: storing applicant file data grouped by
 * element name, saving a resume together with its attachments, writing attachment data into a form
 * view's entity, and saving data returned by AI parsing or by a template. Callers reach the
 * implementation only through getInstance.
 */
package kd.tsc.tsrsc.business.application.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrbd.business.application.base.ITSCBaseApplicationService;
import kd.tsc.tsrsc.business.application.service.impl.AppfileApplicationServiceImpl;

/**
 * 应聘文件基本信息 - 应用服务接口
 *
 */
public interface IAppfileApplicationService extends ITSCBaseApplicationService {

	static IAppfileApplicationService getInstance() {
		// InstanceGenUtil supplies one shared AppfileApplicationServiceImpl instance. The cast
		// holds only while that class implements this interface.
		return (IAppfileApplicationService) InstanceGenUtil.getSingletonInstance(AppfileApplicationServiceImpl.class);
	}

	/**
	 * 处理应聘文件数据入库
	 * @param data 应聘文件数据以及相关元素数据
	 * @param type 应聘文件类型
	 * @param stype 数据来源类型
	 * @return 应聘文件id
	 */
	public Long processAppfile(Map<String, List<Map<String, Object>>> data, String type, String stype);

	/**
	 * 简历、简历与附件关联保存
	 *
	 * @param queryObj  简历对象数据
	 * @param createuser   本次导入创建上的的用户id
	 * @return 操作结果
	 */
	OperationResult saveResumeAndAtt(DynamicObject queryObj, long createuser) throws JsonProcessingException;

	/**
	 * 保存图片或者附件数据到实体里面  imageflex / attachmentpanelak 数据
	 * @param view  视图
	 * @param entityNumber  实体编码
	 * @param fid 附件id
	 */
	void saveAttachmentToEntity(IFormView view, String entityNumber, Long fid);

	/**
	 * 智能推荐保存文件
	 * @param result
	 * @param attachmentData
	 * @param queryDatas
	 */
	void saveAppFileByAI(String result, List<Map<String, Object>> attachmentData, DynamicObject queryDatas);

	/**
	 * 根据模版保存返回的数据
	 * @param attachmentData
	 * @param queryDatas
	 */
	void saveAttachmentByData(List<Map<String, Object>> attachmentData, DynamicObject queryDatas);

}
