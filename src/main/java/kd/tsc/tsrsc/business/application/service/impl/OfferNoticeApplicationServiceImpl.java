/*
 * Handles the offer-notice bill, which is tied to an application file (appfile). It opens the
 * notice and reply forms, keeps one notice per appfile marked latest, voids notices when their
 * appfile is voided, and checks a candidate's phone or email against a notice id. To send an
 * offer, it resolves keyword variables into one shared customParams map, builds one message per
 * channel row of the notice, and sends them all together. It then starts an ISC flow for
 * third-party appfiles. The message builders write back into customParams, so the map changes as
 * rows are processed and what they put there reaches the ISC call.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.base.AbstractTSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.CfgMessageService;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.CfgMsgParserBizHelper;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.EmailMessageParser;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.MessageContentDO;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.SmsMessageParser;
import kd.tsc.tsrbd.business.infrastructure.client.keyword.IKeywordMappingService;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferLetterApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.business.domain.offernotice.service.IOfferNoticeDomainService;
import kd.tsc.tsrsc.common.enums.ProcessNumberEnum;

import org.apache.commons.io.IOUtils;

/**
 * Application service for offer notices; persistence calls such as query and save go through the
 * domain service returned by getMajorDomainService.
 */
public class OfferNoticeApplicationServiceImpl extends AbstractTSCBaseApplicationService implements IOfferNoticeApplicationService {

    private static final Log LOG = LogFactory.getLog(OfferNoticeApplicationServiceImpl.class);

    /**
     * Reacts after a form or list operation; only the "newnotice" key opens anything, and every
     * other key does nothing.
     */
    @Override
    public void openHirePage(AbstractFormPlugin plugin, String operateKey, AfterDoOperationEventArgs args) {

        // Success pk ids are cast straight to Long, so the list holds the ids of rows the
        // operation accepted.
        List<Long> pkIds = args.getOperationResult().getSuccessPkIds().stream().map(pkId -> (Long) pkId).collect(Collectors.toList());
        // In a list the appfile id comes from the first successful pk, so at least one must exist
        // or get(0) throws; in a bill view it is read from the open data entity instead.
        if (plugin.getView() instanceof ListView) {
            switch (operateKey) {
                case "newnotice":
                    openOfferNoticeBox(plugin, pkIds.get(0));
                default:
                    break;
            }
        } else {
            DynamicObject appFileObject = plugin.getView().getModel().getDataEntity();
            long appFileId = appFileObject.getLong("id");
            if (operateKey.equals("newnotice")) {
                openOfferNoticeBox(plugin, appFileId);
            }
        }
    }

    /**
     * Opens a new offer-notice bill for the given appfile, but only if the current user has view
     * permission on the offer-notice form under the app that the calling view checks rights
     * against.
     */
    private void openOfferNoticeBox(AbstractFormPlugin plugin, Long appFileId) {
        String appId = plugin.getView().getFormShowParameter().getCheckRightAppId();
        boolean hasPermission = PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), appId, "tsrsc_offernotice");
        if (!hasPermission) {
            // A blank object is created only to read the form's localized display name for the
            // error message; it is never saved.
            DynamicObject offerNoticeObject = BusinessDataServiceHelper.newDynamicObject("tsrsc_offernotice");
            String name = offerNoticeObject.getDataEntityType().getDisplayName().getLocaleValue();
            String message = ResManager.loadKDString(
                    "无\"%s\"的\"查询\"权限，请联系管理员。",
                    "TSIRM_COMMON_PERM_MSG_1",
                    "tsc-tsrsc-business");
            plugin.getView().showErrorNotification(String.format(message, name));
        } else {
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("tsrsc_offernotice");
            // The close callback carries the "newnotice" key back to the calling plugin, and the
            // appfile id travels as a custom parameter for the new bill to read.
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "newnotice"));
            formShowParameter.setCustomParam("appFileId", appFileId);
            plugin.getView().showForm(formShowParameter);
        }
    }

    @Override
    public ITSCBaseDomainService getMajorDomainService() {
        return IOfferNoticeDomainService.getInstance();
    }


    /**
     * Makes the given notices the only ones flagged latest on their appfiles: every other notice
     * on the same appfiles that still has islatest true is switched to false and saved. For
     * example, if appfile 5 has notice 10 flagged latest and this is called with new notice 11,
     * notice 10 is cleared. The given entities themselves are not changed here.
     */
    @Override
    public void updateIslatest(DynamicObject[] dataEntities) {
        Set<Long> appfileIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("appfile.id")).collect(Collectors.toSet());
        Set<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        QFilter isLatestFilter = new QFilter("islatest", "=", Boolean.TRUE);
        QFilter appfileFilter = new QFilter("appfile.id", "in", appfileIds);
        // Excluding the incoming ids keeps the notices being saved from clearing their own flag.
        QFilter idFilter = new QFilter("id", "not in", ids);
        //查询出以appfile为前提，其下islatest为true的offernotice
        DynamicObject[] offerNoticeDys = query("id,islatest", new QFilter[]{isLatestFilter, appfileFilter, idFilter});
        if (HRArrayUtils.isEmpty(offerNoticeDys)) {
            return;
        }
        //将其下islatest改为false
        Arrays.stream(offerNoticeDys).forEach(offerNoticeDy -> offerNoticeDy.set("islatest", Boolean.FALSE));
        save(offerNoticeDys);
    }


    /**
     * Voids every notice of the given appfiles whose billstatus is I, J, K, C or H by setting it
     * to L. All of them are stamped with one shared invalid date taken once, so the records in a
     * batch match. Notices in any other status are left alone.
     */
    @Override
    public void updateInvalid(DynamicObject[] dataEntities) {
        // dataEntities 为申请单（appfile），取其 id
        Set<Long> appfileIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        QFilter appfileFilter = new QFilter("appfile.id", "in", appfileIds);
        QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"I", "J", "K", "C", "H"});
        DynamicObject[] offerNoticeDys = query("id,islatest,billstatus,noticeinvaliddate", new QFilter[]{appfileFilter, billStatusFilter});
        if (HRArrayUtils.isEmpty(offerNoticeDys)) {
            return;
        }
        //将其下状态改为作废
        Date now = new Date();
        Arrays.stream(offerNoticeDys).forEach(offerNoticeDy -> {
            offerNoticeDy.set("billstatus", "L");
            offerNoticeDy.set("noticeinvaliddate", now);
            // The offer-letter link parameters are requested with the notice id and the void time;
            // the returned map is not used here.
            IOfferLetterApplicationService.getInstance().getOfferLetterLinkCustomParam(offerNoticeDy.getLong("id"), now);
        });
        save(offerNoticeDys);
    }

    /**
     * 通过appfile找到已发送的offernotice
     */
    @Override
    public DynamicObject queryRecentDy(long appFileId) {
        //状态为已发送
        QFilter statusFilter = new QFilter("billstatus", "=", "I");
        //appfile
        QFilter appfileFilter = new QFilter("appfile.id", "=", appFileId);
        // No sort order is given, so with several matching notices the one returned is whichever
        // the load yields first; null means none match.
        DynamicObject[] dys = loadDynamicObjectArray(new QFilter[]{appfileFilter, statusFilter});
        return HRArrayUtils.isEmpty(dys) ? null : dys[0];
    }

    /**
     * userId is parsed as an offer-notice id, so a non-numeric value throws NumberFormatException
     * instead of returning false. Blank input returns false.
     */
    @Override
    public boolean checkUserIdAndPhone(String userId, String phone) {

        if (HRStringUtils.isEmpty(userId) || HRStringUtils.isEmpty(phone)) {
            return false;
        }
        // A number without a dash gets "+86" rewritten as "+86-", so "+86123" becomes "+86-123"
        // before the exact comparison; any number already holding a dash is compared as given.
        if (!phone.contains("-")) {
            phone = phone.replace("+86", "+86-");
        }
        Long noticeId = Long.parseLong(userId.trim());
        return checkCandidateIdAndPhone(noticeId, phone);
    }

    /**
     * True only when the notice exists and its stored sendphone equals the normalized phone
     * exactly.
     */
    private boolean checkCandidateIdAndPhone(Long noticeId, String phone) {
        DynamicObject offerNotice = IOfferNoticeApplicationService.getInstance().loadOne("id, sendphone, sendemail", noticeId);
        if (Objects.nonNull(offerNotice)) {
            return offerNotice.getString("sendphone").equals(phone);
        }
        return false;
    }

    /**
     * Same contract as the phone check, but the email is compared exactly as given, with case
     * mattering, and with no normalization.
     */
    @Override
    public boolean checkUserIdAndEmail(String userId, String email) {
        if (HRStringUtils.isEmpty(userId) || HRStringUtils.isEmpty(email)) {
            return false;
        }
        Long noticeId = Long.parseLong(userId.trim());
        return checkCandidateAndEmail(noticeId, email);
    }

    /**
     * Opens the offer-reply form as a modal dialog, passing both ids as custom parameters.
     */
    @Override
    public void handleOpenAnswerNotice(AbstractFormPlugin plugin, long appfileId, long noticeId) {
        IFormView view = plugin.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("tsrsc_offerreply");
        showParameter.setCustomParam("appfileId", appfileId);
        showParameter.setCustomParam("noticeId", noticeId);
        view.showForm(showParameter);
    }

    /**
     * 发送offer
     *
     * @param newvariableIds   变量id集合
     * @param labelVariableMap 变量id取值映射map
     * @param dataEntity       offer通知单
     */
    @Override
    public void sendOffer(List<Long> newvariableIds, Map<String, String> labelVariableMap, DynamicObject dataEntity) {
        // The appfile is loaded before sending so the third-party fields are available for the ISC
        // step at the end.
        long id = dataEntity.getLong("id");
        long appfileId = dataEntity.getLong("appfile.id");
        //mokahr第三方集成数据
        DynamicObject appfileDy = IAppfileApplicationService.getInstance().query("id,thirdsys,thirddataid,applstatus", appfileId);
        Date invaliddate = dataEntity.getDate("invaliddate");
        // Without an invalid date on the notice, the system maximum date is used, so the offer
        // link parameters never lack an expiry.
        if (invaliddate == null) {
            invaliddate = HRDateTimeUtils.getSysMaxDate();
        }
        // 获取offer链接参数
        Map<String,String> receiverParam = IOfferLetterApplicationService.getInstance().getOfferLetterLinkCustomParam(id,invaliddate);
        // id - 变量值
        Map<Long, String> variableMap = IKeywordMappingService.getInstance().getKeyWordRepMapWithCustom(1090L, id, newvariableIds, receiverParam);
        // Variable values are re-keyed from Long ids to their string form, because the parsers and
        // amount formatting work on a String-keyed map.
        Map<String, Object> customParams = new HashMap<>(variableMap.size());
        for (Map.Entry<Long, String> variableMapEntry : variableMap.entrySet()) {
            String key = variableMapEntry.getKey().toString();
            String value = variableMapEntry.getValue();
            customParams.put(key, value);
        }
        // 替换国际化薪酬
        IOfferApplicationService.getInstance().formatAmountVariables(1090L, customParams);
        // These flags are set before the channel loop, but each row's builder may overwrite
        // URL_REPLACE_FLAG and replaceVar, so later rows see what earlier rows left behind.
        customParams.put("URL_REPLACE_FLAG", Boolean.TRUE);
        customParams.put("clearEmptyFields", "1");
        customParams.put("replaceVar", Boolean.TRUE);
        // 获取发送渠道
        final DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
        List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
        // One message per channel row; customParams is shared and mutated by each build, so row
        // order affects the theme, flags and cc list seen by later rows and by the ISC call.
        for (DynamicObject dy : entry) {
            String category = dy.getString("category");
            MessageContentDO messageContentDO = constructMessageContentDOFromViewNew(dy, category, labelVariableMap, customParams);
            // 消息投递数据添加
            messageContentDOList.add(messageContentDO);
        }
        // 发送消息
        CfgMessageService.sendMessage(messageContentDOList);

        // The ISC step runs after all messages have been handed to the message service and only
        // when the appfile record was found.
        if (!HRObjectUtils.isEmpty(appfileDy)) {
            invokeOfferSendIsc(appfileDy, customParams);
        }
    }

    /**
     * Reports acceptance to ISC when the notice's appfile is found; accepted is passed through
     * unchanged as the second flow parameter.
     */
    @Override
    public void offerAccept(DynamicObject dynamicObject, int accepted) {
        long appfileId = dynamicObject.getLong("appfile.id");
        DynamicObject appfileDy = IAppfileApplicationService.getInstance().query("id,thirdsys,thirddataid,applstatus", appfileId);
        if (!HRObjectUtils.isEmpty(appfileDy)) {
            invokeOfferAcceptIsc(appfileDy, accepted);
        }
    }

    /**
     * 发送Offer：调用 ISC 流程
     * 支持多租户流程号格式：{processnumber}_{processid}
     */
    private void invokeOfferSendIsc(DynamicObject appfileDy, Map<String, Object> customParams) {
        String thirddataid = appfileDy.getString("thirddataid");
        if (HRStringUtils.isEmpty(thirddataid) || "0".equals(thirddataid)) {
            return;
        }
        // The cc list is whatever setEmailInfo or the email builder stored during sendOffer; it is
        // absent when no email row had noticetype "1" with recipients, and then an empty array is
        // sent.
        List<String> emailCrList = (List<String>) customParams.get("emailCrList");
        if (CollectionUtils.isEmpty(emailCrList)) {
            emailCrList = new ArrayList<>();
        }

        DynamicObject partnerTenant = findPartnerTenantByThirddataid(thirddataid);
        if (partnerTenant != null) {
            String processIdSuffix = partnerTenant.getString("processid");
            if (HRStringUtils.isNotEmpty(processIdSuffix)) {
                // Here thirddataid is parsed from its string form, so a non-numeric value throws;
                // the fallback branch reads it as a long field instead.
                long applicationId = Long.parseLong(thirddataid);
                String processNumber = ProcessNumberEnum.TSRSC_MOKA_OFFER_SEND.getNumber() + "_" + processIdSuffix;
                List<Object> params = Arrays.asList(applicationId, emailCrList.toArray());
                LOG.info("sendOffer multi-tenant processNumber: {}, params: {}", processNumber, params);
                DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                        processNumber, params);
            }
        } else {
            String thirdsys = appfileDy.getString("thirdsys");
            if ("0".equals(thirdsys)) {
                long applicationId = appfileDy.getLong("thirddataid");
                if (applicationId != 0) {
                    List<Object> params = Arrays.asList(applicationId, emailCrList.toArray());
                    LOG.info("tsrsc_moka_offer_send_pre params：{}", params);
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                            "tsrsc_moka_offer_send_pre", params);
                }
            }
        }
    }

    /**
     * Offer 接受状态：调用 ISC 流程
     * 支持多租户流程号格式：{processnumber}_{processid}
     */
    private void invokeOfferAcceptIsc(DynamicObject appfileDy, int accepted) {
        String thirddataid = appfileDy.getString("thirddataid");
        if (HRStringUtils.isEmpty(thirddataid) || "0".equals(thirddataid)) {
            return;
        }
        long applicationId = appfileDy.getLong("thirddataid");
        // Reading the field as a long can still give 0 for a non-empty string, and that also skips
        // the flow.
        if (applicationId == 0) {
            return;
        }

        List<Object> params = Arrays.asList(applicationId, accepted);
        String processNumber = null;

        DynamicObject partnerTenant = findPartnerTenantByThirddataid(thirddataid);
        if (partnerTenant != null) {
            String processIdSuffix = partnerTenant.getString("processid");
            if (HRStringUtils.isNotEmpty(processIdSuffix)) {
                processNumber = ProcessNumberEnum.TSRSC_MOKA_OFFER_ACCEPTED.getNumber() + "_" + processIdSuffix;
                LOG.info("offerAccept multi-tenant processNumber: {}, params: {}", processNumber, params);
            }
        } else {
            String thirdsys = appfileDy.getString("thirdsys");
            if ("0".equals(thirdsys)) {
                processNumber = "tsrsc_moka_offer_accepted_pre";
                LOG.info("tsrsc_moka_offer_accepted_pre params：{}", params);
            }
        }
        // A null number means neither rule applied, so no flow starts and the context is never
        // swapped.
        if (processNumber == null) {
            return;
        }
        // 使用系统用户上下文执行，执行后恢复原上下文
        RequestContext originCtx = RequestContext.get();
        try {
            RequestContext newCtx = RequestContext.create(false);
            if (originCtx != null) {
                newCtx.setTenantId(originCtx.getTenantId());
                newCtx.setAccountId(originCtx.getAccountId());
            }
            newCtx.setUserId("1");
            RequestContext.set(newCtx);
            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                    processNumber, params);
        } finally {
            // Restoring in finally puts the caller's context back even if the ISC call throws; if
            // there was no original context, null is set back.
            RequestContext.set(originCtx);
        }
    }

    /**
     * 根据 thirddataid 查找合作租户数据
     */
    private DynamicObject findPartnerTenantByThirddataid(String thirddataid) {
        HRBaseServiceHelper dataSyncHelper = new HRBaseServiceHelper("tsrsc_datasync");
        DynamicObject dataSyncRecord = dataSyncHelper.queryOne("id,partnertenant",
                new QFilter[]{new QFilter("applicantionid", "=", thirddataid)});
        if (dataSyncRecord == null) {
            return null;
        }
        long partnerTenantId = dataSyncRecord.getLong("partnertenant.id");
        if (partnerTenantId == 0L) {
            return null;
        }
        HRBaseServiceHelper partnerTenantHelper = new HRBaseServiceHelper("tsrsc_partnertenant");
        return partnerTenantHelper.queryOne("id,processid,system",
                new QFilter[]{new QFilter("id", "=", partnerTenantId)});
    }

    /**
     * Builds one message for a channel row; category "email" selects the email branch and any
     * other value is treated as SMS. The email branch writes emailtheme, replaceVar as the string
     * "true", and possibly emailCrList into the shared customParams. Both branches set
     * URL_REPLACE_FLAG after parsing, so the flag affects later rows rather than this one.
     */
    private MessageContentDO constructMessageContentDOFromViewNew(DynamicObject dataEntity, String category, Map<String, String> labelVariableMap, Map<String, Object> customParams) {
        // SMS messages keep this empty theme, so their email title is blank.
        String theme = "";
        MessageContentDO messageContentDO = new MessageContentDO();
        CfgMessageService.setChannelNumber(dataEntity.getLong("channelid"),messageContentDO);
        String messageTemplate;
        if (category.equals("email")) {
            messageContentDO.setMessageChannel(MessageChannels.EMAIL);

            theme = CfgMsgParserBizHelper.parseEmailTheme(dataEntity.getString("emailtitle"),labelVariableMap,customParams);
            messageTemplate = dataEntity.getString("emailtempcontext_tag");
            // When customParams carries a ccFlag, the subject gets a localized "CC-" prefix.
            if (!HRObjectUtils.isEmpty(customParams.get("ccFlag"))) {
                theme = ResManager.loadKDString("抄送-",
                        "MsgTemplateIntegrateEdit_1",
                        "tsc-tsrbd-formplugin") + theme;
            }
            customParams.put("emailtheme", theme);
            customParams.put("replaceVar", "true");
            //转换 img 标签为base64
            messageTemplate = IOfferLetterApplicationService.getInstance().convertBase64Image(messageTemplate);
            // 使用邮件消息解析器解析消息内容
            messageContentDO.setMessageContent(createEmailMessageParser().parseMessage(messageTemplate, customParams, labelVariableMap));
            // The primary recipient comes from the "email" variable in customParams, not from the
            // row; the row's external recipients are added as duplicate receivers.
            messageContentDO.setReceiverEmail((String) customParams.get("email"));
            //外部邮箱
            List<String> emailrecipientList = getParamList(dataEntity,"emailrecentry","emailrecipient");
            messageContentDO.setDuplicateReceiverEmail(emailrecipientList);

            setEmailInfo(messageContentDO,dataEntity,customParams);
            //抄送
            String noticetype = dataEntity.getString("noticetype");
            // If setEmailInfo stored no cc list and this is a noticetype "1" row, the external
            // recipients are used as the cc list instead, so they reach the ISC send flow. A cc
            // list stored by an earlier row is kept.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(customParams) && kd.bos.orm.util.CollectionUtils.isEmpty((List<String>) customParams.get("emailCrList"))){
                if(noticetype.equals("1")){
                    customParams.put("emailCrList", emailrecipientList);
                }
            }
        } else {
            messageTemplate = dataEntity.getString("smstempcontext");
            messageContentDO.setMessageChannel(MessageChannels.SMS);
            messageContentDO.setMessageContent(createSmsMessageParser().parseMessage(messageTemplate, customParams, labelVariableMap));
            //外部手机号
            List<String> smsrecipientList = getParamList(dataEntity,"smsrecipiententry","smsrecipient");
            messageContentDO.setDuplicateReceiverPhone(smsrecipientList);
        }
        LOG.info("MsgTemp Constructing Email template is:{}", messageTemplate);
        LOG.info("MsgTemp Constructing VariablesMap:{}", labelVariableMap);

        // No ccFlag means URL replacement is turned on; with a ccFlag it is turned off.
        if (HRObjectUtils.isEmpty(customParams.get("ccFlag"))) {
            customParams.put("URL_REPLACE_FLAG", Boolean.TRUE);
        } else {
            customParams.put("URL_REPLACE_FLAG", Boolean.FALSE);
        }
        messageContentDO.setUserId(null);
        //附件功能
        messageContentDO.setMessageAttachment(getEmailMessageAttachment(dataEntity));
        messageContentDO.setEmailTitle(theme);
        //将boType 放入消息类
        if(null != customParams.get("boType")){
            String boType = customParams.get("boType").toString();
            messageContentDO.setBoType(boType);
        }
        return messageContentDO;
    }

    /**
     * 邮件相关的发送信息处理
     */
    private void setEmailInfo(MessageContentDO messageContentDO,DynamicObject dataEntity,Map<String, Object> customParams) {
        List<String> emailCrList = getParamList(dataEntity,"emailccpersonentry","emailccperson");
        messageContentDO.setEmailCrList( !emailCrList.isEmpty() ? emailCrList : null);
        String noticetype = dataEntity.getString("noticetype");

        if (!emailCrList.isEmpty() ){
            if(noticetype.equals("1")){
                customParams.put("emailCrList", emailCrList);
            }
        }
        messageContentDO.setEmailSrList(null);
    }
    /**
     * Collects one field from every row of a sub-entry, skipping null or empty values; the return
     * in the lambda only skips that row.
     */
    private List<String > getParamList(DynamicObject dataEntity,String entry,String entryField){
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(entry);
        List<String> values = new ArrayList<>();
        entryRows.forEach(row -> {
            String value = row.getString(entryField);
            if (HRStringUtils.isEmpty(value)) {
                return;
            }
            values.add(value);
        });
        return values;
    }

    /**
     * 获取消息附件
     */
    public MessageAttachment getEmailMessageAttachment(DynamicObject data) {
        List<byte[]> files = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        MessageAttachment attachment = new MessageAttachment(files, fileNames);
        DynamicObjectCollection attachmentCollection = data.getDynamicObjectCollection("attachmentfield");
        for (DynamicObject dynamicObject : attachmentCollection) {
            DynamicObject attachmentBaseData = dynamicObject.getDynamicObject("fbasedataid");
            String url = attachmentBaseData.getString("url");
            String name = attachmentBaseData.getString("name");
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                byte[] bytes = IOUtils.toByteArray(in);
                files.add(bytes);
                fileNames.add(name);
            } catch (IOException e) {
                LOG.error("getEmailMessageAttachment error", e);
            }
        }
        return attachment;
    }

    /**
     * True only when the notice exists and its sendemail equals the given email exactly.
     */
    private boolean checkCandidateAndEmail(Long noticeId, String email) {
        DynamicObject offerNotice = IOfferNoticeApplicationService.getInstance().loadOne("id, sendphone, sendemail", noticeId);
        if (Objects.nonNull(offerNotice)) {
            return offerNotice.getString("sendemail").equals(email);
        }
        return false;
    }

    /**
     * Each call returns a new parser, so no parser state is shared between messages;
     * package-private so tests in the same package can override it.
     */
    EmailMessageParser createEmailMessageParser() {
        return new EmailMessageParser();
    }

    SmsMessageParser createSmsMessageParser() {
        return new SmsMessageParser();
    }

}
