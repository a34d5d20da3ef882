/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** Attachment fields: the files become {@code bos_attachment} rows (see AttachmentServiceHelper). */
public class AttachmentFieldServiceHelper {
    /** Attachment ids saved per page, until saveTempAttachments binds them to the bill. */
    private static final Map<String, List<Long>> PAGES = new HashMap<>();

    /**
     * One saved attachment object per map (keys name, url, size, uid, entityNum, billPkId, attKey);
     * a temp-file URL is first moved into the attachment file service.
     */
    public static List<DynamicObject> saveAttachments(Object model, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> map : attachments) {
            Map<String, Object> values = new HashMap<>(map);
            String url = (String) values.get("url");
            String entity = (String) values.get("entityNum");
            Object pkId = values.get("billPkId");
            if (url != null && url.contains("tempfile/download.do")) {
                values.put("url", AttachmentServiceHelper.saveTempToFileService(url, "bos", entity,
                        Long.parseLong(String.valueOf(pkId)), (String) values.get("name")));
            }
            DynamicObject row = AttachmentServiceHelper.newAttachment(entity, pkId, (String) values.get("attKey"), values);
            Store.save(row);
            PAGES.computeIfAbsent(pageId, k -> new ArrayList<>()).add(row.getLong("id"));
            result.add(row);
        }
        return result;
    }

    /** Binds the attachments saved for {@code PageId} to the bill {@code PkId}. */
    public static void saveTempAttachments(String paramJson) {
        JSONObject param = JSONObject.parseObject(paramJson);
        List<Long> ids = PAGES.remove(param.getString("PageId"));
        for (Long id : ids == null ? List.<Long>of() : ids) {
            DynamicObject row = Store.load("bos_attachment", id);
            if (row != null) {
                row.set("FInterID", param.getString("PkId"));
                Store.save(row);
            }
        }
    }
}
