/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

/**
 * Attachments of a form's data: {@code bos_attachment} rows in the store with FBillType = form id,
 * FInterID = pk, fattachmentpanel = attachment panel key and FNUMBER = the attachment's uid.
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Long pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : Store.query(ENTITY, filters(formId, pkId, "fattachmentpanel", attachKey))) {
            // Each map here carries only these five keys, unlike the platform's attachment maps,
            // which also hold others such as the last modified time.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", row.getString("FNUMBER"));
            map.put("name", row.getString("FAttachmentName"));
            map.put("url", row.getString("FFileId"));
            map.put("size", row.getString("FATTACHMENTSIZE"));
            map.put("creator", row.getLong("FCREATEMEN.id"));
            result.add(map);
        }
        return result;
    }

    public static void remove(String formId, Long pkId, String uid) {
        Store.delete(ENTITY, filters(formId, pkId, "FNUMBER", uid));
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Store.save(newAttachment(formId, pkId, attachKey, attachment));
        }
    }

    /** Moves a temp file's bytes into the attachment file service and returns the stored path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, long pkId, String fileName) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            throw new KDBizException("temp file not found: " + tempUrl);
        }
        RequestContext ctx = RequestContext.get();
        String path = "/" + ctx.getTenantId() + "/" + ctx.getAccountId() + "/" + appId + "/" + formId + "/" + pkId
                + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        try (InputStream stream = in) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, stream));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A new unsaved attachment row of the form data for one attachment map (name, url, size, uid,
     * creator, modifytime, filesource); shared with AttachmentFieldServiceHelper.
     */
    public static DynamicObject newAttachment(String formId, Object pkId, String attachKey, Map<String, Object> map) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long id = Store.newId();
        String name = (String) map.get("name");
        String url = (String) map.get("url");
        Object uid = map.get("uid");
        Object size = map.get("size");
        Object creator = map.get("creator") == null ? RequestContext.get().getCurrUserId() : map.get("creator");
        Object modified = map.get("modifytime");
        row.set("id", id);
        row.set("FNUMBER", uid == null ? String.valueOf(id) : uid.toString());
        row.set("FBillType", formId);
        row.set("FInterID", String.valueOf(pkId));
        row.set("fattachmentpanel", attachKey);
        row.set("FAttachmentName", name);
        row.set("FaliasFileName", name);
        row.set("FExtName", name == null ? null : name.substring(name.lastIndexOf('.') + 1));
        row.set("FATTACHMENTSIZE", size == null ? null : size.toString());
        row.set("FFileId", url);
        row.set("FCREATEMEN", creator);
        row.set("fcreatetime", new Date());
        row.set("FModifyTime", modified instanceof Number ? new Date(((Number) modified).longValue()) : new Date());
        row.set("filesource", map.get("filesource") instanceof Integer ? map.get("filesource") : 0);
        row.set("uid", row.getString("FNUMBER"));
        row.set("name", name);
        row.set("url", url);
        row.set("size", size);
        row.set("creator", creator);
        return row;
    }

    private static QFilter[] filters(String formId, Object pkId, String field, String value) {
        return new QFilter[]{new QFilter("FBillType", "=", formId),
                new QFilter("FInterID", "=", String.valueOf(pkId)), new QFilter(field, "=", value)};
    }
}
