/*
 * Application service for offer bills. It opens the new-offer page after a successful operation,
 * keeps the islatest flag off every other offer of an application file, finds the most recent
 * offer, maps an offer notice to its offer id, and formats amount variables for a mapping scene.
 * formatAmountVariables works in stages: it loads the scene's variables, resolves each decimal
 * field's scale from entity metadata, reads the user's number separators, then rewrites the
 * matching custom parameters. Queries and saves go through the inherited base service, with the
 * offer domain service as its major domain service.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.base.AbstractTSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.domain.offer.service.IOfferDomainService;

/**
* @description 应用服务层具体实现
*/
public class OfferApplicationServiceImpl
        extends AbstractTSCBaseApplicationService
        implements IOfferApplicationService {

    private static final Log LOG = LogFactory.getLog(OfferApplicationServiceImpl.class);

    @Override
    public void openHirePage(AbstractFormPlugin plugin, String operateKey, AfterDoOperationEventArgs args) {
        // Successful primary keys are cast to Long, so the operation's entity must use long keys.
        List<Long> pkIds = args.getOperationResult()
                .getSuccessPkIds()
                .stream()
                .map(pkId -> (Long) pkId)
                .collect(Collectors.toList());

        // In a list view the offer page opens only for newoffer and only for the first successful
        // key, and not at all if no key succeeded. In a bill view the current record's id is
        // used instead.
        if (plugin.getView() instanceof ListView) {
            switch (operateKey) {
                case "newoffer":
                    if (!pkIds.isEmpty()) {
                        openHireApprovalBox(plugin, pkIds.get(0));
                    }
                    break;
                default:
                    break;
            }
        } else {
            DynamicObject appFileObject = plugin.getView().getModel().getDataEntity();
            long appFileId = appFileObject.getLong("id");
            if (operateKey.equals("newoffer")) {
                openHireApprovalBox(plugin, appFileId);
            }
        }
    }
    /**
     * 打开offer单据新增页面
     *
     * @param plugin 插件AbstractFormPlugin
     * @param appFileId  申请单id
     */
    private void openHireApprovalBox(AbstractFormPlugin plugin, Long appFileId) {
        // 查询权限校验
        String appId = plugin.getView().getFormShowParameter().getCheckRightAppId();
        // Checks view permission on tsrsc_offer for the current user under the view's check-right
        // app id. Without it the page does not open, and an error naming the entity's localized
        // display name is shown.
        boolean hasPermission = PermissionServiceHelper.hasViewPermission(
                RequestContext.get().getCurrUserId(), appId, "tsrsc_offer");
        if (!hasPermission) {
            DynamicObject hireDynamicObject = BusinessDataServiceHelper.newDynamicObject("tsrsc_offer");
            String name = hireDynamicObject.getDataEntityType().getDisplayName().getLocaleValue();
            String message = ResManager.loadKDString("无\"%s\"的\"查询\"权限，请联系管理员。",
                    "TSIRM_COMMON_PERM_MSG_1", "tsc-tsrsc-business");
            plugin.getView().showErrorNotification(String.format(message, name));
        } else {
            // Opens tsrsc_offer in a new main tab and passes the application file id as custom
            // parameter appFileId. The close callback returns to the calling plugin under key
            // newoffer.
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("tsrsc_offer");
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "newoffer"));
            formShowParameter.setCustomParam("appFileId", appFileId);
            plugin.getView().showForm(formShowParameter);
        }
    }

    @Override
    public ITSCBaseDomainService getMajorDomainService() {
        return IOfferDomainService.getInstance();
    }

    @Override
    public void updateIslatest(DynamicObject[] dataEntities) {
        // Turns islatest off on every other offer of the same application files and leaves the
        // passed-in bills untouched. For example, saving offer 5 for file 9 clears the flag on
        // offers 3 and 4 of file 9.
        Set<Long> appfileIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getLong("appfile.id"))
                .collect(Collectors.toSet());
        Set<Long> ids = Arrays.stream(dataEntities)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        QFilter isLatestFilter = new QFilter("islatest", "=", Boolean.TRUE);
        QFilter appfileFilter = new QFilter("appfile.id", "in", appfileIds);
        QFilter idFilter = new QFilter("id", "not in", ids);
        DynamicObject[] hireApprovalDys = this.query("id,islatest", new QFilter[]{isLatestFilter, appfileFilter, idFilter});
        if (HRArrayUtils.isEmpty(hireApprovalDys)) {
            return;
        }
        Arrays.stream(hireApprovalDys).forEach(hireApprovalDy -> hireApprovalDy.set("islatest", Boolean.FALSE));
        this.save(hireApprovalDys);
    }


    /**
     * Returns one offer of the given application file in status C or H, the most recently modified
     * one, with only the template, bill number, invalid date and letter content fields loaded.
     */
    @Override
    public DynamicObject queryRecentTempDy(long appFileId) {
        //状态为 C 或 H 的单据
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"C", "H"});
        //相同候选人下
        QFilter appfileFilter = new QFilter("appfile.id", "=", appFileId);
        //根据修改时间降序，取第一条数据
        return this.queryOne("id,offertemplate,billno,invaliddate,offerlettercontent,offerlettercontent_tag"
                , new QFilter[]{appfileFilter, statusFilter}, "modifytime desc");
    }

    @Override
    public long resolveOfferId(DynamicObject entity) {
        // An offer bill gives its own id and an offer notice gives its offerbill_id field. A null
        // entity or any other entity type gives 0.
        if (entity == null) {
            return 0L;
        }
        String entityName = entity.getDataEntityType().getName();
        if ("tsrsc_offer".equals(entityName)) {
            return entity.getLong("id");
        }
        if ("tsrsc_offernotice".equals(entityName)) {
            return entity.getLong("offerbill_id");
        }
        return 0L;
    }

    // ========== 场景取值格式化 ==========

    @Override
    public void formatAmountVariables(long sceneId, Map<String, Object> customParams) {
        // Null or empty params return early. The map is changed in place: its keys are variable
        // ids as strings, and only values under amount-variable ids change.
        if (customParams == null || customParams.isEmpty()) {
            return;
        }
        // 1. 查出该场景下的变量
        QFilter sceneFilter = new QFilter("varmappingscene.id", "=", sceneId);
        DynamicObject[] variables = BusinessDataServiceHelper.load(
                "hrcs_commonvariable",
                "id,getvalueway,entitynumber,entityfield",
                new QFilter[]{sceneFilter});
        if (variables == null || variables.length == 0) {
            return;
        }
        // 2. 收集 getvalueway=1 且字段为小数类型的变量：id -> scale
        Map<String, Integer> amountVariableScales = new HashMap<>();
        for (DynamicObject variable : variables) {
            String getValueWay = variable.getString("getvalueway");
            // Only variables with getvalueway 1 and with both an entity number and a field set are
            // considered.
            if (!"1".equals(getValueWay)) {
                continue;
            }
            String entityNumber = variable.getString("entitynumber");
            String entityField = variable.getString("entityfield");
            if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(entityField)) {
                continue;
            }
            // 通过元数据获取该字段的精度
            int scale = resolveDecimalScale(entityNumber, entityField);
            // A scale of -1 marks a field that is missing or not a decimal, so that variable is
            // not formatted.
            if (scale >= 0) {
                String variableId = String.valueOf(variable.getLong("id"));
                amountVariableScales.put(variableId, scale);
            }
        }
        if (amountVariableScales.isEmpty()) {
            return;
        }
        // 3. 解析用户小数点格式
        DecimalFormatSymbols symbols = resolveUserDecimalSymbols();
        // 4. 对 customParams 中的值做格式化
        for (Map.Entry<String, Integer> entry : amountVariableScales.entrySet()) {
            String key = entry.getKey();
            Object value = customParams.get(key);
            // Null or blank values are left as they are.
            if (value == null) {
                continue;
            }
            String strValue = value.toString().trim();
            if (HRStringUtils.isEmpty(strValue)) {
                continue;
            }
            // 使用动态精度格式化
            String formatted = formatDecimalValue(strValue, entry.getValue(), symbols);
            // A value that cannot be parsed makes formatDecimalValue return null, so the original
            // string stays in the map. For example, "abc" stays "abc", while "5000" with scale 2
            // becomes "5,000.00" under comma grouping and dot decimals.
            if (formatted != null) {
                customParams.put(key, formatted);
            }
        }
    }

    /**
     * 通过元数据解析实体字段的小数精度。
     *
     * @param entityNumber 实体编码
     * @param entityField  字段名（支持 a.b 形式）
     * @return 小数精度，解析失败返回 -1
     */
    private int resolveDecimalScale(String entityNumber, String entityField) {
        // Walks the dot-separated path from the main entity's properties. For "entry.amount", when
        // entry is a collection property the search moves into its item type to find amount, and
        // for a reference it moves into the referenced entity's properties; another middle segment
        // leaves the search in the same property set. Only a
        // DecimalProp at the end yields a scale, and a missing segment, another type or an
        // exception gives -1.
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return -1;
            }
            // 按 . 分割逐层查找属性
            String[] segments = entityField.split("\\.");
            IDataEntityProperty property = null;
            DataEntityPropertyCollection currentProps = entityType.getProperties();
            for (int i = 0; i < segments.length; i++) {
                property = currentProps.get(segments[i]);
                if (property == null) {
                    return -1;
                }
                // 如果不是最后一个 segment，且属性是集合（如分录），需要取 ItemType
                if (i < segments.length - 1 && property instanceof ICollectionProperty) {
                    currentProps = ((ICollectionProperty) property).getItemType().getProperties();
                } else if (i < segments.length - 1 && property instanceof BasedataProp) {
                    currentProps = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()).getProperties();
                }
            }
            // 检查属性是否为小数类型
            if (property instanceof DecimalProp) {
                return ((DecimalProp) property).getScale();
            }
            return -1;
        } catch (Exception e) {
            LOG.warn("resolveDecimalScale failed: entityNumber={}, entityField={}", entityNumber, entityField, e);
            return -1;
        }
    }

    /**
     * 获取当前用户的平台数字格式分隔符（小数分隔符与千分位分隔符）。
     *
     * @return DecimalFormatSymbols，获取失败返回 null
     */
    private DecimalFormatSymbols resolveUserDecimalSymbols() {
        // Takes only the decimal point and grouping separator from the user's number format; the
        // other symbols come from the default locale. Any missing piece or exception yields null,
        // and the fallback formatter then uses default symbols.
        try {
            long userId = RequestContext.get().getCurrUserId();
            FormatObject formatObject = InteServiceHelper.getUserFormat(userId);
            if (formatObject == null) {
                return null;
            }
            NumberFormatObject nf = formatObject.getNumberFormat();
            if (nf == null) {
                return null;
            }
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(nf.getDecimalPoint());
            symbols.setGroupingSeparator(nf.getNumSeparator());
            return symbols;
        } catch (Exception e) {
            LOG.warn("resolveUserDecimalSymbols failed, using default", e);
            return null;
        }
    }

    /**
     * 使用平台 Currency FormatObject 格式化数值字符串，无法使用则降级为手动格式化。
     *
     * @param strValue 原始数值字符串
     * @param scale    保留的小数位数
     * @param symbols  用户格式的分隔符（降级用）
     * @return 格式化后的字符串，失败返回 null
     */
    private String formatDecimalValue(String strValue, int scale, DecimalFormatSymbols symbols) {
        try {
            // Parsing and rounding come first, so "1234.565" with scale 2 becomes 1234.57 under
            // HALF_UP. A non-numeric string throws NumberFormatException, which is caught below
            // and returned as null.
            BigDecimal decimal = new BigDecimal(strValue);
            decimal = decimal.setScale(scale, RoundingMode.HALF_UP);

            // 优先使用平台 Currency 类型格式化，支持组千分隔符
            try {
                // The platform Currency format is used only when it and the user's number format
                // are both available, and the user format is read again for every value. Any
                // exception here falls through to the manual pattern.
                IFormat format = FormatFactory.get(FormatTypes.Currency);
                FormatObject userFormat = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                if (format != null && userFormat != null && userFormat.getNumberFormat() != null) {
                    return format.getFormat(userFormat).format(decimal);
                }
            } catch (Exception e) {
                LOG.warn("formatDecimalValue: platform format failed, using fallback", e);
            }

            // 降级：手动构建 DecimalFormat pattern
            StringBuilder pattern = new StringBuilder("#,##0");
            if (scale > 0) {
                pattern.append('.');
                for (int i = 0; i < scale; i++) {
                    pattern.append('0');
                }
            }
            // Null symbols mean the default locale's separators are used.
            DecimalFormat format = symbols != null
                    ? new DecimalFormat(pattern.toString(), symbols)
                    : new DecimalFormat(pattern.toString());
            return format.format(decimal);
        } catch (NumberFormatException e) {
            LOG.warn("formatDecimalValue: not a number, value={}", strValue);
            return null;
        }
    }
}
