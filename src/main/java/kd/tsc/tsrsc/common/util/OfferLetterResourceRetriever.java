/*
 * Loads resources for the offer-letter PDF renderer by routing each URI through attachmentPath,
 * and both overrides branch on that one test. resolveURI leaves a recognised attachment URI
 * unchanged, so resolveAndOpenStream later receives the same string, recognises it again and opens
 * it through the attachment file service. Any other URI, including data: images and http
 * addresses, follows the parent's handling.
 */
package kd.tsc.tsrsc.common.util;

import java.io.InputStream;
import java.util.regex.Pattern;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;

/**
 * @Description offer函PDF资源加载器：data:图片由父类解码，附件路径/下载地址从附件文件服务读取，其余交给父类
 **/
public class OfferLetterResourceRetriever extends ITextUserAgent {
    private static final Log LOG = LogFactory.getLog(OfferLetterResourceRetriever.class);
    private static final String DOWNLOAD_SEGMENT = "/attachment/download";
    /** 带协议的地址（http:, file:, data: ...），Windows 盘符除外 */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*");

    public OfferLetterResourceRetriever(ITextOutputDevice outputDevice) {
        super(outputDevice);
    }

    @Override
    public String resolveURI(String uri) {
        return attachmentPath(uri) != null ? uri : super.resolveURI(uri);
    }

    @Override
    protected InputStream resolveAndOpenStream(String uri) {
        String path = attachmentPath(uri);
        if (path == null) {
            return super.resolveAndOpenStream(uri);
        }
        try {
            return FileServiceFactory.getAttachmentFileService().getInputStream(path);
        } catch (Exception e) {
            // A failed load is logged with the requested URI and returns a null stream, so the
            // exception does not propagate out of this method.
            LOG.error("OfferLetterResourceRetriever load attachment error: " + uri, e);
            return null;
        }
    }

    /**
     * 附件下载地址取下载段之后的路径（如 /ctx/attachment/downloadImage/a/b.png -> /a/b.png），
     * 不带协议的路径即附件路径；其余返回 null
     */
    private static String attachmentPath(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        int q = uri.indexOf('?');
        // The query string is dropped before the path is cut out, so
        // /ctx/attachment/download/a.png?t=1 gives /a.png.
        String url = q < 0 ? uri : uri.substring(0, q);
        int p = url.indexOf(DOWNLOAD_SEGMENT);
        if (p >= 0) {
            int start = url.indexOf('/', p + DOWNLOAD_SEGMENT.length());
            // A download address with no slash after the segment is not taken as an attachment.
            return start < 0 ? null : url.substring(start);
        }
        // Only URIs without a scheme count as attachment paths; the pattern needs at least two
        // characters before the colon, which is how a one-letter drive such as C: escapes it.
        return SCHEME.matcher(uri).matches() ? null : uri;
    }
}
