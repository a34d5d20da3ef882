/*
 * Declares a TCC transaction service for the entries of a temporary personnel change document.
 * parseChildData reads an entry map from an OperateOption, and its Map<String, String> result has
 * the type saveTcc takes as its first argument together with the object, the option and a status
 * flag. deleteByParentIds removes every entry under the given parent ids.
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tsc.tsrsc.business.application.service.impl.DecAdjTempTccApplicationServiceImpl;

/**
 * 人员异动临时单分录TCC事务服务接口
 */
public interface IDecAdjTempTccApplicationService {

    static IDecAdjTempTccApplicationService getInstance() {
        // Returns the shared DecAdjTempTccApplicationServiceImpl instance from InstanceGenUtil,
        // cast to this interface.
        return (IDecAdjTempTccApplicationService) InstanceGenUtil.getSingletonInstance(DecAdjTempTccApplicationServiceImpl.class);
    }

    /**
     * 解析分录子数据
     *
     * @param operateOption 操作选项
     * @return 分录数据映射Map
     */
    Map<String, String> parseChildData(OperateOption operateOption);

    /**
     * 事务保存
     *
     * @param entityIdMap   分录信息Map
     * @param dynamicObject 动态实体
     * @param operateOption 操作选项
     * @param status        操作标识
     */
    void saveTcc(Map<String, String> entityIdMap, DynamicObject dynamicObject, OperateOption operateOption, String status);

    /**
     * 删除全部分录
     *
     * @param decAdjIds 异动单主键数组
     */
    void deleteByParentIds(long[] decAdjIds);
}
