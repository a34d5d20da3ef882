/* Stand-in of the host platform, written from this module's calls. */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Form views built from the runner's JSON: {@code {"entity", "id", "list", "appId", "customParams",
 * "controls": {key: text | [attachment maps]}, "parent": {view}}}. Forms shown and notifications go
 * to the host record.
 */
public final class Views {
    private Views() {
    }

    public static IFormView view(JSONObject v) {
        FormView view = v.getBooleanValue("list") ? new ListView() : new FormView();
        view.entity = v.getString("entity");
        long id = v.getLongValue("id");
        DynamicObject data = view.entity == null || id == 0 ? null : Store.load(view.entity, id);
        if (data == null && view.entity != null) {
            data = BusinessDataServiceHelper.newDynamicObject(view.entity);
            if (id != 0) {
                data.set("id", id);
            }
        }
        view.model = new IFormView.Model(data);
        view.showParameter.setFormId(view.entity);
        view.showParameter.setCheckRightAppId(v.getString("appId"));
        JSONObject params = v.getJSONObject("customParams");
        if (params != null) {
            view.showParameter.getCustomParams().putAll(params);
        }
        JSONObject controls = v.getJSONObject("controls");
        if (controls != null) {
            view.controls = controls;
        }
        JSONObject parent = v.getJSONObject("parent");
        view.parent = parent == null ? null : view(parent);
        return view;
    }

    public static AbstractFormPlugin plugin(JSONObject v) {
        IFormView view = view(v);
        return new AbstractFormPlugin() {
            @Override
            public IFormView getView() {
                return view;
            }
        };
    }

    public static AfterDoOperationEventArgs afterDoOperation(JSONObject a) {
        List<Object> pks = new ArrayList<>();
        JSONArray ids = a.getJSONArray("successPkIds");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            pks.add(ids.getLong(i));
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(pks);
        return new AfterDoOperationEventArgs(result);
    }

    /** A bill view (and, through ListView, a list view). */
    public static class FormView implements IFormView {
        private final FormShowParameter showParameter = new FormShowParameter();
        private String entity;
        private Model model;
        private JSONObject controls = new JSONObject();
        private IFormView parent;

        @Override
        public Model getModel() {
            return model;
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return showParameter;
        }

        @Override
        public void showErrorNotification(String msg) {
            // Only appends the message to the host record, where the platform's view shows it to
            // the user as an error notification.
            Host.record("notification error " + msg);
        }

        @Override
        public void showForm(FormShowParameter p) {
            // Only appends the form id, show type and custom parameters to the host record, where
            // the platform's view opens the form in the client.
            Host.record("form " + p.getFormId() + " " + p.getOpenStyle().getShowType() + " "
                    + JSON.toJSONString(p.getCustomParams(), SerializerFeature.WriteMapNullValue));
        }

        @Override
        public IFormView getParentView() {
            return parent;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getControl(String key) {
            Object control = controls.get(key);
            if (control instanceof JSONArray) {
                List<Map<String, Object>> data = new ArrayList<>();
                for (Object item : (JSONArray) control) {
                    data.add(new JSONObject((Map<String, Object>) item));
                }
                return (T) new AttachmentPanel(data);
            }
            return control == null ? null : (T) new RichTextEditor(control.toString());
        }

        @Override
        public String getEntityId() {
            return entity;
        }
    }
}
