/*
 * Turns embedded child-page data carried in an operate option into JSON keyed by entity code,
 * registers each child record as a TCC try step linked to its parent bill, and deletes linked
 * salary temp records by parent id. parseChildData builds the map that saveTcc consumes. saveTcc
 * opens one global TCC session on the parent entity's database route before any Try call. It saves
 * nothing unless isSalaryEnabled allows it, and that check reads the bill's own parameter before
 * the organisation's application parameter.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.entity.EmbedPageTCCParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrsc.business.application.service.IDecAdjTempTccApplicationService;

/**
 * 定调薪子页面 TCC 应用服务实现。
 *
 * <p>在 TCC 事务中提交子页面数据，并设置与父单据的关联关系。
 * childDataMap 的 key 是子页面实体编码，value 是该子页面数据的 JSON。
 *
 * @see IDecAdjTempTccApplicationService
 */
public class DecAdjTempTccApplicationServiceImpl implements IDecAdjTempTccApplicationService {

    private static final Log LOG = LogFactory.getLog(DecAdjTempTccApplicationServiceImpl.class);

    /**
     * Transaction code passed to TCCGlobalSession.begin; every saveTcc call opens its session
     * under this one code.
     */
    private static final String TCC_TX_CODE = "offer_decadjtemp_save";

    private static final String OPTION_KEY_EMBED_DATA = "embed_data";

    /** TCC 服务 ID */
    private static final String TCC_SERVICE_ID = "DecAdjTempTCCService";

    /** 定调薪临时表单标识 */
    private static final String DECADJTEMP_FORM_ID = "hcdm_decadjtemp_offer";
    @Override
    public Map<String, String> parseChildData(OperateOption option) {
        Map<String, String> result = new HashMap<>(4);
        // A missing or empty embed_data variable yields an empty map, never null, which saveTcc
        // then treats as nothing to save.
        String embedDataJson = option.getVariableValue(OPTION_KEY_EMBED_DATA, "");
        if (HRStringUtils.isEmpty(embedDataJson)) {
            return result;
        }
        // embed_data 的结构为 Map<实体编码, List<数据JSON>>
        Map<String, List<String>> embedDataMap = JSON.parseObject(embedDataJson,
                new TypeReference<Map<String, List<String>>>() {});
        if (embedDataMap == null) {
            return result;
        }
        for (Map.Entry<String, List<String>> entry : embedDataMap.entrySet()) {
            String entityId = entry.getKey();
            List<String> dataList = entry.getValue();
            if (dataList != null) {
                // Each entity code keeps only one JSON value. Later non-empty items in its list
                // overwrite earlier ones, so for ["a", "", "b"] only "b" is kept.
                for (String childDataJson : dataList) {
                    if (HRStringUtils.isNotEmpty(childDataJson)) {
                        result.put(entityId, childDataJson);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void saveTcc(Map<String, String> childDataMap, DynamicObject parentEntity,
                        OperateOption operateOption, String operationKey) {
        // Null or empty input returns before any session is opened, so no TCC transaction is
        // started when there is nothing to save.
        if (childDataMap == null || childDataMap.isEmpty()) {
            return;
        }
        // 薪酬参数未启用，跳过
        if (!isSalaryEnabled(parentEntity)) {
            long orgId = parentEntity.getLong("org.id");
            LOG.info("saveTcc skipped: salary param disabled for org={}", orgId);
            return;
        }
        long parentPkId = parentEntity.getLong("id");
        String parentEntityName = parentEntity.getDataEntityType().getName();
        // The session is routed by the parent entity's database route key, which is looked up from
        // ORM metadata by entity name.
        String dbRouteKey = ORM.create().getDataEntityType(parentEntityName).getDBRouteKey();
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        // Must come before every Try call below, because all child steps join this one global
        // session.
        TCCGlobalSession.begin(TCC_TX_CODE, dbRoute, false);
        LOG.info("TCC session started: txCode={}, parentPkId={}", TCC_TX_CODE, parentPkId);
        for (Map.Entry<String, String> entry : childDataMap.entrySet()) {
            String childFormId = entry.getKey();
            String childDataJson = entry.getValue();
            // Deserialises the child JSON into a DynamicObject of the child form. It then stamps
            // the parent entity name, primary key and bill number on it, which links the child to
            // its parent; deleteByParentIds later finds it through bussinessid.
            DynamicObject childObj = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(childDataJson, childFormId);
            childObj.set("bizentity", parentEntityName);
            childObj.set("bussinessid", parentPkId);
            childObj.set("biznumber", parentEntity.getString("billno"));
            EmbedPageTCCParam param = new EmbedPageTCCParam();
            param.setFormId(childFormId);
            param.setParentFormId(parentEntityName);
            param.setOperationKey(operationKey);
            param.setTransactionId(ORM.create().genLongId(childFormId));
            param.setDynamicObject(childObj);
            param.setParentDynamicObject(parentEntity);
            try {
                // Registers the try step with DecAdjTempTCCService under the swc and hcdm
                // identifiers. A failure stops the loop, so later children are never registered,
                // and it is rethrown as a business exception with a localized message.
                TCCGlobalSession.Try("swc", "hcdm", TCC_SERVICE_ID, param, null);
                LOG.info("TCC Try registered: childFormId={}", childFormId);
            } catch (TCCTryException e) {
                LOG.error("TCC Try failed for childFormId={}, msg={}", childFormId, e.getMessage(), e);
                throw new KDBizException(new ErrorCode("DecAdjTempTccApplicationServiceImpl saveTcc",
                        ResManager.loadKDString("定薪调薪子页面TCC校验失败: ", "DecAdjTempTccApplicationServiceImpl_0", "tsc-tsrsc-business")));
            }
        }
    }

    /**
     * A non-empty salaryparam on the bill decides on its own, and only an empty one sends the
     * check to the org parameter. The strings "0" and "true" in any case count as enabled, so
     * "TRUE" gives true and "1" gives false.
     */
    private boolean isSalaryEnabled(DynamicObject parentEntity) {
        // 先取单据本身的薪酬参数
        String billSalaryParam = parentEntity.getString("salaryparam");
        if (HRStringUtils.isNotEmpty(billSalaryParam)) {
            return "0".equals(billSalaryParam) || Boolean.TRUE.toString().equalsIgnoreCase(billSalaryParam);
        }
        // 单据未设置时，从组织级参数取
        long orgId = parentEntity.getLong("org.id");
        // With org id 0 there is no org parameter to read, so salary is treated as disabled.
        if (orgId == 0) {
            return false;
        }
        Object orgSalaryParam = AppConfigUtil.getTsrscAppParam(
                "salary", orgId);
        if (orgSalaryParam == null) {
            return false;
        }
        // The org parameter may come back as a Boolean or a String. Strings follow the bill
        // field's rule, and any other type counts as disabled.
        if (orgSalaryParam instanceof Boolean) {
            return (Boolean) orgSalaryParam;
        }
        if (orgSalaryParam instanceof String) {
            return "0".equals(orgSalaryParam) || Boolean.TRUE.toString().equalsIgnoreCase((String) orgSalaryParam);
        }
        return false;
    }

    /**
     * 删除关联的定调薪临时信息（hcdm_decadjtemp_offer）。
     *
     * @param parentPkIds 父单据主键集合
     */
    @Override
    public void deleteByParentIds(long[] parentPkIds) {
        if (parentPkIds == null || parentPkIds.length == 0) {
            return;
        }
        // Matches temp records by bussinessid, the field saveTcc fills with the parent primary
        // key.
        QFilter filter = new QFilter("bussinessid", "in", parentPkIds);
        HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper(DECADJTEMP_FORM_ID);
        serviceHelper.deleteByFilter(new QFilter[]{filter});
        LOG.info("deleteByParentIds: deleted decadjtemp records for parentPkIds count={}", parentPkIds.length);
    }

    /**
     * 创建 HRBaseServiceHelper 实例。
     */
    HRBaseServiceHelper createHRBaseServiceHelper(String entityName) {
        // This method is package-private and non-final, so a subclass in the same package can
        // supply another helper. deleteByParentIds gets its helper only through here.
        return new HRBaseServiceHelper(entityName);
    }
}
