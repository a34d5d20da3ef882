/*
 * Turns offer letter rich text into a PDF and attaches it to the current form's entity. The chain
 * runs from addOfferLetterPdf through mokaGenerateLetterAttachment to generatePdfFile. That step
 * picks the content, gathers variable values into the form's custom params, substitutes them with
 * getTemplateContent, forces a single font-family and cleans the markup with convertBase64Image,
 * which also inlines images as base64. generateOfferLetterPdfByContent then renders the HTML with
 * Flying Saucer. pdfUpLoadFile optionally password-protects the bytes and passes them through the
 * temp cache into the attachment field. A separate helper substitutes variables through
 * EmailMessageParser. The package-private factory methods at the
 * end create most collaborators.
 */
package kd.tsc.tsrsc.business.application.service.impl;

import com.google.common.base.Splitter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.IFormView;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.control.RichTextEditor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.image.ImgFileService;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.CfgMsgFormService;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.EmailMessageParser;
import kd.tsc.tsrbd.business.domain.config.service.DicConfigHelper;
import kd.tsc.tsrbd.business.infrastructure.client.keyword.IKeywordMappingService;
import kd.tsc.tsrbd.business.infrastructure.client.login.IHrGuestUrlService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferLetterApplicationService;
import kd.tsc.tsrsc.common.util.OfferLetterResourceRetriever;
import kd.tsc.tsrsc.common.util.TscFontPath;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Holds no per-instance state; the only fields are static constants plus FONT_PATH, which is
 * resolved once when the class loads.
 */
public class OfferLetterApplicationServiceImpl implements IOfferLetterApplicationService {

    private static final Log LOG = LogFactory.getLog(OfferLetterApplicationServiceImpl.class);
    /**
     * Resolved once at class load and registered with the renderer in addition to the fonts from
     * configureFonts; a null result only skips that extra registration.
     */
    private static String FONT_PATH = TscFontPath.getFontPath("MSYH.TTC");
    /**
     * These two characters delimit template variables: getTemplateFields splits on them and
     * addFieldForValue re-adds them.
     */
    private static final char CHAR_LEFT_BRACKETS = '[';
    private static final char CHAR_RIGHT_BRACKETS = ']';
    private static final String LEFT_SPAN = "<span>";
    private static final String RIGHT_SPAN = "</span>";
    /**
     * Wraps variables that have no value, so they show in red when empty fields are kept visible.
     */
    private static final String LEFT_SPAN_COLOR = "<span style=\"color: red;\">";
    private static final String RIGHT_SPAN_COLOR = "</span>";
    // 使用项目内部字体路径
    private static final String CHINESE_FONT_PATH = "/fonts/simsun.ttc";
    // 系统字体路径备选
    private static final String[] SYSTEM_FONT_PATHS = {
            "C:/Windows/Fonts/simsun.ttc",  // Windows 宋体
            "C:/Windows/Fonts/msyh.ttc",     // Windows 微软雅黑
            "/usr/share/fonts/truetype/simsun.ttc"  // Linux
    };



    /**
     * Fallback page for wrapForIText; its single %s receives the fragment, and the body font
     * matches the name that generatePdfFile forces into every inline font-family.
     */
    private static final String DEFAULT_HTML_TEMPLATE =
            "<!DOCTYPE html><html lang=\"en\"><body style=\"font-family: Microsoft YaHei;\">%s</body></html>";

    /**
     * Key passed to DicConfigHelper.getOfferLetterDefault to look up a configured page template
     * that overrides DEFAULT_HTML_TEMPLATE.
     */
    private static final String TEMPLATE_CONFIG_CODE = "offerlettertpl";



    @Override
    public void addOfferLetterPdf( IFormView view, DynamicObject parentDy, String verifyCode ) {
            // mokaGenerateLetterAttachment logs failures raised inside its own try block and
            // rethrows them as a KDException, so they reach this catch as well.
            try {
                // 本地附件增加pdf格式
                mokaGenerateLetterAttachment( view, parentDy, verifyCode );
            } catch (Exception ex) {
                LOG.error( "mokaSendOfferAdvice error -> ", ex );
                // The exception message becomes the error detail, so the caller sees a KDException
                // rather than the raw cause.
                ErrorCode errorCode = new ErrorCode( "pdf is build error", ex.getMessage() );
                throw new KDException( errorCode );
            }
    }

    /**
     * Renders the PDF into memory, copies it into bos in 1 KB chunks and uploads it. A null stream
     * means rendering failed; that is logged and no attachment is added. Any exception is logged
     * and rethrown as a KDException.
     */
    public void mokaGenerateLetterAttachment( IFormView view, DynamicObject parentDy,String verifyCode ) {
        LOG.info("mokaGenerateLetterAttachment begin");
        // The current form's entity receives the attachment, while parentDy supplies the letter
        // content, the variables and the file name.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        InputStream pdfInputStream = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        int len;
        try {
            // 数据装换
            pdfInputStream = generatePdfFile( view, parentDy );
            LOG.info("pdfInputStream success");
            // generateOfferLetterPdfByContent returns null whenever rendering throws, so this
            // check is the only signal of a failed render.
            if (pdfInputStream != null) {
                byte[] bytes = new byte[1024];
                while ((len = pdfInputStream.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
                LOG.info("generateZip success");
                //数据上传文件
                pdfUpLoadFile(dataEntity, parentDy, bos, verifyCode);
                LOG.info("upload success");
            } else {
                LOG.error("pdfInputStream content is null");
            }
        } catch (Exception e) {
            LOG.error("【generateLetterAttachment】 error: ", e);
            throw new KDException(new ErrorCode("pdf is build error", e.getMessage()));
        } finally {
            // 安全关闭资源
            if (pdfInputStream != null) {
                safeCloseInputStream(pdfInputStream);
            }
            if (bos != null) {
                safeCloseOutputStream(bos);
            }
        }
    }

    // 安全关闭输入流的辅助方法
    private static void safeCloseInputStream( InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }

    /**
     * The content source is chosen in order: first the parent view's "emailoffertext" editor if it
     * has non-empty text, then the "offerlettercontent_tag" field of parentDy. Unsaved edits in
     * the parent editor therefore take precedence over the stored content.
     */
    private InputStream generatePdfFile( IFormView view, DynamicObject parentDy ) {
        DynamicObject dataEntity = view.getModel().getDataEntity( true );
        String offerletterRichText;
        if( view.getParentView() != null ) {
            RichTextEditor emailOfferTextControl = view.getParentView().getControl( "emailoffertext" );
            String controlText = emailOfferTextControl != null ? emailOfferTextControl.getText() : null;
            if( ( controlText != null ) && ! controlText.isEmpty() ) {
                offerletterRichText = controlText;
            } else {
                offerletterRichText = parentDy.getString( "offerlettercontent_tag" );
            }
        } else {
            offerletterRichText = parentDy.getString( "offerlettercontent_tag" );
        }

        //自定义参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        LOG.warn("generatePdfFile replaceOfferLetterContent :{}",offerletterRichText);
        // The same scene id selects the variable ids, the keyword values, the amount formatting
        // and the label map below, so the four must stay in step.
        long scene = 1070L;
        List<Long> variableIds = CfgMsgFormService.getCommonVariableIdsBySceneId( scene );
        String entityName = parentDy.getDataEntityType().getName();
        Map<String, String> receiverParam = null;
        // Only offer notices get a link parameter; a missing invalid date falls back to the system
        // maximum date, so the generated link gets no practical expiry.
        if( entityName.equals( "tsrsc_offernotice" )) {
            Date invaliddate = parentDy.getDate( "invaliddate" );
            if( invaliddate == null ) {
                invaliddate = HRDateTimeUtils.getSysMaxDate();
            }
            receiverParam = this.getOfferLetterLinkCustomParam( parentDy.getLong( "id" ), invaliddate );
        }
        // Sub-entities are keyed by entity name. A notice also brings in its linked offer bill
        // through "offerbill_id", and 0 means no bill is linked; a missing bill is only logged.
        Map<String, DynamicObject> subEntityDyMap = new HashMap<>();
        if( "tsrsc_offer".equals(entityName) ) {
            subEntityDyMap.put("tsrsc_offer", parentDy);
        }
        else if( "tsrsc_offernotice".equals(entityName) ) {
            subEntityDyMap.put("tsrsc_offernotice", parentDy);
            long offerbillId = parentDy.getLong("offerbill_id");
            if(offerbillId!=0L){
                HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper("tsrsc_offer");
                DynamicObject offerBillDy = serviceHelper.loadOne(offerbillId);
                if(offerBillDy!=null){
                    subEntityDyMap.put("tsrsc_offer", offerBillDy);
                }else{
                    LOG.warn("offerBillDy is null,TSRSC_OFFERNOTICE:{}",parentDy);
                }
            }
            else{
                LOG.warn("offerbillId is null,TSRSC_OFFERNOTICE:{}",parentDy);
            }
        }
        // Values come back keyed by variable id and are stored under the id's string form,
        // overwriting any custom param with the same key.
        Map<Long, String> variableMap = IKeywordMappingService.getInstance().getKeyWordRepMapWithCustomWithSub( scene, parentDy.getLong( "appfile.id" ), subEntityDyMap,variableIds, receiverParam );
        for( Map.Entry<Long, String> variableMapEntry : variableMap.entrySet() ) {
            customParams.put( variableMapEntry.getKey().toString(), variableMapEntry.getValue() );
        }

        // Runs after the merge so that amount formatting sees the keyword values just added.
        IOfferApplicationService.getInstance().formatAmountVariables( scene, customParams );

        // getTemplateContent inverts this map: its values are matched against bracketed text, and
        // its keys are looked up in customParams.
        Map<String, String> labelVariableMap = CfgMsgFormService.constructLabelVariablesMapNew( scene );
        customParams.put( "URL_REPLACE_FLAG", Boolean.TRUE );
        customParams.put( "clearEmptyFields", "1" );
        customParams.put( "replaceVar", "true" );
        // Passing true drops unresolved variables entirely; for example, "[Bonus]" with no value
        // disappears instead of showing in red.
        String replaceOfferLetterContent = getTemplateContent( offerletterRichText, customParams, labelVariableMap, true);
        // The lazy match replaces each "font-family:...;" declaration up to its first semicolon,
        // so "font-family: SimSun;" becomes "font-family: Microsoft YaHei;". A declaration without
        // a trailing semicolon is left unchanged.
        replaceOfferLetterContent = replaceOfferLetterContent.replaceAll("(font-family:.+?;)", "font-family: Microsoft YaHei;");
        LOG.info("generatePdfFile getTemplateContent end");
        return generateOfferLetterPdfByContent( dataEntity, convertBase64Image( replaceOfferLetterContent ));
    }


    /**
     * Returns null for id 0, and callers pass that null on as the receiver parameter. Otherwise it
     * returns a one-entry map holding the link built from config code "can_offer", the id and the
     * expiry date.
     */
    @Override
    public Map<String, String> getOfferLetterLinkCustomParam(long id, Date invaliddate){
        if (id == 0) {
            return null;
        }

        Map<String, String> receiverParam = new HashMap<>(  );
        //是否启用长短链
        String loginUrl = IHrGuestUrlService.getInstance().getLongToShortUrlByConfig("can_offer",
                String.valueOf(id), invaliddate);

        receiverParam.put( "rese_oflr_oflk", loginUrl );

        return receiverParam;
    }

    /**
     * Cleans rich text before rendering. Empty paragraphs with no child elements are removed, and
     * attachment images whose URL has a query string are replaced by inline base64 data. Empty or
     * null input yields "".
     */
    @Override
    public String convertBase64Image(String detail) {

        //增加图片转base64
        if(HRStringUtils.isEmpty(detail)){
            return "";
        }

        Document doc = Jsoup.parse(detail, "UTF-8");
        Elements paragraphs = doc.select("body").select("p");
        for(Element paragraph:paragraphs){
            String text = paragraph.text();
            Elements children = paragraph.children();
            //处理删除空行的情况
            if("".equals(text)&&children.isEmpty()){
                // getAllElements includes the paragraph itself, so the whole empty paragraph is
                // removed, not just its contents.
                paragraph.getAllElements().remove();
            }

        }
        Elements images = doc.getElementsByTag( "img" );
        for( Element img : images ) {
            String url=img.attr( "src" );
            LOG.info( "convertBase64Image image:{}",url );
            // Only URLs with exactly this PNG data prefix count as already inlined; every other
            // URL goes on to the query-string check.
            if(!url.startsWith("data:image/png;base64,")){
                int index = url.indexOf( '?' );
                // A URL with no query string keeps its src unchanged.
                if( index < 0 ) {
                    img.attr( "src" , url );
                } else {
                    String path = getPath(url);
                    String data= "";
                    try {
                        data = getImageBase64ByIO( path ,true,true);
                    } catch (Exception e) {
                       LOG.error( "convertBase64Image error: ", e );
                    }
                    // If reading fails, data stays "" or holds only the data prefix, so the image
                    // ends up with an empty or contentless src rather than its original URL.
                    img.attr( "src", data );
                }
            }
        }
        // XML syntax makes jsoup write void tags such as img and br self-closed, which keeps the
        // output well-formed for the XHTML renderer.
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        return doc.body().html();
    }
    /**
     * Assumes the URL contains '?'; the only caller checks this. For
     * "/ctx/attachment/downloadImage/a/b.png?t=1" it returns "/a/b.png". Otherwise it returns the
     * value of a "path" query parameter, as in "img?path=abc&v=2" giving "abc", or else the part
     * before '?'.
     */
    private static String getPath(String url) {
        int index = url.indexOf( '?' );
        int downloadImageIndex = url.indexOf( "/attachment/downloadImage" );
        // downloadImageIndex must be greater than 0, so a URL that starts with the download
        // segment falls through to the query-parameter lookup.
        if( downloadImageIndex > 0 ) {
            return url.substring( downloadImageIndex + "/attachment/downloadImage".length(), index );
        }
        String queryString = url.substring( index + 1 );
        String[] params = queryString.split( "&" );
        for( String param : params ) {
            String[] keyValue = param.split( "=" );
            if( "path".equalsIgnoreCase( keyValue[0] ) ) {
                return keyValue[1];
            }
        }
        return url.substring( 0,index );

    }
    /**
     * Reads the whole image into memory and base64-encodes it. When isPrefix is set, the PNG
     * data-URI prefix is always used, whatever the real image type. An IOException is logged and
     * yields empty data.
     */
    public static String getImageBase64ByIO(String url, boolean isPrefix,boolean isPic){
        byte[]  imgByte = new byte[0];
        try {
            try (ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream()) {
                try (InputStream in = getInputStream(url)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        byteArrayOS.write(buffer, 0, len);
                    }

                    // base64编码
                    imgByte = Base64.getEncoder().encode(byteArrayOS.toByteArray());
                }
            }
        } catch (IOException e) {
            LOG.error("getImageBase64ByIO error: ",e);
        }

        if(isPrefix){
            return "data:image/png;base64,"+new String(imgByte, StandardCharsets.UTF_8);
        }
        return new String(imgByte, StandardCharsets.UTF_8);
    }
    /**
     * Decodes and decrypts the path parameter, keeps only the text before the first '&',
     * normalises the result through ImgFileService and opens it from the attachment file service.
     * The caller must close the returned stream.
     */
    private static InputStream getInputStream(String url){
        LOG.info( "getImageBase64ByIO url:{}",url );

        String decryptPath = FilePathUtil.dealPathParam(url);
        decryptPath = AttachmentUrlUtil.decryptPath(decryptPath);
        LOG.info( "getImageBase64ByIO decryptPath:{}",decryptPath );

        if(decryptPath.contains( "&" )){
            String[] split = decryptPath.split( "&" );
            decryptPath = split[0];
        }

        // The resolved real path is only logged for diagnosis; the stream is opened from the
        // dealPath result instead.
        String filePath = FileServiceExtFactory.getImageFileServiceExt().getRealPath(decryptPath);
        LOG.info( "getImageBase64ByIO getRealPath:{}",filePath );

        String path = new ImgFileService().dealPath(decryptPath);
        LOG.info( "getImageBase64ByIO dealPath:{}",path );

        return FileServiceFactory.getAttachmentFileService().getInputStream(path);

    }



    /**
     * 拆分模板为数据模块
     *
     * @param template 模板
     * @return 变量字符集合
     */
    private static List<String> getTemplateFields(String template) {

         // Splitting on '[' and then on ']' gives text and variable names in one alternating list.
         // For example, "Hi [Name]!" yields "Hi ", "Name", "!". The brackets are lost, and a piece
         // is later treated as a variable only if it matches a label.
         Iterable<String> leftParts = Splitter.on( CHAR_LEFT_BRACKETS ).split( template );

        List<String> paramList = new ArrayList<>( 10 );

        for(String str : leftParts) {
            Iterable<String> parts = Splitter.on( CHAR_RIGHT_BRACKETS ).split( str );

            for(String field : parts) {
                paramList.add(field);
            }
        }

        return paramList;

    }

    /**
     * 增加标签
     *
     * @param fieldName 标签
     * @return 标签
     */
    private static String addCharForValue(String fieldName) {
        // Produces the red marker for an unresolved variable, for example "<span style=\"color:
        // red;\">[Name]</span>".
        return LEFT_SPAN_COLOR + addFieldForValue(fieldName) + RIGHT_SPAN_COLOR;
    }

    /**
     * 增加标签
     *
     * @param bizValue 业务值
     * @return 包裹span标签后的值
     */
    private static String addSpanForValue(String bizValue) {
        // Resolved values are wrapped in a plain span so they stay inline in the surrounding
        // markup; '&' and '<' are escaped so that a value such as a link keeps the page well-formed.
        return LEFT_SPAN + bizValue.replace("&", "&amp;").replace("<", "&lt;") + RIGHT_SPAN;
    }

    /**
     * 变量格式
     *
     * @param fieldName 变量名
     * @return 加上方括号的变量
     */
    private static String addFieldForValue(String fieldName) {
        // Restores the brackets that getTemplateFields stripped, so an unresolved variable appears
        // as it did in the template.
        return CHAR_LEFT_BRACKETS + fieldName + CHAR_RIGHT_BRACKETS;
    }


    /**
     * 将模板中的变量替换为业务值
     */
    public static String getTemplateContent(String template, Map<String, Object> param, Map<String, String> labelVariableMap, Boolean clearEmptyFields) {

        // For example, with labelVariableMap {"101":"Name"}, param {"101":"Li"} and template "Hi
        // [Name]", the result is "Hi <span>Li</span>". An unmatched "[x]" comes back as plain "x".
        // Param values must be Strings, because the cast at the lookup throws on anything else.
        List<String> paramList = getTemplateFields(template);

        StringBuilder buffer = new StringBuilder();

        // Collectors.toMap rejects null values, so every label in labelVariableMap must be
        // non-null.
        Map<String, String> reversedMap = labelVariableMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getValue,
                        Map.Entry::getKey,
                        (oldValue, newValue) -> newValue // 键冲突时取后一个值
                ));
        for (String tmpField : paramList) {
            String variableId = reversedMap.get(tmpField);
            // Text that matches no label is copied through without its brackets.
            if (HRStringUtils.isEmpty(variableId)) {
                buffer.append(tmpField);
                continue;
            }
            String bizValue = (String)param.get(variableId);
            if (HRStringUtils.isNotEmpty(bizValue)) {
                buffer.append(addSpanForValue(bizValue));
                continue;
            }
            // Unboxing means a null clearEmptyFields throws here, and only when a known label has
            // no value.
            if (!clearEmptyFields) {
                buffer.append(addCharForValue(tmpField));
            }
        }

        return buffer.toString();
    }


    /**
     * Fonts and the resource retriever must be set up before setDocumentFromString and layout so
     * that text and images resolve through them, and layout must precede createPDF. Any failure is
     * logged and returns null. The whole PDF is built in memory.
     */
    private InputStream generateOfferLetterPdfByContent( DynamicObject dataEntity, String offerLetterContent) {

        try {
            String fullHtml = wrapForIText(offerLetterContent);
            ITextRenderer renderer = createITextRenderer();
            //配置字体
            configureFonts(renderer);
            ITextFontResolver fontResolver = renderer.getFontResolver();
            LOG.info("generateOfferLetterPdfByContent fontPath:{}",FONT_PATH);
            if( FONT_PATH != null ) {
                // Registered after configureFonts, so both fonts are available. Identity-H gives
                // Unicode glyph encoding, and false leaves the font unembedded.
                fontResolver.addFont(FONT_PATH, "Identity-H", false);
            }
            //自定义资源加载器，用于读取图片
            OfferLetterResourceRetriever imageRetriever = createOfferLetterResourceRetriever( renderer.getOutputDevice() );
            // The retriever needs the shared context before it is installed as the user agent,
            // because the renderer then loads every image and resource through it.
            imageRetriever.setSharedContext( renderer.getSharedContext() );
            renderer.getSharedContext().setUserAgentCallback( imageRetriever );
            // 设置HTML内容
            renderer.setDocumentFromString(fullHtml);
            // 布局渲染
            renderer.layout();
            // 生成PDF
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            renderer.createPDF(baos);
            LOG.info("generateOfferLetterPdfByContent success, size:{} bytes", baos.size());
            return new ByteArrayInputStream( baos.toByteArray());

        } catch ( Exception exception ) {
            LOG.error( "generateOfferLetterPdfByContent error: ", exception );
            return null;
        }

    }
    /**
     * 包装HTML内容
     */
    private String wrapForIText(String fragment) {
        // Blank content still produces a valid page with an empty body rather than failing in the
        // renderer.
        if (fragment == null || fragment.trim().isEmpty()) {
            return String.format(getHtmlTemplate(), "");
        }

        // 检查是否已经是完整HTML
        if (isCompleteHtml(fragment)) {
            return fragment;
        }

        // The fragment is passed as a format argument, so a '%' inside it is safe, but the
        // template itself must contain exactly one %s and no other format specifiers.
        return String.format(getHtmlTemplate(), fragment);
    }

    /**
     * Looks up the configured template on every call; blank text or any lookup exception falls
     * back to the default page.
     */
    private String getHtmlTemplate() {
        try {
            String template = DicConfigHelper.getOfferLetterDefault( TEMPLATE_CONFIG_CODE );
            if ((template == null) || template.trim().isEmpty()) {
                return DEFAULT_HTML_TEMPLATE;
            }
            return template;
        } catch (Exception e) {
            return DEFAULT_HTML_TEMPLATE;
        }
    }

    /**
     * A case-insensitive substring check: both "<html" and "<body" must appear, so "<div>x</div>"
     * returns false.
     */
    private static boolean isCompleteHtml(String content) {
        if (content == null) {
            return false;
        }
        String lower = content.toLowerCase().trim();
        return lower.contains("<html") && lower.contains("<body");
    }

    /**
     * The classpath stream is opened only to test whether the bundled font exists; registration
     * itself uses the path string. Otherwise the system paths are tried in order, and the loop
     * stops at the first one that registers without an exception. A failed system path is skipped
     * silently and any other error is logged, so rendering continues without these fonts.
     */
    private void configureFonts(ITextRenderer renderer) {
        try {
            ITextFontResolver fontResolver = renderer.getFontResolver();
            // 尝试添加项目内的中文字体
            InputStream fontStream = this.getClass().getResourceAsStream(CHINESE_FONT_PATH);
            try {
                if (fontStream == null) {
                    // 如果项目内没有字体，尝试添加系统字体
                    for (String fontPath : SYSTEM_FONT_PATHS) {
                        try {
                            fontResolver.addFont(fontPath, "Identity-H", false);
                            LOG.info("configureFonts   fontPath: {}", fontPath);
                            break;
                        } catch (Exception e) {
                            // 继续尝试下一个字体路径
                        }
                    }
                } else {
                    fontResolver.addFont(CHINESE_FONT_PATH, "Identity-H", false);
                    LOG.info("configureFonts  CHINESE_FONT_PATH: {}", CHINESE_FONT_PATH);
                }
            } finally {
                // Closes the probe stream in both branches; the helper ignores null.
                safeCloseInputStream(fontStream);
            }
        } catch (Exception e) {
            LOG.info("configureFonts error: {}", e.getMessage());
        }
    }


    // 安全关闭输出流的辅助方法
    private static void safeCloseOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }


    /**
     * A non-empty verifyCode becomes both the user and the owner password. The file is appended to
     * the attachment field without clearing earlier attachments.
     */
    public void pdfUpLoadFile( DynamicObject dataEntity,
                              DynamicObject parentDy, ByteArrayOutputStream byteArrayOutputStream,
                                 String verifyCode
    ) throws IOException {
        byte[] fileByte = byteArrayOutputStream.toByteArray();
        if(HRStringUtils.isNotEmpty(verifyCode)){
            LOG.info("pdfUpLoadFile.pdfReader");
            fileByte = encryptPdf(byteArrayOutputStream.toByteArray(),verifyCode,verifyCode);
        }
        String pdfFileNameWithExt = getPdfFileNameWithExt(parentDy);
        saveFileToAttachField(dataEntity, fileByte, pdfFileNameWithExt, false);
    }


    /**
     * Uploads the bytes and adds one row per returned attachment, each referencing the attachment
     * through "fbasedataId". clearHistory first empties the collection. Only the in-memory
     * collection of billObj changes here.
     */
    public static void saveFileToAttachField(DynamicObject billObj, byte[] fileByte, String fileName, boolean clearHistory) {
        String attaFieldKey = "attachmentfield";
        // 上传到数据中心附件
        List<DynamicObject> attaList = uploadFiles(billObj.getDataEntityType().getName(), billObj.getLong("id"), attaFieldKey, fileByte, fileName);
        DynamicObjectCollection attachFieldCols = billObj.getDynamicObjectCollection(attaFieldKey);
        // 是否清空原始附件
        if (clearHistory) {
            attachFieldCols.clear();
        }
        // 将附件保存到附件字段
        for (DynamicObject attaObj : attaList) {
            DynamicObject tempAtta = attachFieldCols.addNew();
            tempAtta.set("fbasedataId", attaObj);
        }
    }

    /**
     * 上传文件到缓存目录
     * @param entityNumber 实体标识
     * @param billPkId 单据主键
     * @param attaFieldKey 附件字段标识
     * @param fileByte 文件内容
     * @param fileName 文件名
     * @return 附件信息
     */

    public static Map<String, Object> uploadFilesToCache(String entityNumber, Object billPkId, String attaFieldKey, byte[] fileByte, String fileName) {
        Map<String, Object> attachment = new HashMap<>();
        // The bytes go to the temp file cache with a third argument of 7200 (60 * 60 * 2), and the
        // returned URL is what saveAttachments reads.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fileByte, 60 * 60 * 2);
        attachment.put("name", fileName);
        attachment.put("size", fileByte.length);
        attachment.put("filesource", 999);
        // The millisecond time plus the bill key makes the uid, for example
        // "rc-upload-<millis>-42" for bill 42.
        attachment.put("uid", "rc-upload-" + new Date().getTime() + "-" + billPkId);
        attachment.put("url", url);
        attachment.put("status", "success");
        attachment.put("entityNum", entityNumber);
        attachment.put("billPkId", billPkId.toString());
        attachment.put("attKey", attaFieldKey);
        attachment.put("client", "web");
        return attachment;
    }

    /**
     * The attachment is staged in the cache, then saved under a fresh 32-character page id, and
     * then the temp attachments for that page id and bill key are saved. The page id ties the two
     * service calls together, so both must use the same value.
     */
    public static List<DynamicObject> uploadFiles(String entityNumber, Object billPkId, String attaFieldKey, byte[] fileByte, String fileName) {
        Map<String, Object> attachment = uploadFilesToCache(entityNumber, billPkId, attaFieldKey, fileByte, fileName);
        // Removing the dashes from a random UUID leaves 32 hex characters.
        String pageId = UUID.randomUUID().toString().replace("-", "");
        List<DynamicObject> attaList = AttachmentFieldServiceHelper.saveAttachments(null, pageId, Collections.singletonList(attachment));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("PkId", billPkId);
        paramMap.put("PageId", pageId);
        String paramStr = SerializationUtils.toJsonString(paramMap);
        AttachmentFieldServiceHelper.saveTempAttachments(paramStr);
        return attaList;

    }

    /**
     * Rewrites the PDF through a stamper with the given passwords. Both passwords are converted
     * with the platform default charset, so non-ASCII codes depend on it.
     */
    byte[] encryptPdf(byte[] pdfBytes, String userPassword, String ownerPassword) throws IOException {
        // 创建输入流
        ByteArrayInputStream inputStream = new ByteArrayInputStream(pdfBytes);
        PdfReader reader  = createPdfReader(inputStream);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PdfStamper stamper = createPdfStamper(reader, outputStream);
        // 设置加密参数
        stamper.setEncryption(
                userPassword.getBytes(),
                ownerPassword.getBytes(),
                0,
                PdfWriter.ENCRYPTION_AES_128
        );
        // 关闭资源并返回字节数组
        stamper.close();
        reader.close();

        return outputStream.toByteArray();
    }

    /**
     * With candidate name "Zhang" and billno "OL-001", the default text gives
     * "Zhang的录用通知书（OL-001）.pdf"; ResManager may return a localised pattern for the same key.
     */
    private String getPdfFileNameWithExt(DynamicObject offerInfo) {
        String candidateName = offerInfo.getString("appfile.name");
        String billno = offerInfo.getString("billno");
        return ResManager.loadKDString("{0}的录用通知书（{1}）.pdf", "OfferNoticeApplicationServiceImpl_0", "tsc-tsrsc-business", candidateName, billno);
    }

    @Override
    public String getHrKeyWordReplaceWithScene(DynamicObject dynamicObject, Map<String, Object> customParams, String replaceOfferLetterContent, long scene) {
        // Delegates with no additional entities, so only the entity itself and any offer bill
        // linked to a notice feed the variables.
        return getHrKeyWordReplaceWithScene(dynamicObject, customParams, replaceOfferLetterContent, scene, null);
    }

    @Override
    public String getHrKeyWordReplaceWithScene(DynamicObject dynamicObject, Map<String, Object> customParams, String replaceOfferLetterContent, long scene,Map<String, DynamicObject> additionalEntities) {
        List<Long> variableIds = CfgMsgFormService.getCommonVariableIdsBySceneId( scene );
        String entityName = dynamicObject.getDataEntityType().getName();
        Map<String, String> receiverParam = null;
        if( entityName.equals( "tsrsc_offernotice" )) {
            Date invaliddate = dynamicObject.getDate( "invaliddate" );
            if( invaliddate == null ) {
                invaliddate = HRDateTimeUtils.getSysMaxDate();
            }
            receiverParam = this.getOfferLetterLinkCustomParam( dynamicObject.getLong( "id" ), invaliddate );
        }
        Map<String, DynamicObject> subEntityDyMap = new HashMap<>();
        if( "tsrsc_offer".equals(entityName) ) {
            subEntityDyMap.put("tsrsc_offer", dynamicObject);
        }
        else if( "tsrsc_offernotice".equals(entityName) ) {
            subEntityDyMap.put("tsrsc_offernotice", dynamicObject);
            long offerbillId = dynamicObject.getLong("offerbill_id");
            if(offerbillId!=0L){
                HRBaseServiceHelper serviceHelper = createHRBaseServiceHelper("tsrsc_offer");
                DynamicObject offerBillDy = serviceHelper.loadOne(offerbillId);
                if(offerBillDy!=null){
                    subEntityDyMap.put("tsrsc_offer", offerBillDy);
                }else{
                    LOG.warn("offerBillDy is null,TSRSC_OFFERNOTICE:{}",offerbillId);
                }
            }
            else{
                LOG.warn("offerbillId is null,TSRSC_OFFERNOTICE:{}",offerbillId);
            }
        }
        // 合并外部传入的实体数据
        if (additionalEntities != null && !additionalEntities.isEmpty()) {
            // putAll overwrites entries that have the same entity name, so callers control which
            // record supplies each entity's variables.
            subEntityDyMap.putAll(additionalEntities);
        }
        Map<Long, String> variableMap = IKeywordMappingService.getInstance().getKeyWordRepMapWithCustomWithSub( scene, dynamicObject.getLong( "appfile.id" ), subEntityDyMap,variableIds, receiverParam );
        for( Map.Entry<Long, String> variableMapEntry : variableMap.entrySet() ) {
            customParams.put( variableMapEntry.getKey().toString(), variableMapEntry.getValue() );
        }
        IOfferApplicationService.getInstance().formatAmountVariables( scene, customParams );
        Map<String, String> labelVariableMap = CfgMsgFormService.constructLabelVariablesMapNew( scene );
        customParams.put( "URL_REPLACE_FLAG", Boolean.TRUE );
        customParams.put( "clearEmptyFields", "1" );
        customParams.put( "replaceVar", "true" );
        LOG.info("generatePdfFile getTemplateContent begin");
        return createEmailMessageParser().parseMessage( replaceOfferLetterContent, customParams, labelVariableMap );
    }

    //封装几个方法
    HRBaseServiceHelper createHRBaseServiceHelper(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /**
     * Most collaborators are created through these package-private, non-final factory methods,
     * including createHRBaseServiceHelper above. A subclass in the same package can therefore
     * override them to supply substitute helpers, renderers, parsers and PDF objects.
     */
    ITextRenderer createITextRenderer() {
        return new ITextRenderer();
    }

    OfferLetterResourceRetriever createOfferLetterResourceRetriever(ITextOutputDevice outputDevice) {
        return new OfferLetterResourceRetriever(outputDevice);
    }

    EmailMessageParser createEmailMessageParser() {
        return new EmailMessageParser();
    }

    PdfReader createPdfReader(ByteArrayInputStream inputStream) throws IOException {
        return new PdfReader(inputStream);
    }
    PdfStamper createPdfStamper(PdfReader reader, OutputStream outputStream) throws IOException {
        return new PdfStamper(reader, outputStream);
    }
}
