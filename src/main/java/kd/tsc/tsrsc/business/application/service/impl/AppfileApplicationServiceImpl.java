/*
 * Turns external candidate submissions and AI resume-analysis output into recruiting records: an
 * application file, its candidate, and candidate sub-tables such as contact info, intention,
 * education and work history, plus attachments downloaded from URLs. processAppfile sends each
 * input list, by entity key, through processListOrSingleItem and copyValidMapProperties into a
 * shared map of unsaved rows. The candidate is saved at once in its own transaction, and
 * everything else is saved together at the end by validateAndSaveData. saveResumeAndAtt parses an
 * AI JSON payload, writes base fields through saveResume, then clears and rebuilds the sub-tables
 * through saveAtt. The batch entry points create one application file per uploaded resume.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.base.AbstractTSCBaseApplicationService;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;
import kd.tsc.tsrbd.common.util.TSCRequestContext;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.business.domain.appfile.service.IAppfileDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.IExamDomainService;
import kd.tsc.tsrsc.common.util.AiAnalysisResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;

/**
 * Application service for the application-file entity. It also holds a candidate application
 * service and a map of domain services, which it uses to build, delete and save the candidate's
 * sub-tables.
 */
public class AppfileApplicationServiceImpl extends AbstractTSCBaseApplicationService implements IAppfileApplicationService {
    private static final Log LOG = LogFactory.getLog(AppfileApplicationServiceImpl.class);

    /**
     * Returns the application-file domain service. processAppfile uses it for lookups,
     * initializeServiceMap registers it under "tsrsc_appfile", and the batch creators use it to
     * generate new file rows.
     */
    @Override
    public ITSCBaseDomainService getMajorDomainService() {
        return IAppfileDomainService.getInstance();
    }

    /**
     * Assigned at construction and used both directly (load and the domain-service getters) and by
     * initializeServiceMap. It must stay declared before serviceMap, because Java runs field
     * initializers in source order and initializeServiceMap dereferences it.
     */
    private final ICandidateApplicationService  candidateApplicationService = ICandidateApplicationService.getInstance();
    /**
     * Maps lowercase entity keys to the domain service that generates, deletes and saves rows of
     * that entity. Keys missing here fall back to a plain HRBaseServiceHelper in
     * processListOrSingleItem and deleteRelatedDataByCandidateId.
     */
    private final Map<String,ITSCBaseDomainService>  serviceMap = initializeServiceMap();

    /**
     * Sent as the User-Agent header on every download in upLoadFile and uploadImage.
     */
    private static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)";

    private static final String PATH_SEPARATOR = "/";

    /**
     * Fixed middle segment of the candidate image paths built by generateImageRelativePath.
     */
    private static final String MODULE_PATH = "tsrsc/tsrsc_candidate/images";

    /** 缓存年月格式化器，避免重复创建 */
    private static final DateTimeFormatter YEAR_MONTH_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");
    /**
     * 处理应用文件数据事务
     *
     * @param data  应用文件数据，支持嵌套结构
     * @param ecoapplId 生态系统应用ID
     * @param update 是否更新标志位
     * @return 返回处理后的应用文件对象ID
     * @throws KDBizException 当尝试新增已存在的应用文件时抛出业务异常
     */
    @Override
    public Long processAppfile(Map<String, List<Map<String, Object>>> data, String ecoapplId, String update) {
        // Finds existing application files whose thirddataid equals ecoapplId; only the first
        // match is used for an update.
        QFilter qFilter = createQFilter("thirddataid", "=", ecoapplId);
        DynamicObject[] appfiles = getMajorDomainService().loadDynamicObjectArray(new QFilter[]{qFilter});
        // Only the string "1", compared case-insensitively, means upsert: an existing file is
        // updated and a missing one is created. Any other value means create-only, which fails
        // when a match already exists.
        if (HRStringUtils.equalsIgnoreCase("1", update)) {
            // 执行更新操作
            if (appfiles.length == 0) {
                // Nothing exists to update yet, so the call falls back to creating a file with
                // freshly generated ids.
                return performCreate(data,  null,ecoapplId);
            } else {
                return performUpdate(data,  appfiles[0],ecoapplId);
            }
        } else if (appfiles.length > 0) {
            // 已存在时抛出异常
            throw new KDBizException(new ErrorCode("AppfileService.error", ResManager.loadKDString("已存在候选人，新增失败。", "Exist_appfiles", "tsc-tsrsc-business")));
        } else {
            // 执行新增操作
            return performCreate(data,  null,ecoapplId);
        }
    }


    /**
     * 解析AI解析结果，保存基础信息和附表
     * 此方法接收一条解析数据作为输入，解析其中的AI解析结果，并将解析后的基础信息和附表数据保存到数据库
     *
     * @param dynamicObject AI解析数据
     * @param rsmId 标准简历ID，为0时新建
     * @return 操作结果，包含成功与否、错误信息等
     * @throws JsonProcessingException 如果解析JSON数据时发生错误
     */
    @Override
    public OperationResult saveResumeAndAtt(DynamicObject dynamicObject, long rsmId) throws JsonProcessingException {
        OperationResult result = new OperationResult();
        if (dynamicObject == null) {
            result.setSuccess(false);
            result.setMessage("analysis is null");
            return result;
        }
        // 解析失败
        if (!dynamicObject.getBoolean("status")) {
            //ai解析失败时创建只有名称的数据
            return saveResumeByAnalysisFailed(dynamicObject, rsmId);
        }
        // 解析AI解析结果
        String analysisResultJsonStr = dynamicObject.getString("result_tag");
        // An empty result_tag after a successful status is treated as a failure with a fixed
        // English message, and nothing is written.
        if (HRStringUtils.isEmpty(analysisResultJsonStr)) {
            result.setSuccess(false);
            result.setMessage("analysis result is null");
            return result;
        }
        LOG.info("AppfileApplicationServiceImpl-> saveResumeAndAtt,rsmId:{}", rsmId);
        // 基础信息和附表行
        ObjectMapper mapper = new ObjectMapper();
        // Jackson maps the payload into AiAnalysisResponse. Malformed JSON throws
        // JsonProcessingException out of this method, unlike the ParseException, which is caught
        // below.
        AiAnalysisResponse aiAnalysisResponse = mapper.readValue(analysisResultJsonStr, AiAnalysisResponse.class);
        LOG.info("AppfileApplicationServiceImpl-> analysis result,r:{}", analysisResultJsonStr);
        // llmInfo holds single-value fields keyed by the cf codes from getFieldMap. A missing
        // data, extractData or llmInfo level yields an empty map, so saveResume still runs with
        // blank values.
        Map<String, List<AiAnalysisResponse.LlmItem>> llmInfo = aiAnalysisResponse.data != null
                && aiAnalysisResponse.data.extractData != null
                && aiAnalysisResponse.data.extractData.llmInfo != null ?
                aiAnalysisResponse.data.extractData.llmInfo : Collections.emptyMap();

        // Sub-table rows keyed by the t codes from getAttMap. The map stays empty when absent;
        // saveAtt then still clears the old rows and reports an empty-table failure.
        Map<String, List<AiAnalysisResponse.TableRow>> tables = new HashMap<>();
        if (aiAnalysisResponse.data != null && aiAnalysisResponse.data.extractData != null &&
                aiAnalysisResponse.data.extractData.llmTableInfo != null) {
            tables = aiAnalysisResponse.data.extractData.llmTableInfo;
        }
        //保存标准简历表基础信息
        result.setSuccess(true);

        try {
            String attachmentName = dynamicObject.getString("attachmentname");
            // saveResume replaces the whole result object, so the success flag set just above only
            // matters if saveResume succeeds.
            result = saveResume(llmInfo, rsmId, attachmentName);
            if (result.isSuccess()) {
                //保存附表
                LOG.info("AppFileAnalysisEditPulgin-> save resume success.id:{}", result.getSuccessPkIds().get(0));
                // The first success key is the candidate id, whether it was newly created or is
                // the rsmId passed in; every sub-table row is attached to it.
                long resumeId = (long) result.getSuccessPkIds().get(0);
                OperationResult attResult = saveAtt(resumeId, tables);
                // A sub-table failure only replaces the message. The result stays successful
                // because the candidate itself was saved.
                if (!attResult.isSuccess()) {
                    //保存失败时记录附表的错误信息
                    result.setMessage(attResult.getMessage());
                }
            } else {
                LOG.error("AppFileAnalysisEditPulgin->save resume failed " + result.getMessage());
            }
        } catch (ParseException e) {
            LOG.error(e);
            // A date parse failure while building the candidate turns the whole result into a
            // failure that carries the parser's message.
            result.setMessage(e.getMessage());
            result.setSuccess(false);
        }

        return result;
    }


    /**
     * Fallback for a failed analysis. It writes a candidate named after the attachment file plus
     * an empty contact row, and reports the candidate id as the single success key. With rsmId 0
     * the id is generated here so the contact row and the result can refer to it.
     */
    private OperationResult saveResumeByAnalysisFailed(DynamicObject dynamicObject, long rsmId) {
        OperationServiceImpl operationService = createOperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Every save in this class passes ishasright=true in its operate options.
        operateOption.setVariableValue("ishasright", "true");
        HRBaseServiceHelper hrBaseServiceHelper = createHRBaseServiceHelper("tsrsc_candidate");
        DynamicObject resume;
        if (rsmId == 0) {
            resume = hrBaseServiceHelper.generateEmptyDynamicObject();
            // The id is assigned up front so that the contact row and the returned result point to
            // the same candidate.
            rsmId = ID.genLongId();
            resume.set("id", rsmId);
        } else {
            resume = hrBaseServiceHelper.loadOne(rsmId);
        }
        String name = "";
        String attachmentName = dynamicObject.getString("attachmentname");
        if (HRStringUtils.isEmpty(attachmentName)) {
            LOG.error("AppFileAnalysisEditPulgin-> attachmentName is empty");
        } else {
            int dotIndex = attachmentName.indexOf(".");
            // The name is the text before the first dot: "resume.v2.pdf" gives "resume". A name
            // starting with a dot, such as ".pdf", has dotIndex 0 and is kept whole. An empty
            // attachment name leaves the candidate name empty.
            name=dotIndex>0?attachmentName.substring(0,dotIndex):attachmentName;
        }
        resume.set("name", name);
        LOG.info("AppFileAnalysisEditPulgin-> resume:{}", resume);
        // The candidate is saved on its own first; the contact row is only attempted when this
        // save succeeds.
        OperationResult operationResult = operationService.localInvokeOperation("save", new DynamicObject[]{resume}, operateOption);
        if (operationResult.isSuccess()) {
            //保存联系方式
            DynamicObject contactInfo = initDy(rsmId,"tsrsc_cancontactinfo");
            contactInfo.set("phone", null);
            contactInfo.set("peremail", null);
            OperationResult operationContactResult = operationSave(contactInfo);
            if (operationContactResult.isSuccess()) {
                OperationResult result = new OperationResult();
                result.setSuccess(true);
                // The result is rebuilt by hand so that callers read the candidate id from success
                // key index 0, as they do after saveResume.
                result.setSuccessPkIds(Collections.singletonList(rsmId));
                return result;
            } else {
                return operationContactResult;
            }
        } else {
            LOG.error("AppFileAnalysisEditPulgin->save resume failed {}", operationResult.getMessage());
            return operationResult;
        }
    }


    /**
     * Rebuilds all nine candidate sub-tables from AI table output in two passes. First, every
     * table listed in getAttMap is cleared for the candidate; then each non-empty incoming table
     * is sent to its saver. The clearing pass runs even when tables is null or empty, so old
     * sub-table data is gone before the empty check fails the result.
     */
    public OperationResult saveAtt(long resumeId, Map<String, List<AiAnalysisResponse.TableRow>> tables) {
        LOG.info("AppFileAnalysisEditPulgin->saveAtt-resumeId:{},tables：{}", resumeId, tables);

        //1.附件表的数据都先删除  2.根据附件表数据保存数据
        Map<String, String> attMap = getAttMap();
        attMap.forEach((number, attTableName) -> {
            //删除，数据不存在非必填时，会删除原数据
            if ("tsrsc_cancontactinfo".equals(attTableName)) {
                HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper(attTableName);
                QFilter qFilter = createQFilter("candidate", "=", resumeId);
                DynamicObject dynamicObject = serviceHelper.queryOne("id,phone,peremail", new QFilter[]{qFilter});
                // Without a contact row there is nothing to blank; return ends only this lambda
                // iteration, and the other tables are still cleared.
                if (dynamicObject == null) {
                    return;
                }
                dynamicObject.set("phone", null);
                dynamicObject.set("peremail", null);
                serviceHelper.updateOne(dynamicObject);
            } else {
                HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper(attTableName);
                QFilter qFilter = createQFilter("candidate", "=", resumeId);
                serviceHelper.deleteByFilter(new QFilter[]{qFilter});
            }
        });

        OperationResult opResult = new OperationResult();
        opResult.setSuccess(true);
        // The failure carries a localized message; the tables cleared above stay cleared.
        if (tables == null || tables.isEmpty()) {
            LOG.info("AppFileAnalysisEditPulgin->attach tabel analysis is null");
            opResult.setSuccess(false);
            String errorInfo = ResManager.loadKDString("附表解析内容为空。", "AppFileAnalysisEditPulgin_10", "tsc-tsrsc-formplugin");
            opResult.setMessage(errorInfo);
            return opResult;
        }
        //保存各附表数据
        AtomicBoolean isAllSuccess = new AtomicBoolean(true);
        List<String> attTableErrorMsgList = new ArrayList<>(16);
        tables.forEach((tableName, tableRows) -> {
            if (tableRows == null || tableRows.isEmpty()) {
                LOG.info("AppFileAnalysisEditPulgin->attach tabel analysis is null");
                return;
            }
            // The incoming table code, for example "t3", is translated to its entity name,
            // "tsrsc_caneduexp", which the switch below dispatches on.
            String attTableName = getAttMap().get(tableName);
            LOG.info("AppFileAnalysisEditPulgin->attach tabel analysis tableName:{},attTableName:{}", tableName, attTableName);
            // Logs only the row count of the table.
            printDataTable(tableRows);

            // Only the first row's cells are checked. A table whose first row has no cells is
            // skipped entirely, even if later rows hold data.
            Map<String, AiAnalysisResponse.TableCell> cells = tableRows.get(0).cells;
            if (cells == null || cells.isEmpty()) {
                LOG.info("AppFileAnalysisEditPulgin->attach tabel analysis cells is null");
                return;
            }
             // 处理不同的附表类型，对数据库中的数据进行创建或更新
            switch (attTableName) {
                // Each case calls the matching saver and records its message when it fails; the
                // remaining tables are still processed.
                case "tsrsc_cancontactinfo":
                    // 处理联系人信息
                    OperationResult resultContact = saveAttContactInfo(resumeId, attTableName, tableRows);
                    if (!resultContact.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultContact.getMessage());
                    }
                    break;
                case "tsrsc_intention":
                    // 处理意向信息
                    OperationResult resultIntention = saveAttIntention(resumeId, attTableName, tableRows);
                    if (!resultIntention.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultIntention.getMessage());
                    }
                    break;
                case "tsrsc_caneduexp":
                    // 处理教育经历
                    OperationResult resultExp = saveAttEdu(resumeId, attTableName, tableRows);
                    if (!resultExp.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultExp.getMessage());
                    }
                    break;
                case "tsrsc_canprework":
                    // 处理前工作信息
                    OperationResult resultPreWork = saveAttPreWork(resumeId, attTableName, tableRows);
                    if (!resultPreWork.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultPreWork.getMessage());
                    }
                    break;
                case "tsrsc_canprojectexp":
                    // 处理项目经历
                    OperationResult resultProExp = saveAttProExp(resumeId, attTableName, tableRows);
                    if (!resultProExp.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultProExp.getMessage());
                    }
                    break;
                case "tsrsc_canlgability":
                    // 处理语言能力
                    OperationResult resultLang = saveAttLang(resumeId, attTableName, tableRows);
                    if (!resultLang.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultLang.getMessage());
                    }
                    break;
                case "tsrsc_rsmprosk":
                    // 处理专业技能
                    OperationResult resultSkill = saveAttSkill(resumeId, attTableName, tableRows);
                    if (!resultSkill.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultSkill.getMessage());
                    }
                    break;
                case "tsrsc_canocpqual":
                    // 处理职业资格
                    OperationResult resultQual = saveAttQual(resumeId, attTableName, tableRows);
                    if (!resultQual.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultQual.getMessage());
                    }
                    break;
                case "tsrsc_cancre":
                    // 处理证书资质
                    OperationResult resultCre = saveAttCre(resumeId, attTableName, tableRows);
                    if (!resultCre.isSuccess()) {
                        isAllSuccess.set(false);
                        attTableErrorMsgList.add(resultCre.getMessage());
                    }
                    break;

                // Every entity name in getAttMap has its own case above, so this branch only sees
                // names that are not mapped.
                default:
            }
        });
        // One failing table marks the whole result failed; for example, messages "A" and "B"
        // become "A;B".
        if (!isAllSuccess.get()) {
            opResult.setSuccess(false);
            opResult.setMessage(String.join(";", attTableErrorMsgList));
        }
        return opResult;
    }

    /**
     * Builds credential rows from cells tf1 to tf5. tf1 is resolved by name in the credential-type
     * base data, tf3 and tf4 are parsed as dates, and the rest is truncated text. A row is kept
     * when at least one field has a value, and the collection is saved in a single operation.
     */
    private OperationResult saveAttCre(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            // initDy deletes this candidate's existing rows on every pass. The save only runs
            // after the loop, so it writes every row built here, and the table ends up holding
            // only this batch.
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            dynamicObject.set("credentialstype", getBaseDataIdByName("hbss_credentialstype", cells.get("tf1").text));
            dynamicObject.set("number", getString(cells.get("tf2").text, "number", dynamicObject));
            // A missing tf3 or tf4 cell leaves the date unset instead of failing the row.
            if (cells.get("tf3") != null) {
                // 设置发证日期
                dynamicObject.set("issuedate", getDateByString(cells.get("tf3").text));
            }
            if (cells.get("tf4") != null) {
                // 设置失效日期
                dynamicObject.set("expirationdate", getDateByString(cells.get("tf4").text));
            }
            dynamicObject.set("issuingauthor", getString(cells.get("tf5").text, "issuingauthor", dynamicObject));
            if (dynamicObject.get("credentialstype") == null && dynamicObject.get("number") == null && dynamicObject.get("issuedate") == null && dynamicObject.get("expirationdate") == null && dynamicObject.get("issuingauthor") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }
        // The collection is saved even when it is empty; saveAttEdu skips the call in that case.
        return operationSaveDyc(dynamicObjectCollection);
    }

    /**
     * Builds qualification rows from tf1 to tf3 as truncated text into name, certiicateid and
     * grantunit. Rows where all three are null are skipped, and the rest are saved together.
     */
    private OperationResult saveAttQual(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            dynamicObject.set("name", getString(cells.get("tf1").text, "name", dynamicObject));
            dynamicObject.set("certiicateid", getString(cells.get("tf2").text, "certiicateid", dynamicObject));
            dynamicObject.set("grantunit", getString(cells.get("tf3").text, "grantunit", dynamicObject));
            if (dynamicObject.get("name") == null && dynamicObject.get("certiicateid") == null && dynamicObject.get("grantunit") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }
        return operationSaveDyc(dynamicObjectCollection);
    }

    /**
     * Builds skill rows: tf1 is the truncated name, and tf2 is resolved by name in the familiarity
     * base data. Rows with neither value are skipped.
     */
    private OperationResult saveAttSkill(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            dynamicObject.set("name", getString(cells.get("tf1").text, "name", dynamicObject));
            dynamicObject.set("familiarityid", getBaseDataIdByName("hbss_familiarity", cells.get("tf2").text));
            if (dynamicObject.get("name") == null && dynamicObject.get("familiarityid") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }
        return operationSaveDyc(dynamicObjectCollection);
    }

    /**
     * Builds language rows: tf1 resolves the language type, and tf2 to tf5 each resolve a
     * familiarity level by name for listen, speak, read and write. A row is dropped only when all
     * five are null.
     */
    private OperationResult saveAttLang(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            dynamicObject.set("language", getBaseDataIdByName("hbss_languagetype", cells.get("tf1").text));
            dynamicObject.set("listen", getBaseDataIdByName("hbss_familiarity", cells.get("tf2").text));
            dynamicObject.set("speak", getBaseDataIdByName("hbss_familiarity", cells.get("tf3").text));
            dynamicObject.set("read", getBaseDataIdByName("hbss_familiarity", cells.get("tf4").text));
            dynamicObject.set("write", getBaseDataIdByName("hbss_familiarity", cells.get("tf5").text));
            if (dynamicObject.get("language") == null && dynamicObject.get("listen") == null && dynamicObject.get("speak") == null && dynamicObject.get("read") == null && dynamicObject.get("write") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }
        return operationSaveDyc(dynamicObjectCollection);
    }

    /**
     * Builds project rows: tf1 and tf2 are the start and end dates, and tf3 to tf5 fill name, role
     * and description as truncated text.
     */
    private OperationResult saveAttProExp(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            // 设置开始日期
            if (cells.get("tf1") != null) {
                dynamicObject.set("startdate", getDateByString(cells.get("tf1").text));
            }
            // 设置结束日期
            if (cells.get("tf2") != null) {
                dynamicObject.set("enddate", getDateByString(cells.get("tf2").text));
            }
            // Order is only checked when both dates parsed. An end date before the start date
            // clears both, so an inverted pair is stored as no dates at all rather than as a half
            // range.
            if (dynamicObject.getDate("startdate") != null && dynamicObject.getDate("enddate") != null) {
                // 检查结束日期是否早于开始日期
                boolean endBeforeStart = HRDateTimeUtils.dayBefore(dynamicObject.getDate("enddate"), dynamicObject.getDate("startdate"));
                if(endBeforeStart){
                    dynamicObject.set("enddate",null);
                    dynamicObject.set("startdate",null);
                }
            }
            dynamicObject.set("name", getString(cells.get("tf3").text, "name", dynamicObject));
            dynamicObject.set("role", getString(cells.get("tf4").text, "role", dynamicObject));
            dynamicObject.set("description", getString(cells.get("tf5").text, "description", dynamicObject));
            if (dynamicObject.get("startdate") == null && dynamicObject.get("enddate") == null && dynamicObject.get("name") == null && dynamicObject.get("role") == null && dynamicObject.get("description") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }
        return operationSaveDyc(dynamicObjectCollection);
    }


    /**
     * Writes a single intention row from the first table row; any further rows are ignored. tf1
     * resolves an industry type and tf2 an administrative division, and tf3 to tf5 fill desalary,
     * cursalary and persum as truncated text. When every field is null, nothing is saved and a
     * success result is returned.
     */
    private OperationResult saveAttIntention(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        Map<String, AiAnalysisResponse.TableCell> cells = tableRows.get(0).cells;
        if (cells == null) {
            LOG.info("cells is null");
            return result;
        }
        // initDy removes the candidate's existing intention rows even when the all-null check
        // below then skips the save.
        DynamicObject dynamicObject = initDy(resumeId, attTableName);
        dynamicObject.set("desind", getBaseDataIdByName("hbss_industrytype", cells.get("tf1").text));
        dynamicObject.set("descity", getBaseDataIdByName("bd_admindivision", cells.get("tf2").text));
        dynamicObject.set("desalary", getString(cells.get("tf3").text, "desalary", dynamicObject));
        dynamicObject.set("cursalary", getString(tableRows.get(0).cells.get("tf4").text, "cursalary", dynamicObject));
        dynamicObject.set("persum", getString(tableRows.get(0).cells.get("tf5").text, "persum", dynamicObject));
        if (dynamicObject.get("desind") == null && dynamicObject.get("descity") == null && dynamicObject.get("desalary") == null && dynamicObject.get("cursalary") == null && dynamicObject.get("persum") == null) {
            return result;
        }
        return operationSave(dynamicObject);
    }

    /**
     * Writes one contact row from the first table row: tf1 goes to phone and tf2 to peremail, each
     * truncated, and an absent cell stores null. Unlike the other savers there is no all-null
     * skip, so a row is saved whenever the dispatch reaches this method.
     */
    private OperationResult saveAttContactInfo(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        Map<String, AiAnalysisResponse.TableCell> cells = tableRows.get(0).cells;
        DynamicObject dynamicObject = initDy(resumeId, attTableName);
        if (tableRows.get(0).cells.get("tf1") != null) {
            dynamicObject.set("phone", getString(tableRows.get(0).cells.get("tf1").text,"phone",dynamicObject));
        } else {
            dynamicObject.set("phone", null);
        }
        if (tableRows.get(0).cells.get("tf2") != null) {
            dynamicObject.set("peremail", getString(tableRows.get(0).cells.get("tf2").text,"peremail",dynamicObject));
        } else {
            dynamicObject.set("peremail", null);
        }
        return operationSave(dynamicObject);
    }

    /**
     * Logs the row count only, not the row contents; a null list logs 0.
     */
    private void printDataTable(List<AiAnalysisResponse.TableRow> tableRows) {
        LOG.info("AppFileAnalysisEditPulgin->printDateTabel size:{}", tableRows == null ? 0 : tableRows.size());
    }

    /**
     * Deletes every existing row of the given sub-table for the candidate, then returns a new
     * unsaved row that already points at the candidate. Because of the delete, it must be called
     * before the rows to keep are built, and each call repeats the delete.
     */
    private DynamicObject initDy(long resumeId, String attTableName) {
        // 删除旧的附表数据
        HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper(attTableName);
        QFilter qFilter = createQFilter("candidate", "=", resumeId);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
        // 生成新的附表数据
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("candidate", resumeId);
        return dynamicObject;
    }

    /**
     * 保存工作经历附表
     *
     * @param resumeId  简历id
     * @param attTableName  附表名
     * @param tableRows  附表行
     */
    private OperationResult saveAttPreWork(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            // As in the other savers, each initDy call repeats the delete of this candidate's work
            // rows; the save after the loop writes every row built here.
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            // 设置开始日期
            if (cells.get("tf1") != null) {
                dynamicObject.set("startdate", getDateByString(cells.get("tf1").text));
            }
            // 设置结束日期
            if (cells.get("tf2") != null) {
                dynamicObject.set("enddate", getDateByString(cells.get("tf2").text));
            }
            // Same inversion rule as for project rows: an end date before the start date clears
            // both dates.
            if (dynamicObject.getDate("startdate") != null && dynamicObject.getDate("enddate") != null) {
                // 检查结束日期是否早于开始日期
                boolean endBeforeStart = HRDateTimeUtils.dayBefore(dynamicObject.getDate("enddate"), dynamicObject.getDate("startdate"));
                if(endBeforeStart){
                    dynamicObject.set("enddate",null);
                    dynamicObject.set("startdate",null);
                }
            }
            // isuntilnow is only ever set to true here. An earlier end date, or no end date,
            // leaves the field at its default.
            Date endDate = dynamicObject.getDate("enddate");
            if (endDate != null) {
                // 将 Date 转换为 LocalDate
                LocalDate localDate = endDate.toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();
                // 日期不早于 2099-12-31 时视为至今
                if (!localDate.isBefore(LocalDate.of(2099, 12, 31))) {
                    dynamicObject.set("isuntilnow",true);
                }
            }
            // 设置工作城市
            dynamicObject.set("jobcityid", getBaseDataIdByName("bd_admindivision", cells.get("tf3").text));
            // 设置所属行业
            dynamicObject.set("trade", getBaseDataIdByName("hbss_industrytype", cells.get("tf4").text));
            // 设置所在部门
            dynamicObject.set("department", getString(cells.get("tf5").text, "department", dynamicObject));
            // 设置职务
            dynamicObject.set("position", getString(cells.get("tf6").text, "position", dynamicObject));
            // 设置下属人数
            dynamicObject.set("subordinates", getIntInDataScope("subordinates",cells.get("tf7").text, dynamicObject));
            //汇报对象
            dynamicObject.set("reportposition", getString(cells.get("tf8").text, "reportposition", dynamicObject));
            // 设置离职原因
            dynamicObject.set("quitreason", getString(cells.get("tf9").text, "quitreason", dynamicObject));
            // 设置工作描述
            dynamicObject.set("description", getString(cells.get("tf10").text, "description", dynamicObject));
            //单位名称
            dynamicObject.set("unitname", getString(cells.get("tf11") == null ? "" : cells.get("tf11").text, "unitname", dynamicObject));
            // A row is dropped only when all eleven listed fields are null; isuntilnow is not part
            // of the test. subordinates is null when tf7 is outside the property's range, and 0
            // when tf7 is not a number but 0 lies within the range.
            if (dynamicObject.get("startdate") == null && dynamicObject.get("enddate") == null && dynamicObject.get("jobcityid") == null
                    && dynamicObject.get("trade") == null && dynamicObject.get("department") == null && dynamicObject.get("position") == null
                    && dynamicObject.get("subordinates") == null && dynamicObject.get("reportposition") == null && dynamicObject.get("quitreason") == null
                    && dynamicObject.get("unitname") == null && dynamicObject.get("description") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }

        return operationSaveDyc(dynamicObjectCollection);
    }

    /**
     * 保存教育经历附表
     *
     * @param resumeId  简历id
     * @param attTableName  附表名
     * @param tableRows  附表行
     */
    private OperationResult saveAttEdu(long resumeId, String attTableName, List<AiAnalysisResponse.TableRow> tableRows) {
        // 保存教育经历
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        DynamicObjectCollection dynamicObjectCollection = createDynamicObjectCollection();
        for (AiAnalysisResponse.TableRow tableRow : tableRows) {
            Map<String, AiAnalysisResponse.TableCell> cells = tableRow.cells;
            if (cells == null) {
                LOG.info("cells is null");
                continue;
            }
            DynamicObject dynamicObject = initDy(resumeId, attTableName);
            // 设置入学日期
            if (cells.get("tf1") != null) {
                dynamicObject.set("admissiondate", getDateByString(cells.get("tf1").text));
            }
            // 设置毕业日期
            if (cells.get("tf2") != null) {
                dynamicObject.set("gradutiondate", getDateByString(cells.get("tf2").text));
            }
            // An inverted pair, with the graduation date before the admission date, clears both
            // dates.
            if (dynamicObject.getDate("gradutiondate") != null && dynamicObject.getDate("admissiondate") != null) {
                // 检查毕业日期是否早于入学日期
                boolean graduationBeforeAdmission = HRDateTimeUtils.dayBefore(dynamicObject.getDate("gradutiondate"), dynamicObject.getDate("admissiondate"));
                if(graduationBeforeAdmission){
                    dynamicObject.set("gradutiondate",null);
                    dynamicObject.set("admissiondate",null);
                }
            }
            // 设置毕业院校
            long schoolId = getBaseDataIdByName("hbss_college", cells.get("tf3").text);
            // The school is looked up by exact name in hbss_college; 0 means no row passed the
            // name, enable and status filters.
            dynamicObject.set("graduateschool", schoolId);
            // For an unknown but non-empty school name, the raw text is kept, truncated, in
            // schoolrecord, and graduateschool points to the fallback college from
            // getOtherCollegeId, or to 0 when that record is absent.
            if (schoolId == 0 && HRStringUtils.isNotEmpty(cells.get("tf3").text)) {
                dynamicObject.set("schoolrecord", getString(cells.get("tf3").text, "schoolrecord", dynamicObject));
                dynamicObject.set("graduateschool", getOtherCollegeId());
            }
            // 设置专业
            dynamicObject.set("major", getString(cells.get("tf4").text, "major", dynamicObject));
            // 设置学历
            dynamicObject.set("education", getBaseDataIdByName("hbss_diploma", cells.get("tf5").text));
            if (dynamicObject.get("admissiondate") == null && dynamicObject.get("gradutiondate") == null && dynamicObject.get("graduateschool") == null
                    && dynamicObject.get("major") == null && dynamicObject.get("schoolrecord") == null && dynamicObject.get("education") == null) {
                continue;
            }
            dynamicObjectCollection.add(dynamicObject);
        }
        // Unlike the other savers, nothing is saved when no row survived, so the result stays the
        // success created above.
        if (!dynamicObjectCollection.isEmpty()) {
            OperationServiceImpl operationService = createOperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            // autoSetHighestDegree is also passed when education rows are saved through
            // saveAllData; both places set it only for education saves.
            operateOption.setVariableValue("autoSetHighestDegree", Boolean.TRUE.toString());
            result = operationService.localInvokeOperation("save", dynamicObjectCollection.toArray(new DynamicObject[0]), operateOption);


        }
        return result;
    }

    /**
     * Returns the graduateschool id of the row with the latest gradutiondate. Rows without a
     * school are ignored, rows without a graduation date sort last, and an empty input gives 0.
     * Example: school A graduated later than school B, so A is returned.
     */
    private long getLastestEduSchool(DynamicObjectCollection dynamicObjectCollection) {
        List<DynamicObject> dynamicObjectList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.get("graduateschool") != null).collect(Collectors.toList());
        if (dynamicObjectList.size() == 0) {
            return 0;
        } else if (dynamicObjectList.size() == 1) {
            return dynamicObjectList.get(0).getLong("graduateschool");
        } else {
            // The comparator sorts dates in descending order and places rows with a null date
            // after all rows that have one.
            Collections.sort(dynamicObjectList, new Comparator<DynamicObject>() {

                @Override
                public int compare(DynamicObject dy1, DynamicObject dy2) {
                    Date time1 = dy1.getDate("gradutiondate");
                    Date time2 = dy2.getDate("gradutiondate");
                    if (time1 == null && time2 == null) {
                        return 0;
                    } else if (time1 == null) {
                        return 1;
                    } else if (time2 == null) {
                        return -1;
                    }
                    return time2.compareTo(time1);
                }
            });
            return dynamicObjectList.get(0).getLong("graduateschool");
        }
    }

    /**
     * Same ranking as getLastestEduSchool, applied to the education field: the latest-graduation
     * row that has an education value wins, and 0 is returned when no row has one.
     */
    private long getLastestEdu(DynamicObjectCollection dynamicObjectCollection) {
        List<DynamicObject> dynamicObjectList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.get("education") != null).collect(Collectors.toList());
        if (dynamicObjectList.size() == 0) {
            return 0;
        } else if (dynamicObjectList.size() == 1) {
            return dynamicObjectList.get(0).getLong("education");
        } else {
            Collections.sort(dynamicObjectList, new Comparator<DynamicObject>() {

                @Override
                public int compare(DynamicObject dy1, DynamicObject dy2) {
                    Date time1 = dy1.getDate("gradutiondate");
                    Date time2 = dy2.getDate("gradutiondate");
                    if (time1 == null && time2 == null) {
                        return 0;
                    } else if (time1 == null) {
                        return 1;
                    } else if (time2 == null) {
                        return -1;
                    }
                    return time2.compareTo(time1);
                }
            });
            return dynamicObjectList.get(0).getLong("education");
        }
    }

    /**
     * Looks up the fallback college in hbss_college by its fixed number and returns its id, or 0
     * when no such record exists.
     */
    private long getOtherCollegeId() {
        QFilter numberFilter = createQFilter("number", "=", "30000010_S");
        HRBaseServiceHelper hrBaseServiceHelper = createHRBaseServiceHelper("hbss_college");
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("id", new QFilter[]{numberFilter});
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return 0;
        } else {
            return dynamicObjects[0].getLong("id");
        }
    }

    /**
     * Saves all rows in a single local save operation with ishasright set and returns that
     * operation's result unchanged. An empty collection is passed through as an empty array.
     */
    private OperationResult operationSaveDyc(DynamicObjectCollection dynamicObjectCollection) {
        //operationService 保存
        OperationServiceImpl operationService = createOperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        OperationResult result = operationService.localInvokeOperation("save", dynamicObjectCollection.toArray(new DynamicObject[0]), operateOption);
        LOG.info("AppFileAnalysisEditPulgin->result:{}", result);
        return result;
    }

    /**
     * Single-row form of operationSaveDyc, with the same options and logging.
     */
    private OperationResult operationSave(DynamicObject dynamicObject) {
        OperationServiceImpl operationService = createOperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        OperationResult result = operationService.localInvokeOperation("save", new DynamicObject[]{dynamicObject}, operateOption);
        LOG.info("AppFileAnalysisEditPulgin->result:{}", result);
        return result;
    }

    /**
     * Writes the candidate's base fields from llmInfo into a new candidate (rsmId 0) or the loaded
     * one, then saves it. The name defaults to the attachment file name before its first dot, but
     * a cf1 value wins whenever one is present, even an empty one. Base-data fields are resolved
     * by name, age and workexp are range-checked, and education, unitname, position,
     * graduateschool and major are cleared on every run.
     */
    private OperationResult saveResume(Map<String, List<AiAnalysisResponse.LlmItem>> llmInfo, long rsmId, String attachmentName) throws ParseException {
        OperationServiceImpl operationService = createOperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        HRBaseServiceHelper hrBaseServiceHelper = createHRBaseServiceHelper("tsrsc_candidate");
        DynamicObject resume;
        if (rsmId == 0) {
            // No id is set on a new candidate here, unlike saveResumeByAnalysisFailed;
            // saveResumeAndAtt reads the id from the save result's success keys.
            resume = hrBaseServiceHelper.generateEmptyDynamicObject();
        } else {

            resume = hrBaseServiceHelper.loadOne(rsmId);
        }
        String name = "";

        if (!HRStringUtils.isEmpty(attachmentName)) {
            int dotIndex = attachmentName.indexOf(".");
            name=dotIndex>0?attachmentName.substring(0,dotIndex):attachmentName;
        }
        if(llmInfo.get(getFieldMap().get("name"))!=null&&llmInfo.get(getFieldMap().get("name")).size()>0){
            name = llmInfo.get(getFieldMap().get("name")).get(0).text;
        }
        resume.set("name", name);
        // Names that match no base-data row give 0 from getBaseDataIdByName.
        resume.set("gender", getBaseDataIdByName("hbss_sex", getLlmInfo(llmInfo, "gender")));
        resume.set("nationality", getBaseDataIdByName("hbss_nationality", getLlmInfo(llmInfo, "nationality")));
        resume.set("folk", getBaseDataIdByName("hbss_flok", getLlmInfo(llmInfo, "folk")));
        // birthday accepts yyyy/MM/dd or yyyy-MM-dd; any other text stores null.
        resume.set("birthday", getDateByString(getLlmInfo(llmInfo, "birthday")));
        // age is null when the parsed number lies outside the age property's range. A non-numeric
        // age parses as 0 first, so it is stored as 0 when 0 is within the range.
        resume.set("age", getIntInDataScope("age",getLlmInfo(llmInfo, "age"), resume));
        // workexp never ends up null: unparsable or out-of-range values become 0.0.
        resume.set("workexp", getDecimalInDataScope("workexp",getLlmInfo(llmInfo, "workexp"), resume));
        // location is stored as the raw LLM text, without any length check.
        resume.set("location", getLlmInfo(llmInfo, "location"));
        resume.set("education", null);
        resume.set("unitname", null);
        resume.set("position", null);
        resume.set("graduateschool", null);
        resume.set("major", null);
        LOG.info("AppFileAnalysisEditPulgin-> resume:{}", resume);
        return operationService.localInvokeOperation("save", new DynamicObject[]{resume}, operateOption);
    }


    /**
     * 处理数值字段，确保其在指定范围内
     *
     * 本函数用于对动态对象列表中的某个字段进行范围处理，确保字段值在最小值和最大值之间。
     * 如果字段值不在指定范围内，将根据字段类型设置替换值（整数类型为null，浮点数类型为0）
     *
     * @param dataList  动态对象列表，代表一系列的实体
     * @param fieldName 字段名，需要处理的字段名
     */
    private void clampFieldInRange(List<DynamicObject> dataList, String fieldName) {
        // 检查数据列表是否为空或无数据
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // Rows are checked against the property's own min and max. An integer outside the range is
        // set to null, while a decimal outside it is set to zero, and null decimals are skipped.
        // Example with a range of 0 to 60: a value of 75 becomes null in an integer field and 0 in
        // a decimal field. Properties of any other type, or absent ones, are left unchanged.
        for (DynamicObject dy : dataList) {
            IDataEntityProperty prop = dy.getDataEntityType().getProperties().get(fieldName);
            if (prop instanceof IntegerProp) {
                int value = dy.getInt(fieldName);
                int max = ((IntegerProp) prop).getMax();
                int min = ((IntegerProp) prop).getMin();
                if (value < min || value > max) {
                    dy.set(fieldName, null);
                }
            } else if (prop instanceof DecimalProp) {
                BigDecimal value = dy.getBigDecimal(fieldName);
                if (value == null) {
                    continue;
                }
                BigDecimal max = ((DecimalProp) prop).getMax();
                BigDecimal min = ((DecimalProp) prop).getMin();
                if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                    dy.set(fieldName, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Parses value, giving 0 when it is not an integer, and returns it only if it lies within the
     * IntegerProp's min and max. Otherwise, or for a property of another type, null is returned.
     * Example with a range of 0 to 100: "12" gives 12, "250" gives null, and "abc" gives 0.
     */
    private Integer getIntInDataScope(String fieldName,String value,DynamicObject dynamicObject){
        int intValue = getIntByString(value);
        IDataEntityProperty iDataEntityProperty=dynamicObject.getDataEntityType().getProperties().get(fieldName);
        if (iDataEntityProperty instanceof IntegerProp){
            int max=((IntegerProp) iDataEntityProperty).getMax();
            int min=((IntegerProp) iDataEntityProperty).getMin();
            if (intValue>=min && intValue<=max){
                return  intValue;
            }
        }
        return null;
    }

    /**
     * Parses value as a BigDecimal, giving 0.0 on failure, and returns it when it lies within the
     * DecimalProp's min and max. Out-of-range values and properties of other types give 0.0
     * instead of null. Example: "3.5" inside the range gives 3.5, while "-2" below a minimum of 0
     * gives 0.0.
     */
    private BigDecimal getDecimalInDataScope(String fieldName,String value,DynamicObject dynamicObject){
        BigDecimal bigDecimalValue= getBigDecimalByString(value);
        IDataEntityProperty iDataEntityProperty=dynamicObject.getDataEntityType().getProperties().get(fieldName);
        if (iDataEntityProperty instanceof DecimalProp){
            BigDecimal max=((DecimalProp) iDataEntityProperty).getMax();
            BigDecimal min=((DecimalProp) iDataEntityProperty).getMin();
            if(bigDecimalValue.compareTo(min)>=0&& max.compareTo(bigDecimalValue)>=0) {
                return bigDecimalValue;
            }
        }
        return new BigDecimal("0.0");
    }


    /**
     * Returns null or empty input unchanged and cuts longer text to the TextProp's maximum length.
     * Example: with a maximum of 50, an 80-character value keeps its first 50 characters. A field
     * that is not a TextProp is returned as is.
     */
    private String getString(String value,String fieldName,DynamicObject dynamicObject){
        if (HRStringUtils.isEmpty(value)){
            return value;
        }
        IDataEntityProperty iDataEntityProperty=dynamicObject.getDataEntityType().getProperties().get(fieldName);
        if (iDataEntityProperty instanceof TextProp){
            int maxLenth=((TextProp) iDataEntityProperty).getMaxLenth();
            if (value.length()>maxLenth){
                return value.substring(0,maxLenth);
            }
        }
        return value;
    }

    /**
     * Resolves a display name to the id of the first row in entityName with that exact name,
     * enable "1" and status "C". Empty names and misses give 0, never null. The query sets no
     * order, so which of several duplicate names wins is not defined.
     */
    private long getBaseDataIdByName(String entityName, String name) {
        LOG.info("AppFileAnalysisEditPulgin->getBaseDataIdByName:{},{}", entityName, name);
        if (HRStringUtils.isEmpty(name)) {
            return 0;
        }
        QFilter nameFilter = createQFilter("name", "=", name);
        QFilter enableFilter = createQFilter("enable", "=", "1");
        QFilter statusFilter = createQFilter("status", "=", "C");
        HRBaseServiceHelper hrBaseServiceHelper = createHRBaseServiceHelper(entityName);
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("id", new QFilter[]{nameFilter,enableFilter,statusFilter});

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            long id = dynamicObjects[0].getLong("id");
            LOG.info("AppFileAnalysisEditPulgin->getBaseDataIdByName:id:{}", id);
            return id;
        } else {
            return 0;
        }
    }

    /**
     * Any parse failure, including null or empty input, is logged and mapped to 0.0.
     */
    private BigDecimal getBigDecimalByString(String value) {
        try {
            return new BigDecimal(value);
        }catch (Exception e){
            LOG.error(e);
            return BigDecimal.valueOf(0.0);
        }
    }

    /**
     * Integer.parseInt is strict: "12" gives 12, while "12.5", " 12" or null fail, are logged and
     * give 0.
     */
    private int getIntByString(String value) {
        try {
            return Integer.parseInt(value);
        }catch (Exception e){
            LOG.error(e.getMessage(),e);
        }
        return 0;
    }


    /**
     * 从Llm字段信息中获取指定字段的值
     * @param llmInfo LLM字段信息的映射，键为字段名，值为字段的列表
     * @param fieldName 需要获取值的字段名
     * @return 字段的值，如果找不到对应的值，返回空字符串
     */
    private String getLlmInfo(Map<String, List<AiAnalysisResponse.LlmItem>> llmInfo, String fieldName) {
        // 通过getFieldMap()方法获取字段映射关系，将传入的字段名映射到具体的字段键
        if (llmInfo.get(getFieldMap().get(fieldName)) == null || llmInfo.get(getFieldMap().get(fieldName)).size() == 0) {
            // 如果找不到对应字段或字段列表为空，返回空字符串
            return "";
        }
        // 返回字段列表中第一个元素的文本值
        return llmInfo.get(getFieldMap().get(fieldName)).get(0).text;
    }


    /**
     * 将日期字符串转换为Date对象
     * 此方法尝试根据特定的日期格式解析输入的日期字符串
     * 如果无法使用"yyyy/MM/dd"格式解析，它会尝试使用"yyyy-MM-dd"格式
     * 如果两种格式都无法匹配，将返回null
     * @param dateStr 需要转换的日期字符串
     * @return 转换成功的Date对象，如果无法解析则返回null
     */
    private Date getDateByString(String dateStr) {
        // 如果日期字符串为空，则直接返回null
        if (HRStringUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            // 尝试使用"yyyy/MM/dd"格式解析日期字符串
            return HRDateTimeUtils.parseDate(dateStr, "yyyy/MM/dd");
        } catch (Exception e) {
            // 记录解析错误信息，并尝试使用"yyyy-MM-dd"格式解析
            LOG.error("parse date error,date:{}", dateStr, e);
            // The first failure is logged at error level even when the dash pattern then succeeds,
            // so every yyyy-MM-dd date leaves an error entry in the log.
            try {
                return HRDateTimeUtils.parseDate(dateStr, "yyyy-MM-dd");
            } catch (Exception e1) {
                // 记录解析错误信息，并返回null
                LOG.error("parse date error,date:{}", dateStr, e1);
                return null;
            }
        }
    }

    /**
     * 获取字段映射表
     * 本函数用于创建一个线程安全的字符串到字符串的映射表，该映射表用于映射不同字段名称
     * 映射表的键代表了实际字段名称，映射表的值代表了AI解析结果中的字段键
     *
     * @return Map<String, String> 一个字符串到字符串的映射表
     */
    private Map<String, String> getFieldMap() {
        // Built fresh on each call. It maps candidate field names to the cf codes that key
        // llmInfo, so getLlmInfo(llmInfo, "age") reads the list under "cf6".
        Map<String, String> fieldMap = new ConcurrentHashMap<>();
        fieldMap.put("name", "cf1");
        fieldMap.put("gender", "cf2");
        fieldMap.put("nationality", "cf3");
        fieldMap.put("folk", "cf4");
        fieldMap.put("birthday", "cf5");
        fieldMap.put("age", "cf6");
        fieldMap.put("workexp", "cf7");
        fieldMap.put("location", "cf8");
        fieldMap.put("education", "cf9");

        return fieldMap;
    }

    /**
     * 获取附件映射关系
     *
     * 本函数构建了一个从标签到附件表名的映射，这对于处理附件数据在不同实体间的映射非常有用
     * 返回的映射关系确保了不同标签能够准确地找到与其相对应的附件表名
     *
     * @return Map<String, String> 一个映射，键是附件标签，值是相应的附件表名
     */
    private Map<String, String> getAttMap() {
        // Built fresh on each call. saveAtt uses its values to clear every sub-table, and its keys
        // to translate incoming table codes such as "t4" into "tsrsc_canprework".
        Map<String, String> attMap = new ConcurrentHashMap<>();
        // 联系方式
        attMap.put("t1", "tsrsc_cancontactinfo");
        // 求职意向
        attMap.put("t2", "tsrsc_intention");
        // 教育经历
        attMap.put("t3", "tsrsc_caneduexp");
        // 工作经历(前工作)
        attMap.put("t4", "tsrsc_canprework");
        // 项目经历
        attMap.put("t5", "tsrsc_canprojectexp");
        // 语言能力
        attMap.put("t6", "tsrsc_canlgability");
        // 专业技能
        attMap.put("t7", "tsrsc_rsmprosk");
        // 职业资格
        attMap.put("t8", "tsrsc_canocpqual");
        // 证书资质
        attMap.put("t9", "tsrsc_cancre");
        return attMap;
    }


    /**
     * Allocates fresh global ids for both the application file and its candidate before any row
     * exists, so sub-table rows can reference the candidate id while they are built. appfile is
     * null here, so processListOrSingleItem creates new objects.
     */
    private long performCreate(Map<String, List<Map<String, Object>>> data, DynamicObject appfile, String ecoapplId) {
        // 生成唯一的候选人ID和应用文件ID
        long appFileId = DB.genGlobalLongId();
        long candidateId = DB.genGlobalLongId();

        // 准备处理数据的参数
        HashMap<String, Object> params = new HashMap<>();
        params.put("appFileId", appFileId);
        params.put("candidateId", candidateId);
        params.put("isUpdate", false); // 标识为创建操作
        params.put("ecoapplId", ecoapplId);
        // 处理应用文件数据
        return processAppfileData(data, params, appfile);
    }

    /**
     * Reuses the stored file's id and the id of its linked candidate. A file with no linked
     * candidate is rejected before anything is changed.
     */
    private long performUpdate(Map<String, List<Map<String, Object>>> data, DynamicObject existingAppFile, String ecoapplId) {
        // 获取已存在的应用文件ID和候选人ID
        Long existingAppFileId = (Long) existingAppFile.get("id");
        // The candidate id is read through the reference path "candidate.id"; null means the file
        // has no linked candidate.
        Long existingCandidateId = (Long) existingAppFile.get("candidate.id");

        // 如果候选人ID不存在，抛出异常
        if (existingCandidateId == null) {
            throw new KDBizException(new ErrorCode("AppfileService.error",
                    ResManager.loadKDString("候选人关联的标准简历ID不存在，无法更新。", "AppfileApplicationServiceImpl_1", "tsc-tsrsc-business")));
        }

        // 准备处理数据的参数
        HashMap<String, Object> params = new HashMap<>();
        params.put("appFileId", existingAppFileId);
        params.put("candidateId", existingCandidateId);
        params.put("isUpdate", true); // 标识为更新操作
        params.put("ecoapplId", ecoapplId);
        // 处理应用文件数据
        return processAppfileData(data, params, existingAppFile);
    }

    /**
     * Builds every row in memory, keyed by entity name in dataMap, and then saves. The candidate
     * is saved on its own as soon as its key is reached, while all other entities are saved
     * together by validateAndSaveData at the end. Any exception, including the business exceptions
     * thrown inside, is wrapped again as a KDBizException carrying the cause's message.
     */
    private long processAppfileData(Map<String, List<Map<String, Object>>> data, HashMap<String, Object> args,
                                    DynamicObject appfile) {
        // 检查输入数据是否为空，如果为空则抛出异常
        if (data == null) {
            // This check runs before the try block, so a null input surfaces as an
            // IllegalArgumentException rather than a KDBizException.
            throw new IllegalArgumentException("Input data cannot be null");
        }
        try {
            // 初始化数据映射结构，Key是表名，值是该表待保存的数据
            Map<String, List<DynamicObject>> dataMap = initializeDataMap();

            // 从参数中提取应用文件ID、候选人ID、更新标志和生态系统ID
            Long appFileId = (Long) args.get("appFileId");
            Long candidateId = (Long) args.get("candidateId");
            boolean isUpdate = (Boolean) args.get("isUpdate");
            String ecoapplId = (String) args.get("ecoapplId");

            // 遍历数据中的每个条目，进行处理
            for (Map.Entry<String, List<Map<String, Object>>> entry : data.entrySet()) {
                // Sub-table keys depend on the candidate already being in dataMap, because
                // handleSubTableData reads index 0 of tsrsc_candidate. The caller's map must
                // therefore yield tsrsc_candidate before any sub-table key; otherwise the call
                // fails and is wrapped below.
                String key = entry.getKey();
                List<Map<String, Object>> value = entry.getValue();
                // 根据键的不同，分别处理应用文件和候选人条目
                if (HRStringUtils.equalsIgnoreCase(key, "tsrsc_appfile")) {
                    // 处理应用文件条目
                    ProcessEntryParams params = new ProcessEntryParams(value, isUpdate, appfile, dataMap, key.toLowerCase(Locale.ROOT), appFileId, ecoapplId);

                    // 调用方法处理应用文件条目
                    processAppfileEntry(params);
                } else if (HRStringUtils.equalsIgnoreCase(key, "tsrsc_candidate")) {
                    // 处理候选人条目
                    processCandidateEntry(value, isUpdate, dataMap, key, candidateId, appFileId);
                } else {
                    // 处理候选人子表条目
                    handleSubTableData(data, dataMap, candidateId, isUpdate, key);
                }
            }
            // 如果候选人联系信息为空，则创建新的联系信息对象
            if (dataMap.get("tsrsc_cancontactinfo").size() == 0 && !isUpdate) {
                DynamicObject dy = serviceMap.get("tsrsc_cancontactinfo").generateEmptyDynamicObject();
                dy.set("candidate", candidateId);
                dataMap.get("tsrsc_cancontactinfo").add(dy);
            }
            // 如果面试评价为空，则创建新的面试评价对象
            if (dataMap.get("tsrsc_intervieweval").size() == 0) {
                // 获取面试评价服务对象
                ITSCBaseDomainService itscBaseDomainService = serviceMap.get("tsrsc_intervieweval");
                // 根据应用文件ID删除相关记录
                itscBaseDomainService.deleteByFilter(new QFilter[]{createQFilter("appfile", "=", appFileId)});
                // 生成空的面试评价对象
                DynamicObject dy = itscBaseDomainService.generateEmptyDynamicObject();
                // 生成全局唯一ID
                long id = DB.genGlobalLongId();
                // When the input has no interview-evaluation rows, the old ones for this file are
                // deleted and one empty row is created with its own id. Feedback attachments below
                // are keyed to that id before the row is saved.
                dy.set("appfile", appFileId);
                dy.set("id", id);
                // 将新创建的面试评价对象添加到数据映射结构中
                dataMap.get("tsrsc_intervieweval").add(dy);
                // Requires a tsrsc_appfile entry in data. Each of its maps may carry
                // interviewFeedbackUrl as a list of maps with url and fileName; each file is
                // downloaded and attached to the new evaluation under the interveval panel.
                List<Map<String, Object>> appFileData = data.get("tsrsc_appfile");
                for (Map<String, Object> map : appFileData) {
                    if (map.get("interviewFeedbackUrl") != null) {
                        // 如果存在面试反馈链接，处理附件信息
                        List<Map<String, Object>> feedbackAttachments = (List<Map<String, Object>>) map.get("interviewFeedbackUrl");
                        for (Map<String, Object> feedbackAttachment : feedbackAttachments) {
                            // 获取附件URL和名称
                            String attachmentUrl = (String) feedbackAttachment.get("url");
                            String attachmentName = (String) feedbackAttachment.get("fileName");
                            // 准备保存附件的参数，包括所属单据主键ID、下载链接、大小、主体实体ID、名称和面板ID
                            HashMap<String, Object> attachmentParam = new HashMap<>();
                            attachmentParam.put("pkId", dy.getLong("id"));
                            attachmentParam.put("downloadUrl", attachmentUrl);
                            attachmentParam.put("attachmentSize", 0);
                            attachmentParam.put("mainEntityId", "tsrsc_intervieweval");
                            attachmentParam.put("attachmentName", attachmentName);
                            attachmentParam.put("attachmentAp", "interveval");
                            saveAttachments(attachmentParam);
                        }
                    }
                }
            }
            // Same pattern for exams: the file's old exam rows are deleted, one empty exam with a
            // fresh id is created, and the examAttachments entries are attached to it under the
            // examtest panel.
            if (dataMap.get("tsrsc_exam").size() == 0) {
                // 获取笔试服务对象
                ITSCBaseDomainService itscBaseDomainService = serviceMap.get("tsrsc_exam");
                // 根据应用文件ID删除相关记录
                itscBaseDomainService.deleteByFilter(new QFilter[]{createQFilter("appfile", "=", appFileId)});
                long id = DB.genGlobalLongId();
                DynamicObject dy = itscBaseDomainService.generateEmptyDynamicObject();
                dy.set("appfile", appFileId);
                dy.set("id", id);
                // 将新创建的笔试对象添加到数据映射结构中
                dataMap.get("tsrsc_exam").add(dy);
                List<Map<String, Object>> appFileData = data.get("tsrsc_appfile");
                for (Map<String, Object> map : appFileData) {
                    if (map.get("examAttachments") != null) {
                        // 如果存在笔试附件，处理附件信息
                        List<Map<String, Object>> examAttachments = (List<Map<String, Object>>) map.get("examAttachments");
                        for (Map<String, Object> examAttachment : examAttachments) {
                            // 获取附件URL和名称
                            String attachmentUrl = (String) examAttachment.get("url");
                            String attachmentName = (String) examAttachment.get("fileName");
                            // 准备保存附件的参数，包括所属单据主键ID、下载链接、大小、主体实体ID、名称和面板ID
                            HashMap<String, Object> attachmentParam = new HashMap<>();
                            attachmentParam.put("pkId", dy.getLong("id"));
                            attachmentParam.put("downloadUrl", attachmentUrl);
                            attachmentParam.put("attachmentSize", 0);
                            attachmentParam.put("mainEntityId", "tsrsc_exam");
                            attachmentParam.put("attachmentName", attachmentName);
                            attachmentParam.put("attachmentAp", "examtest");
                            saveAttachments(attachmentParam);

                        }
                    }
                }

            }
            LOG.info(" appfile data {}", dataMap.get("tsrsc_candidate"));
            // 关联应用文件和候选人
            dataMap.get("tsrsc_appfile").get(0)
                    .set("candidate", dataMap.get("tsrsc_candidate").get(0));
            // The file now references the candidate object that processCandidateEntry reloaded
            // after saving. Candidate rows whose id equals the file's candidate_id get the file's
            // id as appfileid; both sides are read with getLong, so this is a numeric comparison.
            dataMap.get("tsrsc_candidate").forEach(dy -> {
                // 获取候选人的ID
                Long rowCandidateId = dy.getLong("id");
                DynamicObject appFile = dataMap.get("tsrsc_appfile").get(0);
                // 若应用文件关联的候选人即此候选人，则设置应用文件ID
                if (appFile.getLong("candidate_id") == rowCandidateId) {
                    dy.set("appfileid", appFile.getLong("id"));
                }
            });
            // Work-history subordinates values outside their property range are cleared to null
            // before saving; an empty list is a no-op.
            clampFieldInRange(dataMap.get("tsrsc_canprework"), "subordinates");
            // 验证数据并保存
            validateAndSaveData(dataMap, data);

            // The returned id is the one chosen before any row was built: a new one on create, the
            // existing one on update.
            return appFileId;
        } catch (Exception e) {
            // 记录异常信息，并以 KDBizException 形式抛出
            LOG.info("Error processing appfile data {}", e);
            // Only the caught exception's message is passed on as the error message; the original
            // exception object is logged.
            throw new KDBizException(new ErrorCode("Error processing appfile data", e.getMessage()));
        }
    }

    /**
     * Immutable bundle of the arguments processAppfileEntry needs. key is the already lowercased
     * entity name, and dataMap is the shared map itself, not a copy.
     */
    private static class ProcessEntryParams {
        final List<Map<String, Object>> value;
        final boolean isUpdate;
        final DynamicObject appfile;
        final Map<String, List<DynamicObject>> dataMap;
        final String key;
        final Long appFileId;
        final String ecoapplId;

        ProcessEntryParams(List<Map<String, Object>> value, boolean isUpdate, DynamicObject appfile,
                           Map<String, List<DynamicObject>> dataMap, String key, Long appFileId, String ecoapplId) {
            this.value = value;
            this.isUpdate = isUpdate;
            this.appfile = appfile;
            this.dataMap = dataMap;
            this.key = key;
            this.appFileId = appFileId;
            this.ecoapplId = ecoapplId;
        }
    }

    /**
     * Builds the application-file row, then replaces its attachments and fills defaults. On update
     * the existing object is reused, and manager, org and creator are removed from the input first
     * so the copy cannot overwrite them. For each input map, a resumeUrl replaces all origresume
     * attachments and an attachments list replaces all addinfo attachments of tsrsc_appfilesocial
     * for this file.
     */
    private void processAppfileEntry(ProcessEntryParams params) {

        // 如果是更新
        if (params.isUpdate) {
            // Removing keys changes the caller's maps, so any later reader of data sees them
            // without these keys.
            for (Map<String, Object> map : params.value) {
                map.remove("manager");
                map.remove("org");
                map.remove("creator");
            }
        }

        // 处理应用文件条目
        processListOrSingleItem(params.value, params.key, params.appfile, params.dataMap.get(params.key), "id", params.appFileId);
        // 设置应用文件条目的ID和其他属性
        params.dataMap.get(params.key).forEach(dy -> {
            // thirddataid is forced to ecoapplId, so a later processAppfile call with the same
            // ecoapplId finds this file.
            dy.set("thirddataid", params.ecoapplId);
            for (Map<String, Object> map : params.value) {
                //原始简历  删除并新增
                if (map.get("resumeUrl") != null) {

                    // The old origresume attachments are listed and removed by uid before the new
                    // one is saved, so a rerun replaces the resume instead of adding another.
                    String resumeUrl = (String) map.get("resumeUrl");

                    // 获取该应用文件的所有原始简历附件
                    List<Map<String, Object>> oldAttachmentData = AttachmentServiceHelper.getAttachments("tsrsc_appfilesocial",
                            params.appFileId, "origresume");

                    // 遍历并移除这些附件
                    for (Map<String, Object> oldAttachmentDataMap : oldAttachmentData) {
                        String uid = (String) oldAttachmentDataMap.get("uid");
                        AttachmentServiceHelper.remove("tsrsc_appfilesocial", params.appFileId, uid);
                    }
                    // 构建新的附件名称
                    String attachmentName = dy.getString("name") + ResManager.loadKDString("面试评价", "AppfileApplicationServiceImpl_0", "tsc-tsrsc-business");
                    // 准备保存新附件的参数
                    HashMap<String, Object> attachmentParam = new HashMap<>();
                    // The attachment name is the file's name plus a localized suffix. It usually
                    // has no extension, so upLoadFile derives one from the response headers.
                    attachmentParam.put("pkId", dy.getLong("id"));
                    attachmentParam.put("downloadUrl", resumeUrl);
                    attachmentParam.put("attachmentSize", 0);
                    attachmentParam.put("mainEntityId", "tsrsc_appfilesocial");
                    attachmentParam.put("attachmentName", attachmentName);
                    attachmentParam.put("attachmentAp", "origresume");

                    // 保存新附件
                    saveAttachments(attachmentParam);
                }
                // 处理新的附加附件
                if (map.get("attachments") != null) {
                    List<Map<String, Object>> attachments = (List<Map<String, Object>>) map.get("attachments");
                    // 获取该应用文件的所有附加信息附件
                    List<Map<String, Object>> oldAttachmentData = AttachmentServiceHelper.getAttachments("tsrsc_appfilesocial",
                            params.appFileId, "addinfo");

                    // 遍历并移除这些附件
                    for (Map<String, Object> oldAttachmentDataMap : oldAttachmentData) {
                        String uid = (String) oldAttachmentDataMap.get("uid");
                        AttachmentServiceHelper.remove("tsrsc_appfilesocial", params.appFileId, uid);
                    }

                    // 遍历并保存新的附加附件
                    for (Map<String, Object> attachment : attachments) {
                        String attachmentUrl = (String) attachment.get("url");
                        String attachmentName = (String) attachment.get("fileName");
                        // fileSize must be an Integer when present. A missing size is sent as 0,
                        // which makes saveAttachments fall back to the size measured during the
                        // download.
                        int fileSize = attachment.get("fileSize") == null ? 0 : (int) attachment.get("fileSize");
                        // 准备保存附加附件的参数
                        HashMap<String, Object> attachmentParam = new HashMap<>();
                        attachmentParam.put("pkId", dy.getLong("id"));
                        attachmentParam.put("downloadUrl", attachmentUrl);
                        attachmentParam.put("attachmentSize", fileSize);
                        attachmentParam.put("mainEntityId", "tsrsc_appfilesocial");
                        attachmentParam.put("attachmentName", attachmentName);
                        attachmentParam.put("attachmentAp", "addinfo");
                        // 保存附加附件
                        saveAttachments(attachmentParam);
                    }
                }
                // 设置应用文件的状态
                dy.set("applstatus", "1");
                // 如果没有数据来源，则设置默认数据来源
                if (HRStringUtils.isEmpty(dy.getString("initdatasource"))){
                    dy.set("initdatasource","0");
                }

                // 如果是新增操作，则设置创建人
                if (!params.isUpdate && dy.getDynamicObject("creator") == null) {
                    // Only on create, and only when the input supplied no creator; on update
                    // creator was removed above, so the stored value stays.
                    dy.set("creator", RequestContext.get().getCurrUserId());
                }
            }
        });

    }

    /**
     * Builds and saves the candidate at once inside a new transaction that is separate from the
     * one validateAndSaveData opens later. It then replaces the in-memory row with a freshly
     * loaded copy, so later steps reference the saved state. On update, the existing candidate row
     * with this id is deleted first and rebuilt from the input with the same id.
     */
    private void processCandidateEntry(List<Map<String, Object>> candidateData, boolean isUpdate,
                                       Map<String, List<DynamicObject>> dataMap, String key, Long candidateId, Long appFileId) {
        try (TXHandle required = TX.requiresNew()) {
            try {
                // 处理候选人更新
                if (isUpdate) {
                    if(candidateData!=null){
                        for(Map<String, Object> map:candidateData) {
                            // recrmgtorg is removed on update, so the rebuilt row does not take
                            // that value from the input.
                            map.remove("recrmgtorg");
                        }
                    }
                    // Deletes by the candidate's own id rather than a foreign key; sub-tables are
                    // handled key by key in handleSubTableData.
                    deleteRelatedDataByCandidateId("id", candidateId, key);
                }

                // 处理候选人条目
                if(candidateData!=null){
                    // relationKey "id" makes processListOrSingleItem overwrite the generated id
                    // with candidateId, so a new or rebuilt row keeps the prepared id.
                    processListOrSingleItem(candidateData, key, null, dataMap.get(key.toLowerCase(Locale.ROOT)), "id", candidateId);
                }

                // 设置候选人关联的应用文件ID
                dataMap.get(key.toLowerCase(Locale.ROOT)).forEach(dy -> {
                    // Every candidate row is pointed at the application file before saving.
                    dy.set("appfileid", appFileId);
                });
                // 年龄字段校验
                clampFieldInRange(dataMap.get("tsrsc_candidate"), "age");
                // 操作服务实现
                OperationServiceImpl operationService = createOperationServiceImpl();
                OperateOption operateOption = OperateOption.create();
                // 设置操作选项，表明已有操作权限
                operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                // 设置操作选项，表明这些操作是从应用文件中添加的
                operateOption.setVariableValue("isaddfromappfile", Boolean.TRUE.toString());
                // 保存候选人信息
                String resultStr = operationService.invokeOperation("save", dataMap.get(key.toLowerCase(Locale.ROOT)).toArray(new DynamicObject[0]), operateOption);
                // invokeOperation returns a JSON string. A non-empty eighth element in its data
                // array is raised as the error, and the catch below turns that into a rollback.
                JSONObject resultJson = JSONObject.parseObject(resultStr);
                JSONArray dataArray = resultJson.getJSONArray("data");
                if (dataArray != null && dataArray.size() > 7 && HRStringUtils.isNotEmpty(dataArray.getString(7))) {
                    throw new KDBizException(new ErrorCode("processCandidateEntry.error",dataArray.getString(7)));
                }
                // 重新加载保存后的候选人信息
                DynamicObject candidate = candidateApplicationService.load(candidateId);
                // 更新数据映射中的候选人信息
                dataMap.get(key.toLowerCase(Locale.ROOT)).set(0, candidate);

            } catch (Exception ex) {
                // 回滚事务并记录异常信息
                required.markRollback();
                // The exception is rethrown unchanged after the rollback is marked;
                // processAppfileData then wraps it.
                LOG.error("processCandidateEntry error, key: " + key + ", candidateId: " + candidateId, ex);
                throw ex;
            }
        }
    }

    /**
     * Rebuilds one sub-table from its input list. On update, all rows linked to the candidate are
     * deleted first; then each input map becomes a new row with a fresh id, linked to the saved
     * candidate object. Requires tsrsc_candidate in dataMap to already hold the candidate.
     */
    private void handleSubTableData(Map<String, List<Map<String, Object>>> data,
                                    Map<String, List<DynamicObject>> dataMap,
                                    Long candidateId, boolean isUpdate, String key) {

        // 如果是更新操作，删除候选人关联的数据
        if (isUpdate) {
            // Only keys present in the input are cleared, so on update the sub-tables the caller
            // leaves out keep their old rows.
            deleteRelatedDataByCandidateId("candidate.id", candidateId, key);
        }
        // 如果数据映射为空，则初始化
        if (dataMap.get(key.toLowerCase(Locale.ROOT)) == null) {
            // Keys that initializeDataMap does not know get their own list here, so saveAllData
            // saves them as well. When serviceMap has no entry for them, their rows are built
            // through an HRBaseServiceHelper.
            dataMap.put(key.toLowerCase(Locale.ROOT), new ArrayList<>(10));
        }
        // 处理子表条目
        processListOrSingleItem(data.get(key), key, null, dataMap.get(key.toLowerCase(Locale.ROOT)), "candidate", candidateId);
        // 设置子表记录关联的候选人（外键字段 candidate_id）
        DynamicObject candidate = dataMap.get("tsrsc_candidate").get(0);
        // The candidate object set here replaces the bare id that processListOrSingleItem wrote
        // through relationKey "candidate".
        dataMap.get(key.toLowerCase(Locale.ROOT)).forEach(dy -> {
            dy.set("candidate", candidate);
        });

    }

    /**
     * Pre-creates an empty list for the thirteen entities this class always inspects, so the size
     * checks and get(0) lookups in processAppfileData never meet a missing key.
     */
    private Map<String, List<DynamicObject>> initializeDataMap() {
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
        dataMap.put("tsrsc_appfile", new ArrayList<>(10));
        dataMap.put("tsrsc_candidate", new ArrayList<>(10));
        dataMap.put("tsrsc_cancontactinfo", new ArrayList<>(10));
        dataMap.put("tsrsc_intention", new ArrayList<>(10));
        dataMap.put("tsrsc_intervieweval", new ArrayList<>(10));
        dataMap.put("tsrsc_canprojectexp", new ArrayList<>(10));
        dataMap.put("tsrsc_caneduexp", new ArrayList<>(10));
        dataMap.put("tsrsc_canprework", new ArrayList<>(10));
        dataMap.put("tsrsc_cancre", new ArrayList<>(10));
        dataMap.put("tsrsc_canlgability", new ArrayList<>(10));
        dataMap.put("tsrsc_rsmprosk", new ArrayList<>(10));
        dataMap.put("tsrsc_canocpqual", new ArrayList<>(10));
        dataMap.put("tsrsc_exam", new ArrayList<>(10));
        return dataMap;
    }

    /**
     * Called from a field initializer during construction. It asks candidateApplicationService for
     * each sub-table's domain service, which is why that field is declared first. The exam service
     * comes from IExamDomainService directly.
     */
    private Map<String, ITSCBaseDomainService> initializeServiceMap() {
        Map<String, ITSCBaseDomainService> domainServices = new ConcurrentHashMap<>(16);
        domainServices.put("tsrsc_appfile", getMajorDomainService());
        domainServices.put("tsrsc_candidate", candidateApplicationService.getMajorDomainService());
        domainServices.put("tsrsc_cancontactinfo", candidateApplicationService.getCancontactInfoDomainService());
        domainServices.put("tsrsc_intention", candidateApplicationService.getIntentionDomainService());
        domainServices.put("tsrsc_intervieweval", candidateApplicationService.getInterviewevalDomainService());
        domainServices.put("tsrsc_canprojectexp", candidateApplicationService.getCanprojectexpDomainService());
        domainServices.put("tsrsc_caneduexp", candidateApplicationService.getCaneduexpDomainService());
        domainServices.put("tsrsc_canprework", candidateApplicationService.getCanpreworkDomainService());
        domainServices.put("tsrsc_cancre", candidateApplicationService.getCancreDomainService());
        domainServices.put("tsrsc_canlgability", candidateApplicationService.getCanlgabilityDomainService());
        domainServices.put("tsrsc_rsmprosk", candidateApplicationService.getRsmproskDomainService());
        domainServices.put("tsrsc_canocpqual", candidateApplicationService.getCanocpqualDomainService());
        domainServices.put("tsrsc_exam", IExamDomainService.getInstance());
        return domainServices;
    }


    /**
     * Runs saveAllData in a new transaction. Any failure marks the transaction for rollback and is
     * rethrown as a KDBizException with the cause's message. The candidate saved earlier in its
     * own transaction is not part of this one.
     */
    private void validateAndSaveData(Map<String, List<DynamicObject>> dataMap, Map<String, List<Map<String, Object>>> data) {
        try (TXHandle required = TX.requiresNew()) {
            try {
                // 尝试保存所有数据
                saveAllData(dataMap, data);
            } catch (Exception ex) {
                // 如果发生异常，标记事务回滚，并抛出业务异常
                required.markRollback();
                LOG.error("process appfile error", ex);
                throw new KDBizException(new ErrorCode("validateAndSaveData.error", ex.getMessage()));
            }
        }
    }


    /**
     * Copies input values onto target only for keys that are properties of target and have
     * non-null values, converting by property type. Base-data ids are loaded into objects, date
     * strings are parsed, and text is cut to the property's maximum length. Unknown keys and nulls
     * are skipped without a message.
     */
    private void copyValidMapProperties(Map<String, Object> sourceMap, DynamicObject target) {

        for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            LOG.info("copyValidMapProperties,key is {} ,value is {}", key, value);
            if (target.containsProperty(key) && value != null) {
                // 处理基础属性（BasedataProp）
                if (target.getDataEntityType().getProperties().get(key) instanceof BasedataProp) {
                    // A non-zero Long id is loaded from the property's base entity, and a
                    // DynamicObject is used as is. Any other type, such as an Integer or a String
                    // id, is ignored.
                    if (value instanceof Long && (Long) value != 0) {
                        BasedataProp basedataProp = (BasedataProp) target.getDataEntityType().getProperties().get(key);
                        String baseEntityId = basedataProp.getBaseEntityId();
                        HRBaseServiceHelper helper = createHRBaseServiceHelper(baseEntityId);
                        DynamicObject baseEntity = helper.loadOne(value);
                        target.set(key, baseEntity);
                    } else if (value instanceof DynamicObject) {
                        target.set(key, value);
                    }
                }
                // 处理日期时间属性（DateTimeProp）
                else if (target.getDataEntityType().getProperties().get(key) instanceof DateTimeProp) {
                    try {
                        // The value must be a String. A parse failure aborts the whole build with
                        // an "Invalid date format" error.
                        target.set(key, HRDateTimeUtils.parseDate((String) value));
                    } catch (ParseException e) {
                        LOG.error(e.getMessage());
                        throw new KDBizException(new ErrorCode("copyValidMapProperties",
                                ResManager.loadKDString("Invalid date format", "AppfileApplicationServiceImpl_2", "tsc-tsrsc-business")));
                    }
                }
                // 处理普通文本属性（TextProp）
                else if (target.getDataEntityType().getProperties().get(key) instanceof TextProp) {
                    TextProp textProp = (TextProp) target.getDataEntityType().getProperties().get(key);
                    // A Map value, such as per-language text, has each String entry cut to the
                    // maximum length in place, which changes the input map, before it is set.
                    if (value instanceof Map) {
                        Map mapValue = (Map) value;
                        // 确保每个字段的长度不超过最大限制
                        mapValue.forEach((mapkey, val) -> {
                            if (val instanceof String && ((String) val).length() > textProp.getMaxLenth()) {
                                mapValue.put(mapkey, ((String) val).substring(0, textProp.getMaxLenth()));
                            }
                        });
                        target.set(key, value);
                    } else if (value instanceof String && HRStringUtils.isNotEmpty((String) value)) {
                        // 确保字符串不超过最大长度
                        if (((String) value).length() > textProp.getMaxLenth()) {
                            // Example: with a maximum of 20, a 30-character string keeps its first
                            // 20 characters. Empty strings match neither branch and are not set,
                            // so they cannot clear an existing value on update.
                            target.set(key, ((String) value).substring(0, textProp.getMaxLenth()));
                        } else {
                            target.set(key, value);
                        }
                    }
                }
                // 处理多语言文本属性（MuliLangTextProp）
                else if (target.getDataEntityType().getProperties().get(key) instanceof MuliLangTextProp) {
                    // Applies the same truncation rules as for TextProp to multi-language text
                    // properties.
                    MuliLangTextProp muliLangTextProp = (MuliLangTextProp) target.getDataEntityType().getProperties().get(key);
                    if (value instanceof Map) {
                        Map mapValue = (Map) value;
                        // 确保每个语言字段的长度不超过最大限制
                        mapValue.forEach((mapkey, val) -> {
                            if (val instanceof String && ((String) val).length() > muliLangTextProp.getMaxLenth()) {
                                mapValue.put(mapkey, ((String) val).substring(0, muliLangTextProp.getMaxLenth()));
                            }
                        });
                        target.set(key, value);
                    } else if (value instanceof String && HRStringUtils.isNotEmpty((String) value)) {
                        // 确保字符串不超过最大长度
                        if (((String) value).length() > muliLangTextProp.getMaxLenth()) {
                            target.set(key, ((String) value).substring(0, muliLangTextProp.getMaxLenth()));
                        } else {
                            target.set(key, value);
                        }
                    }
                } else {
                    // 处理其他类型属性
                    target.set(key, value);
                }
            }
        }

    }

    /**
     * Turns each non-null input map into a DynamicObject appended to targetList, and links it to
     * its parent by setting relationKey to parentObjectId. With updateData, every item is copied
     * into that one object and the same object is appended once per item. Otherwise each item gets
     * a new object with its own pre-generated id. For the appfile and the candidate, relationKey
     * is "id", so the prepared id overwrites the generated one.
     */
    private void processListOrSingleItem(List<Map<String, Object>> data, String key, DynamicObject updateData,
                                         List<DynamicObject> targetList, String relationKey, Long parentObjectId) {

        // 检查数据是否为空，若为空则直接返回
        if (data == null || data.isEmpty()) {
            return;
        }


        // 获取与指定键关联的服务对象，如果服务不存在，则创建一个HRBaseServiceHelper
        ITSCBaseDomainService domainService = serviceMap.get(key.toLowerCase(Locale.ROOT));
        HRBaseServiceHelper serviceHelper=null;
        // Entity names missing from serviceMap are served by a plain HRBaseServiceHelper for that
        // entity.
        if(domainService==null){
            serviceHelper = createHRBaseServiceHelper(key.toLowerCase(Locale.ROOT));
        }
        // One id is reserved per input entry up front. Skipped null items leave their ids unused,
        // because i only advances when a new object is created.
        long[] ids = DB.genGlobalLongIds(data.size());
        // 遍历数据列表，为每个数据项生成一个新的动态对象并设置属性
        int i=0;
        for (Map<String, Object> item : data) {
            if (item == null) {
                continue;
            }
            // 初始化空的动态对象
            DynamicObject dyn;
            if (updateData != null) {
                // 如果有更新数据，直接使用它
                dyn = updateData;
            } else {
                // 否则，根据服务对象是否存在，生成一个新的空动态对象
                if (domainService != null) {
                    dyn = domainService.generateEmptyDynamicObject();
                } else {
                    dyn = serviceHelper.generateEmptyDynamicObject();
                }
                // 设置动态对象的ID
                dyn.set("id", ids[i]);
                i++;
            }

            // 如果是候选人数据，处理头像图片的URL，转换为可访问的直接链接
            if(HRStringUtils.equalsIgnoreCase(key,"tsrsc_candidate")) {
                // A candidate's headsculpture URL is downloaded into the image file service and
                // replaced in the input map by the stored path, so the copy below stores the path.
                // The file name is a random UUID without an extension, so uploadImage takes the
                // extension from Content-Type.
                Object headsculpture=item.get("headsculpture");
                if (headsculpture!=null&&HRStringUtils.isNotEmpty((String) headsculpture)) {
                    String fileName= UUID.randomUUID().toString();
                    String path = uploadImage((String) headsculpture,fileName,dyn.getLong("id"),0);
                    item.put("headsculpture",path);
                }
            }
            // 复制源数据到新的动态对象中，仅复制目标对象中存在的字段
            copyValidMapProperties(item, dyn);

            // 设置与父对象的关联
            dyn.set(relationKey, parentObjectId);

            // 将处理后的动态对象添加到目标列表中
            targetList.add(dyn);
        }

    }

    /**
     * 保存所有数据
     *
     * 本方法负责将映射不同实体数据类型的数据映射（dataMap）中的数据保存到数据库中
     * 它通过使用OperationServiceImpl来执行保存操作，并确保每条数据的保存都是基于一定的权限和条件
     * 此外，它还更新了特定记录的修改者信息
     *
     * @param dataMap 数据映射，键为实体数据类型，值为实体数据的列表
     * @param data 原始数据映射，用于获取特定记录的修改者信息
     */
    private void saveAllData(Map<String, List<DynamicObject>> dataMap, Map<String, List<Map<String, Object>>> data) {
        OperationServiceImpl operationService = createOperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        // isfrombatch is passed to every save in this method, in addition to ishasright.
        operateOption.setVariableValue("isfrombatch", Boolean.TRUE.toString());

        // 遍历数据映射，对每个实体数据类型的数据进行保存操作
        dataMap.forEach((dataType, dataList) -> {
            if (dataList == null || dataList.isEmpty()) {
                return;
            }
            LOG.info("saveAllData dataType {} ,dataList{}", dataType, dataList.size());
            // 对于非候选人实体的数据，进行保存操作
            if (!dataType.equalsIgnoreCase("tsrsc_candidate")) {
                // The candidate is skipped because processCandidateEntry already saved it. Every
                // other entity is saved in its own call, in the HashMap's iteration order, so no
                // order between entities can be relied on.
                OperateOption opt = operateOption;
                // Education rows get their own option set, so autoSetHighestDegree is passed only
                // to their save.
                if ("tsrsc_caneduexp".equalsIgnoreCase(dataType)) {
                    opt = OperateOption.create();
                    opt.setVariableValue("ishasright", Boolean.TRUE.toString());
                    opt.setVariableValue("isfrombatch", Boolean.TRUE.toString());
                    opt.setVariableValue("autoSetHighestDegree", Boolean.TRUE.toString());
                }
                String resultStr = operationService.invokeOperation("save", dataList.toArray(new DynamicObject[0]), opt);
                // Same error convention as in processCandidateEntry: a non-empty eighth element of
                // the result's data array aborts the remaining saves with that text.
                JSONArray dataArray = JSONObject.parseObject(resultStr).getJSONArray("data");
                if (dataArray != null && dataArray.size() > 7 && HRStringUtils.isNotEmpty(dataArray.getString(7))) {
                    throw new KDBizException(new ErrorCode("saveAllData.error", dataArray.getString(7)));
                }
            }
        });

        // 获取修改者信息，如果未提供，则使用当前用户ID
        Long modifier = (Long) data.get("tsrsc_appfile").get(0).get("modifier");
        // The modifier comes from the first tsrsc_appfile input map and must be a Long; when it is
        // absent, the current user is used.
        if(modifier==null){
            modifier=UserServiceHelper.getCurrentUserId();
        }

        // 更新特定应用文件的修改者信息
        long id = dataMap.get("tsrsc_appfile").get(0).getLong("id");
        // The modifier is written by direct SQL after the save operations, so it replaces whatever
        // modifier those saves recorded on the file.
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE t_tsrsc_appfile SET fmodifierid = ")
                .append(modifier)
                .append(" WHERE fid = ")
                .append(id);
        // The statement runs against the database route configured for the tsrsc_appfile entity.
        String dbRouteKey = ORM.create().getDataEntityType("tsrsc_appfile").getDBRouteKey();
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        DB.execute(dbRoute, sql.toString());
    }

    /**
     * Deletes all rows of entity key whose relationKey equals relationId, through the mapped
     * domain service or a plain HRBaseServiceHelper. A null id or empty key does nothing. Any
     * failure is logged and rethrown as a KDBizException with a generic localized message that
     * does not include the cause's message.
     */
    private void deleteRelatedDataByCandidateId(String relationKey, Long relationId, String key) {
        // 检查候选人ID和键是否有效
        if (relationId == null || HRStringUtils.isEmpty(key)) {
            return;
        }

        try {
            // 创建查询条件，筛选出与候选人ID关联的数据
            QFilter filter = createQFilter(relationKey, "=", relationId);
            ITSCBaseDomainService domainService = serviceMap.get(key.toLowerCase(Locale.ROOT));
            if (domainService == null) {
                HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper(key.toLowerCase(Locale.ROOT));
                serviceHelper.deleteByFilter(new QFilter[]{filter});
            } else {
                domainService.deleteByFilter(new QFilter[]{filter});
            }
        } catch (Exception e) {
            LOG.error("删除关联数据失败，relationKey: {}, candidateId: {}", relationKey, relationId, e);
            throw new KDBizException(new ErrorCode("delete.related.data.error", ResManager.loadKDString("删除关联数据失败: ", "AppfileApplicationServiceImpl_3", "tsc-tsrsc-business")));
        }
    }


    /**
     * 上传文件方法
     * <p>
     * 本方法通过HTTP请求从指定URL下载文件，并将其保存到BOS服务器上如果连接超时，
     * 它最多将尝试重新上传三次
     * <p>
     * 文件名不含扩展名时，从响应头中获取文件名或扩展名。
     *
     * @param params 包含上传文件所需参数的HashMap，如文件URL、文件名和主题ID
     * @param index  重试次数的索引，用于控制重试的逻辑
     * @return 包含路径、文件名和文件大小的结果，无法保存时返回null
     */
    public static Map<String,Object> upLoadFile(HashMap<String, Object> params, int index) {
        // Becomes null only when the response has no body or no usable file name is found. Other
        // failures return a map whose path is empty, and saveAttachments then ignores it.
        HashMap<String, Object> resultMap = new HashMap<>();
        //定义需要上传的文件url路径以及需要保存的文件名称以及主题ID
        String urlStr = (String) params.get("urlStr");
        // pkId must be present in params as a Long; a missing value fails at this unboxing cast
        // before any download starts.
        long pkId = (long) params.get("pkId");
        String fileName = (String) params.get("fileName");
        String appId = (String) params.get("appId");
        String formId = (String) params.get("formId");
        long fileSize = 0;
        if (HRStringUtils.isEmpty(urlStr)) {
            return null;
        }
        LOG.info("AttachmentUtil.upLoadFile.urlStr:{}", urlStr);
        //定义输入输出流
        InputStream inputStream = null;
        HttpGet httpGet = null;
        ByteArrayOutputStream buffer = null;
        InputStream streamForSave = null;
        String path = "";
        try {
            HttpClient httpClient = HttpClientUtils.wrapperHttpClient(10000, 600000);
            URL url = new URL(urlStr);
            httpGet = new HttpGet(url.toURI());
            httpGet.setHeader("User-Agent",  USER_AGENT);
            // In Apache HttpClient's RequestConfig these values are milliseconds: 10 seconds each
            // to connect and to obtain a connection, and 10 minutes of read timeout, with
            // redirects followed.
            RequestConfig requestConfig = RequestConfig
                    .custom()
                    .setConnectTimeout(10000)
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(600000)
                    .setRedirectsEnabled(true)
                    .build();

            httpGet.setConfig(requestConfig);
            HttpResponse response = httpClient.execute(httpGet);
            LOG.info("AttachmentUtil.upLoadFile#response={}", response);
            inputStream = response.getEntity().getContent();
            if (ObjectUtils.isEmpty(inputStream)) {
                resultMap=null;
            }else {
                buffer = new ByteArrayOutputStream();
                // When the server sends Content-Length, that length is returned and the stream is
                // left unread, so buffer stays empty. Otherwise the whole body is read into buffer
                // and counted.
                fileSize = getFileSize(response, inputStream, buffer);
                LOG.info("AttachmentUtil.upLoadFile#fileSize={}", fileSize);
                // An empty buffer means the original stream is saved directly; a filled buffer is
                // replayed from memory. An empty body without Content-Length also leaves buffer
                // empty, so the already exhausted stream is used.
                streamForSave = buffer.size() > 0 ? new ByteArrayInputStream(buffer.toByteArray()) : inputStream;

                //获取临时上传对象
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // A name without a usable extension is completed from the response.
                // Content-Disposition supplies a whole file name; without it, Content-Type
                // supplies an extension that is appended. Example: name "cv" with Content-Type
                // "application/pdf; charset=x" becomes "cv.pdf".
                if (noContainDot(fileName)) {
                    //判断fileName参数的值中如果没有"."则取得下载链接返回字段中的文件名称
                    Header header = response.getFirstHeader("Content-Disposition");
                    if (header == null) {
                        Header contentTypeHeader = response.getFirstHeader("Content-Type");
                        if(contentTypeHeader!=null){
                            //    application/msword;charset=GBK
                            String fullContentType=contentTypeHeader.getValue();
                            LOG.info("upLoadFile Content-Type:{}", fullContentType);
                            String baseType=fullContentType.split(";")[0].trim();
                            LOG.info("baseType:{}",baseType);
                            String extension = mapMimeToExtension(baseType);
                            LOG.info("extension:{}", extension);
                            if (HRStringUtils.isEmpty(extension)) {
                                // resultMap is cleared but the flow continues. The unchanged name
                                // then fails the dot check below as well, so nothing is stored.
                                resultMap=null;
                            }
                            fileName = fileName + extension;
                        }else {
                            LOG.info("not Content-Type");
                        }
                    } else {
                        String headerDisposition = header.getValue(); // 例如：attachment;filename="example.txt"
                        // extractFilename may return null, which the next check treats as
                        // unusable.
                        fileName = extractFilename(headerDisposition);
                    }
                    // The file is stored only when the final name has a real extension; otherwise
                    // resultMap is null and the caller writes no attachment row.
                    if (!HRStringUtils.isEmpty(fileName) && !noContainDot(fileName)) {
                        //保存临时上传并调用影像服务的上传方法
                        String tempUrl = tempFileCache.saveAsUrl(fileName, streamForSave, 7200);
                        path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkId, fileName);
                    } else {
                        resultMap=null;
                    }
                } else {
                    //保存临时上传并调用影像服务的上传方法
                    String tempUrl = tempFileCache.saveAsUrl(fileName, streamForSave, 7200);
                    path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkId, fileName);
                }
                LOG.info("AttachmentUtil.upLoadFile.path：{}", path);
            }
        } catch (ConnectException ce) {
            LOG.error("AttachmentUtil.Connection timed out", ce);
            //如果出现超时，则重新上传重新调用一次upLoadFile方法；但不超过3次。
            if (index < 3) {
                // Only ConnectException is retried, with the same params. Starting from index 0
                // this allows three retries, four attempts in all; after the last one the method
                // falls through and returns a map with an empty path.
                return upLoadFile(params, index + 1);
            }
        } catch (Exception ex) {
            //捕获异常并记录日志
            LOG.error("AttachmentUtil.upLoadFile.Exception", ex);
        } finally {
            //关闭输入流
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    LOG.error("AttachmentUtil.upLoadFile.inputStream.close.error->", ioException);
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ioException) {
                    LOG.error("AttachmentUtil.upLoadFile.buffer.close.error->", ioException);
                }
            }
            if (streamForSave != null) {
                try {
                    streamForSave.close();
                } catch (IOException ioException) {
                    LOG.error("AttachmentUtil.upLoadFile.streamForSave.close.error->", ioException);
                }
            }
            //关闭连接
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }
        // The result carries the possibly completed file name, so the caller names the attachment
        // after it. fileSize is the header length or the counted byte total.
        if(resultMap!=null){
            resultMap.put("path",path);
            resultMap.put("fileName",fileName);
            resultMap.put("fileSize",fileSize);
        }
        return resultMap;
    }

    /**
     * 是否包含"."的判断
     *
     * @param fileName
     * @return 无效的返回true，有效的返回false
     */
    private static boolean noContainDot(String fileName) {
        //参数不为空，且有以下情况之一时返回true
        //1."."出现的位置<=0，表示".xls"这种或者不包含"."
        //2.最后一个"."位于字符串末尾，表示文件没有后缀名
        return HRStringUtils.isNotEmpty(fileName) &&
                (fileName.lastIndexOf(".") <= 0 || fileName.lastIndexOf(".") >= fileName.length() - 1);
    }

    /**
     * Returns the declared Content-Length when it is known and leaves the stream unread. Otherwise
     * it drains the stream in chunks of up to 8192 bytes into buffer and returns the total.
     * Example: no header and a 20000-byte body give reads adding up to 20000, all copied into
     * buffer.
     */
    private static long getFileSize(HttpResponse response, InputStream inputStream, ByteArrayOutputStream buffer) throws IOException {
        long fileSize;//首先尝试从 Content-Length 获取
        HttpEntity entity = response.getEntity();
        long contentLength = entity.getContentLength();
        if (contentLength != -1) {
            return contentLength;
        } else {//若为-1，直接读取数据流计算
            long actualSize = 0;
            byte[] buf = new byte[8192];
            int read;
            while ((read = inputStream.read(buf)) != -1) {
                actualSize += read;
                buffer.write(buf, 0, read);
            }
            fileSize = actualSize;
            return fileSize;
        }
    }

    /*
     * 上传候选人头像图片方法
     *
     * 本方法通过提供的文件URL下载图片，并将其保存到指定的存储位置如果连接超时，
     * 方法具有重试机制，最多尝试三次此方法处理HTTP请求和响应，以及文件的创建和上传过程
     *
     * @param downloadUrl 待下载图片的URL
     * @param fileName 图片文件的名称
     * @param pkId 关联候选人的ID
     * @param index 上传尝试的索引，用于控制重试逻辑
     * @return 图片上传成功后的路径
     */
    public String uploadImage(String downloadUrl, String fileName, Long pkId,int index) {
        // Downloads an image and stores it in the image file service under
        // generateImageRelativePath. Returns the stored path; an empty string when the download
        // fails or has no body; and null when the name lacks an extension and Content-Type maps to
        // none. Unlike upLoadFile, it passes the response stream straight to the file service
        // without buffering it or measuring its size.
        LOG.info("AttachmentUtil.uploadImage.downloadUrl", downloadUrl);
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        String path = "";
        try {
            HttpClient httpClient = HttpClientUtils.wrapperHttpClient(10000, 600000);
            URL url = new URL(downloadUrl);
            HttpGet httpGet = new HttpGet(url.toURI());
            httpGet.setHeader("User-Agent",  USER_AGENT);
            RequestConfig requestConfig = RequestConfig
                    .custom()
                    .setConnectTimeout(10000)
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(600000)
                    .setRedirectsEnabled(true)
                    .build();
            httpGet.setConfig(requestConfig);
            HttpResponse response = httpClient.execute(httpGet);
            LOG.error("AttachmentUtil.upLoadFile.Exception", response.getEntity());
            inputStream = response.getEntity().getContent();
            if (ObjectUtils.isEmpty(inputStream)) {
                return path;
            }
            // Only Content-Type is consulted for a missing extension; Content-Disposition is not
            // read here. Without a Content-Type header, the name is uploaded as it is, with no
            // extension.
            if (noContainDot(fileName)) {
                Header contentTypeHeader = response.getFirstHeader("Content-Type");
                if(contentTypeHeader!=null){
                    //    application/msword;charset=GBK
                    String fullContentType=contentTypeHeader.getValue();
                    LOG.info("upLoadFile Content-Type:{}", fullContentType);
                    String baseType=fullContentType.split(";")[0].trim();
                    LOG.info("baseType:{}",baseType);
                    String extension = mapMimeToExtension(baseType);
                    LOG.info("extension:{}", extension);
                    if (HRStringUtils.isEmpty(extension)) {
                        return null;
                    }
                    fileName = fileName + extension;
                }else {
                    LOG.info("not Content-Type");
                }
            }

            // Each call gets a new random directory, so repeated uploads of the same name do not
            // collide.
            String relativePath = generateImageRelativePath(fileName);
            LOG.info("AttachmentUtil abs + ", relativePath);
            // 获取图片文件服务实例
            FileService fileService = FileServiceFactory.getImageFileService();
            // 创建文件项，包含文件名、相对路径和输入流
            FileItem fileItem = new FileItem(fileName, relativePath, inputStream);
            //上传到bos，获取path
            path = fileService.upload(fileItem);

        } catch (ConnectException ce) {
            LOG.error("AttachmentUtil.Connection timed out", ce);
            //如果出现超时，则重新上传重新调用一次uploadImage方法；但不超过3次。
            if (index < 3) {
                // Same retry rule as upLoadFile: only ConnectException, at most three retries,
                // after which the empty path is returned.
                return uploadImage(downloadUrl, fileName, pkId, index + 1);
            }
        } catch (Exception ex) {
            //捕获异常并记录日志
            LOG.error("AttachmentUtil.upLoadFile.Exception", ex);

        } finally {
            // 关闭输入流
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    LOG.error("AttachmentUtil.upLoadFile.inputStream.close.error->", ioException);
                }
            }
            // 关闭网络连接
            if (null != conn) {
                conn.disconnect();
            }
        }
        return path;
    }

    /**
     * 候选人 头像 获取地址
     * 其地址格式为：
     * /tenantId/accountId/yyyyMM/tsrsc/tsrsc_candidate/images/uuid/fileName
     *
     * @param fileName 文件名
     * @return 图片文件的相对路径
     */
    public static String generateImageRelativePath(String fileName) {
        // 获取当前请求上下文
        String tenantId = RequestContext.get().getTenantId();
        // Needs a request context for the tenant and account. The month segment comes from
        // LocalDate.now() in the JVM's default time zone, and the UUID segment is 32 hex
        // characters once the hyphens are removed.
        String accountId = RequestContext.get().getAccountId();

        // 使用LocalDate获取当前日期
        String yearMonth = LocalDate.now().format(YEAR_MONTH_FORMATTER);

        // 使用UUID生成唯一标识，并移除其中的连字符，以适应文件路径的要求
        String uuid = UUID.randomUUID().toString().replace("-", "");

        // 构建并返回图片文件的相对路径
        return new StringBuilder()
                .append(PATH_SEPARATOR).append(tenantId)// 租户ID
                .append(PATH_SEPARATOR).append(accountId)// 账户ID
                .append(PATH_SEPARATOR).append(yearMonth)// 当前年月
                .append(PATH_SEPARATOR).append(MODULE_PATH)// 模块路径
                .append(PATH_SEPARATOR).append(uuid)// 唯一标识
                .append(PATH_SEPARATOR).append(fileName)// 文件名
                .toString();
    }


    /**
     * 将MIME类型映射到文件扩展名
     *
     * 根据提供的MIME类型，此方法将返回对应的文件扩展名，这对于文件类型检测和处理非常有用
     * 该方法旨在作为一个全面的映射，涵盖了常见的文件类型和其对应的扩展名
     *
     * @param mimeType 文件的MIME类型字符串
     * @return 对应的文件扩展名，如果MIME类型未知或无法确定，则返回空字符串
     */
    private static String mapMimeToExtension(String mimeType) {
        // Matches the exact, case-sensitive base type, so callers first strip parameters and
        // spaces. Example: "image/png; charset=x" becomes "image/png" and gives ".png", while
        // "IMAGE/PNG" gives the empty string.
        switch (mimeType) {
            // 图像文件
            case "image/jpeg":
            case "image/jpg":  return ".jpg";
            case "image/png":  return ".png";
            case "image/gif":  return ".gif";
            case "image/webp": return ".webp";
            case "image/bmp":  return ".bmp";
            case "image/svg+xml": return ".svg";

            // 文档文件
            case "application/msword": return ".doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return ".docx";
            case "application/pdf": return ".pdf";

            // 演示文稿
            case "application/vnd.ms-powerpoint": return ".ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return ".pptx";

            // WPS及表格文件
            case "application/vnd.ms-works":     // WPS文字文档（早期版本）
            // The three WPS types fall through to one shared result.
            case "application/x-wps":            // WPS文字文档（另一种MIME类型）
            case "application/wps":              // WPS文字文档（另一种MIME类型）
                return ".wps";                        // WPS文字文档
            case "application/vnd.ms-excel": return ".xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return ".xlsx";

            // 文本文件
            case "text/plain": return ".txt";

            // 默认情况
            default: return "";
        }
    }

    /**
     * Downloads one remote file through upLoadFile and, when a path comes back, registers it
     * through saveAttachmentInfo as an attachment row of mainEntityId and pkId in the given panel.
     * A failed download leaves no row and raises nothing.
     */
    private void saveAttachments(Map<String, Object> attachmentParam) {
        // 从附件参数中提取主键ID
        long pkId = (long) attachmentParam.get("pkId");
        // 从附件参数中提取下载URL
        String downloadUrl = (String) attachmentParam.get("downloadUrl");
        // 从附件参数中提取附件大小，如果没有提供，则默认为0
        int attachmentsize = attachmentParam.get("attachmentSize") == null ? 0 : (int) attachmentParam.get("attachmentSize");
        // 从附件参数中提取主实体ID
        String mainEntityId = (String) attachmentParam.get("mainEntityId");
        // 从附件参数中提取附件名称
        String attachmentName = (String) attachmentParam.get("attachmentName");
        // 从附件参数中提取附件面板标识
        String attachmentPanel = (String) attachmentParam.get("attachmentAp");

        LOG.info("AddCandidateServiceImpl.saveAttachments, downloadUrl:{}", downloadUrl);

        HashMap<String, Object> params = new HashMap<>();
        //定义需要上传的文件url路径以及需要保存的文件名称以及主题ID
        params.put("urlStr", downloadUrl);
        params.put("pkId", pkId);
        params.put("fileName", attachmentName);
        params.put("appId", "tsrsc");
        params.put("formId", mainEntityId);
        Map<String, Object> resultMap = upLoadFile(params, 0);

        if(resultMap!=null){
            String path = (String) resultMap.get("path");
            // The stored name replaces the requested one, because upLoadFile may have added an
            // extension or taken the name from Content-Disposition.
            attachmentName = (String) resultMap.get("fileName");
            LOG.info("attachment, path{}", path);
            // 检查路径是否不为空
            if (HRStringUtils.isNotEmpty(path)) {
                // An explicit non-zero attachmentSize wins, and 0 falls back to the downloaded
                // size. Example: attachmentSize 0 with a Content-Length of 2048 gives the text
                // "2048".
                String fileSize = attachmentsize == 0 ? String.valueOf(resultMap.get("fileSize")) : String.valueOf(attachmentsize);
                // 准备附件信息参数列表
                HashMap<String, Object> attachmentInfoParam = new HashMap<>();
                attachmentInfoParam.put("path", path);
                attachmentInfoParam.put("formId", mainEntityId);
                attachmentInfoParam.put("businessKey", pkId);
                attachmentInfoParam.put("fileNameWithExt", attachmentName);
                attachmentInfoParam.put("fileSize", fileSize);
                attachmentInfoParam.put("attachmentPanel", attachmentPanel);
                // stageType 0 ends up in the attachment row's filesource field.
                attachmentInfoParam.put("stageType", 0);
                attachmentInfoParam.put("fdescription", attachmentName);
                // 保存附件信息到数据库
                saveAttachmentInfo(attachmentInfoParam);
                LOG.info("attachmentName already save2bas_attachment, attachmentName{}", attachmentName);
            }
        }
    }


    /**
     * 从Content-Disposition字符串中提取文件名
     *
     * @param contentDisposition Content-Disposition字符串
     * @return 提取到的文件名，如果无法提取则返回null
     */
    public static String extractFilename(String contentDisposition) {
        // 检查输入是否为空
        if (contentDisposition == null) {
            return null;
        }
        // 尝试匹配filename*格式（支持RFC 5987规范）
        Pattern pattern = Pattern.compile("filename\\*=(?:utf-8'')([^;]+)", Pattern.CASE_INSENSITIVE);
        // The extended form matches only with a literal utf-8'' prefix, in any letter case, and
        // its value runs to the next semicolon. Example: filename*=UTF-8''a%20b.pdf decodes to "a
        // b.pdf".
        Matcher matcher = pattern.matcher(contentDisposition);
        try {
            // 如果找到filename*格式
            if (matcher.find()) {
                String encoded = matcher.group(1);
                String decoded = URLDecoder.decode(encoded, "UTF-8");
                return sanitizeFilename(decoded);
            }
            // 尝试匹配传统filename格式
            pattern = Pattern.compile("filename=\"?([^\"]+)\"?", Pattern.CASE_INSENSITIVE);
            // The plain form takes everything up to the next double quote and is URL-decoded as
            // well, so a "+" becomes a space: filename="a+b.pdf" yields "a b.pdf". A malformed
            // percent sequence throws IllegalArgumentException, which this method does not catch.
            matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                String filename = matcher.group(1);
                // 尝试URL解码（以防文件名已编码）
                String decoded = URLDecoder.decode(filename, "UTF-8");
                return sanitizeFilename(decoded);
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("extractFilename", e);
            throw new KDBizException(new ErrorCode("extractFilename", e.getMessage()));
        }
        // Null when neither form is present.
        return null;
    }

    /**
     * 清理文件名，移除潜在的危险字符和路径
     * @param filename 原始文件名
     * @return 清理后的文件名
     */
    private static String sanitizeFilename(String filename) {
        // Removes every "../" and "..\" sequence, then leading slashes and backslashes, and then
        // keeps only the part after the last separator. Example: "docs/sub/report.pdf" gives
        // "report.pdf", and "/" leaves an empty string, which becomes "unnamed".
        if (filename == null) {
            return null;
        }
        // 移除潜在的路径遍历字符
        String sanitized = filename.replaceAll("\\.\\./", "")
                .replaceAll("\\.\\.\\\\", "");
        // 移除开头的斜杠或反斜杠
        sanitized = sanitized.replaceAll("^[/\\\\]+", "");
        // 如果是完整路径，只取文件名部分
        int lastSeparator = Math.max(
                sanitized.lastIndexOf('/'),
                sanitized.lastIndexOf('\\'));
        if (lastSeparator >= 0) {
            sanitized = sanitized.substring(lastSeparator + 1);
        }
        // 处理空文件名
        if (HRStringUtils.isEmpty(sanitized)) {
            return "unnamed";
        }
        return sanitized;
    }

    /**
     * Inserts one bos_attachment row in its own new transaction, linking a stored file path to a
     * form id and a business key. Values are read from the map by name; businessKey must be a
     * Long, fileSize a String and stageType an Integer, or the casts fail. Any save failure rolls
     * back and is rethrown as a KDBizException.
     */
    public void saveAttachmentInfo(Map<String, Object> attachmentInfoParam) {
        String path = (String) attachmentInfoParam.get("path");
        String formId = (String) attachmentInfoParam.get("formId");
        Long businessKey = (Long) attachmentInfoParam.get("businessKey");
        String fileNameWithExt = (String) attachmentInfoParam.get("fileNameWithExt");
        String fileSize = (String) attachmentInfoParam.get("fileSize");
        String attachmentPanel = (String) attachmentInfoParam.get("attachmentPanel");
        Integer stageType = (Integer) attachmentInfoParam.getOrDefault("stageType", 0);
        String fdescription = (String) attachmentInfoParam.get("fdescription");
        try (TXHandle required = TX.requiresNew()) {
            try {
                HRBaseServiceHelper baseServiceHelper = createHRBaseServiceHelper("bos_attachment");
                DynamicObject attachment = baseServiceHelper.generateEmptyDynamicObject();
                // The generated id is also written, as text, into FNUMBER.
                long longId = ID.genLongId();
                attachment.set("id", longId);
                //附件ID
                attachment.set("FNUMBER", String.valueOf(longId));
                //业务单据标识
                attachment.set("FBillType", formId);
                //业务数据主键
                attachment.set("FInterID", String.valueOf(businessKey));
                //修改时间
                attachment.set("FModifyTime", new Date());
                //创建时间
                attachment.set("fcreatetime", new Date());
                //附件别名
                attachment.set("FaliasFileName", fileNameWithExt);
                //附件名称
                attachment.set("FAttachmentName", fileNameWithExt);
                //附件扩展名定义
                attachment.set("FExtName", fileNameWithExt.substring(fileNameWithExt.lastIndexOf('.') + 1));
                //附件大小
                attachment.set("FATTACHMENTSIZE", fileSize);
                //附件创建人
                attachment.set("FCREATEMEN", TSCRequestContext.getUserId());
                //附件业务分类标识
                attachment.set("fattachmentpanel", attachmentPanel);
                //附件在附件服务器中的ID
                attachment.set("FFileId", path);
                //附件来源
                attachment.set("filesource", stageType);
                // The stored extension is the text after the last dot, so "cv.pdf" gives "pdf". A
                // name without a dot is stored whole, because lastIndexOf returns -1 and the
                // substring starts at 0.
                baseServiceHelper.saveOne(attachment);
            } catch (Exception e) {
                required.markRollback();
                LOG.error("process appfile error", e);
                throw new KDBizException(new ErrorCode("AppfileService.error", e.getMessage()));
            }
        }
    }

    /**
     * 将附件面板中的附件保存到指定实体数据
     */
    @Override
    public void saveAttachmentToEntity(IFormView view, String attachmentKey, Long pkId) {
        // attachmentKey only selects the panel control to read; the upload below always targets
        // the "attachmentpanel" key of the view's entity.
        AttachmentPanel attachmentPanel = view.getControl(attachmentKey);
        String entityId = view.getEntityId();
        List<Map<String, Object>> returnData = attachmentPanel.getAttachmentData();
        for (Map<String, Object> map : returnData) {
            String url = (String) map.get("url");
            String name = (String) map.get("name");
            // Temp-file URLs, recognised by their tempfile download path, are first uploaded to
            // the attachment file service, so the record stores the file-service path instead of
            // the temp URL.
            if (url.contains("tempfile/download.do?configKey")) {
                url = uploadTempfile(url, name);
                map.put("url", url);
            }
            // creator and modifytime, in epoch milliseconds, are added to each map before the
            // whole list is uploaded in one call.
            map.put("creator", UserServiceHelper.getCurrentUserId());
            map.put("modifytime", new Date().getTime());
        }
        // 使用pkId上传附件
        AttachmentServiceHelper.upload(entityId, pkId, "attachmentpanel", returnData);
    }

    /**
     * 上传临时文件方法
     *
     * 本方法的目的是将一个临时文件上传到附件文件服务，并返回文件的下载链接
     *
     * @param url 临时文件的URL，用于定位临时文件
     * @param name 文件名称
     * @return 返回文件的下载链接
     */
    private String uploadTempfile(String url, String name) {
        // 获取临时文件缓存
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 尝试获取临时文件的输入流
        InputStream in = cache.getInputStream(url);
        // The stream is closed in finally whether or not the upload succeeds; a failed upload
        // propagates to the caller.
        try {
            // 获取附件文件服务实例
            FileService service = FileServiceFactory.getAttachmentFileService();
            // 获取请求上下文中的租户ID和账户ID
            RequestContext requestContext = RequestContext.get();
            // A random UUID without hyphens is passed into the storage path, so files with the
            // same name get separate paths.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // 构造文件的路径参数
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name
            );
            FileItem fileItem = new FileItem(name, pathParam, in);
            // 使用文件服务上传文件项
            return service.upload(fileItem);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.error("uploadTempfile close error", e);
                }
            }
        }
    }

    /**
     *
     * @param pageId 页面id
     * @param attachmentData 附件数据
     * @param model 从模型保存数据
     */
    @Override
    public void saveAppFileByAI(String pageId, List<Map<String, Object>> attachmentData,  DynamicObject model) {
        // Empty attachment data is rejected before the page id is checked.
        if (attachmentData.size() == 0) {
            throw new KDBizException(new ErrorCode("saveAppFileAndAttachmentByAI", ResManager.loadKDString("请先上传附件。", "AppFileBacthEditPlugin_0", "tsc-tsrsc-formplugin")));
        }
        // 候选人及附件信息映射表，用于存储每个候选人的附件信息
        Map<Long, String> candidateAttMap = new HashMap<>(16);
        // Attachments are indexed by uid, and duplicates keep the first map. Each analysis row's
        // attachmentuid is looked up here later.
        Map<String, Map<String, Object>> uidMap = attachmentData.stream().collect(
                Collectors.toMap(
                        map -> (String) map.get("uid"),  // 提取每个Map中的 "uid" 作为 key
                        map -> map,            // 将整个 Map 作为 value
                        (existing, replacement) -> existing  // 合并函数，保留第一个出现的 Map
                )
        );
        HRBaseServiceHelper helper =createHRBaseServiceHelper("tsrsc_rsmanalysis");
        // 构建查询条件，以获取特定页面的分析数据
        if (HRStringUtils.isEmpty(pageId)) {
            throw new KDBizException(new ErrorCode("endOperationTransaction", ResManager.loadKDString("页面已过期，请重新刷新页面。", "AppfileApplicationServiceImpl_4", "tsc-tsrsc-business")));
        }
        QFilter qFilter = createQFilter("pageId", "=", pageId);
        // 加载符合条件的动态对象数组
        DynamicObject[] dynamicObjects=helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // When the page has analysis rows, each row becomes a candidate with sub-tables through
        // saveResumeAndAtt, and each successful candidate then gets an application file. When it
        // has none, saveAttachmentByData turns the attachments into bare application files.
        if(dynamicObjects!=null&&dynamicObjects.length>0){
            try {
                // 遍历每个候选人数据，执行保存操作
                for (DynamicObject data : dynamicObjects) {
                    // rsmId 0 makes every analysis row create a new candidate. Failed rows are
                    // left out of candidateAttMap and so get no application file.
                    OperationResult result = saveResumeAndAtt(data, 0);
                    if (result.isSuccess()) {
                        // 如果保存成功，记录候选人ID及相关附件信息
                        // note 这个getSuccessPkIds 是标准简历的id 而不是分析简历的id
                        Long successId = (Long) result.getSuccessPkIds().get(0);
                        candidateAttMap.put(successId, data.getString("attachmentuid"));
                    }
                }
            } catch (Exception e) {
                // 异常捕获，记录错误日志并抛出业务异常
                LOG.info("saveAppFileAndAttachmentByAI:{}", e.getMessage());
                // An exception from any row ends the batch here and is rethrown with its message.
                throw new KDBizException(new ErrorCode("endOperationTransaction", e.getMessage()));
            }
            //创建应用文件，附件入中间表，创建联系信息，求职意向，面试评价
            // 定义各个数据实体类型的列表
            List<DynamicObject> appfiles = new ArrayList<>(10); // 应用文件列表
            List<DynamicObject> intentionList = new ArrayList<>(10); // 求职意向列表
            List<DynamicObject> interviewevalList = new ArrayList<>(10); // 面试评价列表
            List<DynamicObject> contactInfoList = new ArrayList<>(10); // 联系信息列表

            // 加载候选人信息
            DynamicObject[] candidates = candidateApplicationService.getMajorDomainService().loadDynamicObjectArray(
                    new QFilter[]{createQFilter("id", "in", candidateAttMap.keySet().toArray())}
            );

            // 加载联系信息
            DynamicObject[] canContacts = candidateApplicationService.getCancontactInfoDomainService().loadDynamicObjectArray(
                    new QFilter[]{createQFilter("candidate", "in", candidateAttMap.keySet().toArray())}
            );

            // 加载求职意向
            DynamicObject[] intentions = candidateApplicationService.getIntentionDomainService().loadDynamicObjectArray(
                    new QFilter[]{createQFilter("candidate", "in", candidateAttMap.keySet().toArray())}
            );

            // 将候选人 转成map 这个key是标准的id
            Map<Long, DynamicObject> candidateMap = Arrays.stream(candidates).collect(Collectors.toMap(
                    key -> key.getLong("id"),
                    value -> value,
                    (existing, replacement) -> existing
            ));

            // 将联系信息转换为Map
            Map<Long, DynamicObject> canContactMap = Arrays.stream(canContacts).collect(Collectors.toMap(
                    key -> key.getDynamicObject("candidate").getLong("id"),
                    value -> value,
                    (existing, replacement) -> existing
            ));

            // 将求职意向转换为Map
            Map<Long, DynamicObject> intentionMap = Arrays.stream(intentions).collect(Collectors.toMap(
                    key -> key.getDynamicObject("candidate").getLong("id"),
                    value -> value,
                    (existing, replacement) -> existing
            ));
            // One id is reserved per successful candidate. Ids are only consumed for candidates
            // found with a matching attachment, so any left over go unused.
            long[] ids = DB.genGlobalLongIds(candidateAttMap.size());
            // 遍历候选人附件信息，创建相应的应用文件
            int i=0;
            for (Map.Entry<Long, String> entry : candidateAttMap.entrySet()) {
                Long candidateId = entry.getKey();
                String uid = entry.getValue();
                Map<String, Object> attachMap = uidMap.get(uid);
                DynamicObject candidate = candidateMap.get(candidateId);
                // A candidate that could not be reloaded, or whose attachment uid is not in the
                // input, gets no application file.
                if(candidate!=null&&attachMap!=null){
                    long id = ids[i];
                    DynamicObject appFileDyn = getMajorDomainService().generateEmptyDynamicObject();
                    // The application file starts as a copy of the form model; candidate, name,
                    // id, creator, status and data source are then overwritten.
                    HRDynamicObjectUtils.copy(model, appFileDyn);
                    appFileDyn.set("candidate", candidate);
                    appFileDyn.set("name", candidate.get("name"));
                    appFileDyn.set("id", id);
                    appFileDyn.set("creator", RequestContext.get().getCurrUserId());
                    appFileDyn.set("applstatus", 1);
                    appFileDyn.set("initdatasource", "0");
                    appfiles.add(appFileDyn);
                    // The candidate is pointed back at the new file and saved with the other
                    // loaded candidates below.
                    candidate.set("appfileid", id);
                    // Contact and intention rows are created only when the candidate has none yet,
                    // while an interview-evaluation row is always created for the new file.
                    if (canContactMap.get(candidateId) == null) {
                        DynamicObject contactInfo = candidateApplicationService.getCancontactInfoDomainService().generateEmptyDynamicObject();
                        contactInfo.set("candidate", candidateId);
                        contactInfoList.add(contactInfo);
                    }
                    if (intentionMap.get(candidateId) == null) {
                        DynamicObject intention = candidateApplicationService.getIntentionDomainService().generateEmptyDynamicObject();
                        intention.set("candidate", candidateId);
                        intentionList.add(intention);
                    }
                    DynamicObject intervieweval = candidateApplicationService.getInterviewevalDomainService().generateEmptyDynamicObject();
                    intervieweval.set("appfile", id);
                    interviewevalList.add(intervieweval);
                    String url = (String) attachMap.get("url");
                    String name = (String) attachMap.get("name");
                    // 处理临时文件链接
                    if (url.contains("tempfile/download.do?configKey")) {
                        url = uploadTempfile(url, name);
                        attachMap.put("url", url);
                    }
                    // 上传附件信息
                    attachMap.put("creator", UserServiceHelper.getCurrentUserId());
                    attachMap.put("modifytime", new Date().getTime());
                    // The resume is attached to the new file id under the origresume panel of
                    // tsrsc_appfilesocial before the file row itself is saved below.
                    AttachmentServiceHelper.upload("tsrsc_appfilesocial", id, "origresume", Collections.singletonList(attachMap));
                    i++;
                }
            }
            // 执行数据保存操作
            OperationServiceImpl operationService = createOperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            // Saves run one entity at a time in this order: files, candidates, contacts,
            // intentions, evaluations.
            operationService.localInvokeOperation("save", appfiles.toArray(new DynamicObject[0]), operateOption);
            // candidateMap holds every loaded candidate, so all of them are saved, including any
            // that got no application file above.
            operationService.localInvokeOperation("save", candidateMap.values().toArray(new DynamicObject[0]), operateOption);
            if (contactInfoList.size() > 0) {
                operationService.localInvokeOperation("save", contactInfoList.toArray(new DynamicObject[0]), operateOption);
            }
            if (intentionList.size() > 0) {
                operationService.localInvokeOperation("save", intentionList.toArray(new DynamicObject[0]), operateOption);
            }
            operationService.localInvokeOperation("save", interviewevalList.toArray(new DynamicObject[0]), operateOption);
        }else {
            saveAttachmentByData(attachmentData,model);
        }
    }

    /**
     * Creates one application file per uploaded attachment, each a copy of model named after its
     * attachment, and saves them together. Each file's resume is attached only when the save
     * reports that file's id as successful.
     */
    @Override
    public void saveAttachmentByData(List<Map<String, Object>> returnData,DynamicObject model) {
        List<DynamicObject> appFiles = new ArrayList<>(returnData.size());
        // Ids are reserved before the size check; an empty list reserves none and then fails
        // below.
        long[] ids = DB.genGlobalLongIds(returnData.size());
        Map<Long, List<Map<String, Object>>> urlMap = new HashMap<>(16);
        if (returnData.size() > 0) {
            int i = 0;
            for (Map<String, Object> map : returnData) {
                long id = ids[i];
                DynamicObject appFileDyn = getMajorDomainService().generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(model, appFileDyn);
                // The name is the text before the first dot: "cv.final.pdf" gives "cv". A base
                // name longer than 100 characters is cut to its first 99. A name starting with a
                // dot, such as ".pdf", gives an empty name.
                String[] names = ((String) map.get("name")).split("\\.");
                // 名称长度超过100时需要截取
                String name = names[0].length() > 100 ? names[0].substring(0, 99) : names[0];
                appFileDyn.set("name", name);
                appFileDyn.set("id", id);
                appFileDyn.set("creator", RequestContext.get().getCurrUserId());
                appFileDyn.set("applstatus", 1);
                appFileDyn.set("initdatasource", "0");
                appFiles.add(appFileDyn);
                // Every id is new, so each list ends up holding a single attachment map.
                if (urlMap.get(id) == null) {
                    urlMap.put(id, new ArrayList<>());
                }
                String url = (String) map.get("url");
                if (url.contains("tempfile/download.do?configKey")) {
                    url = uploadTempfile(url, (String) map.get("name"));
                    map.put("url", url);
                }
                map.put("creator", UserServiceHelper.getCurrentUserId());
                map.put("modifytime", new Date().getTime());
                urlMap.get(id).add(map);
                i++;
            }
            OperationServiceImpl operationService = createOperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            OperationResult result = operationService.localInvokeOperation("save", appFiles.toArray(new DynamicObject[0]), operateOption);
            if (result.isSuccess()) {
                List<Object> pkIds = result.getSuccessPkIds();
                for (Object pkId : pkIds) {
                    // Success keys are cast to long, so they must come back as Long values; files
                    // that failed to save get no attachment.
                    if (urlMap.get((long) pkId) != null) {
                        AttachmentServiceHelper.upload("tsrsc_appfilesocial", pkId, "origresume", urlMap.get((long) pkId));
                    }
                }
            }
        } else {
            throw new KDBizException(new ErrorCode("saveAppFileAndAttachment", ResManager.loadKDString("请先上传附件。", "AppFileBacthEditPlugin_0", "tsc-tsrsc-formplugin")));
        }
    }

    /**
     * Package-private factory through which this class obtains its HRBaseServiceHelper instances,
     * so a subclass in the same package can substitute them.
     */
    HRBaseServiceHelper createHRBaseServiceHelper(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /**
     * Package-private factory for the operation service used by every save operation in this
     * class.
     */
    OperationServiceImpl createOperationServiceImpl() {
        return new OperationServiceImpl();
    }

    /**
     * Package-private factory that builds the query filters used throughout this class.
     */
    QFilter createQFilter(String field, String op, Object value) {
        return new QFilter(field, op, value);
    }

    /**
     * Package-private factory for the collections that the sub-table savers fill and pass to
     * operationSaveDyc.
     */
    DynamicObjectCollection createDynamicObjectCollection() {
        return new DynamicObjectCollection();
    }

}
