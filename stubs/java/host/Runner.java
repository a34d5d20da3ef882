/* Stand-in of the host platform, written from this module's calls: the start, doing the host's part. */
package host;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads one scenario file, seeds the store, makes one call (an event, a task or a service method)
 * and prints the return value, the host record and every stored row.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8), Feature.OrderedField);
        Host.reset();
        Host.configure(scenario.getJSONObject("settings"));
        JSONObject user = scenario.getJSONObject("user");
        if (user != null) {
            RequestContext ctx = RequestContext.get();
            ctx.setUserId(user.getString("id"));
            ctx.setTenantId(user.getString("tenant"));
            ctx.setAccountId(user.getString("account"));
        }
        Store.seed(scenario.getJSONObject("data") == null ? new JSONObject() : scenario.getJSONObject("data"));
        int status = 0;
        try {
            Object result = call(scenario.getJSONObject("call"));
            System.out.println("result: " + JSON.toJSONString(toJson(result), SerializerFeature.WriteDateUseDateFormat));
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            System.out.println("error: " + cause);
            status = 1;
        }
        System.out.println("record:");
        Host.record().forEach(line -> System.out.println("  " + line));
        System.out.println("data:");
        System.out.println(JSON.toJSONString(Store.dump(), SerializerFeature.PrettyFormat));
        System.exit(status);
    }

    static Object call(JSONObject call) throws Exception {
        if (call.containsKey("event")) {
            EntityEvent event = new EntityEvent();
            event.setBusinesskeys(call.getJSONArray("keys").toJavaList(String.class));
            IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(call.getString("event"))
                    .getDeclaredConstructor().newInstance();
            return plugin.handleEvent(event);
        }
        if (call.containsKey("task")) {
            AbstractTask task = (AbstractTask) Class.forName(call.getString("task")).getDeclaredConstructor()
                    .newInstance();
            JSONObject params = call.getJSONObject("params");
            task.execute(RequestContext.get(), params == null ? new JSONObject() : params);
            return null;
        }
        Class<?> type = Class.forName(call.getString("service"));
        // a class without getInstance() offers static methods
        boolean hasInstance = java.util.Arrays.stream(type.getMethods()).anyMatch(m -> m.getName().equals("getInstance"));
        Object service = hasInstance ? type.getMethod("getInstance").invoke(null) : null;
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        Exception failed = new NoSuchMethodException(call.getString("method") + " with " + args.size() + " arguments");
        for (Method method : hasInstance ? service.getClass().getMethods() : type.getMethods()) {
            if (method.getName().equals(call.getString("method")) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        values[i] = convert(args.get(i), types[i]);
                    }
                } catch (RuntimeException e) {
                    // an argument that does not convert: the next method of that name and count is tried
                    failed = e;
                    continue;
                }
                List<Object> before = new ArrayList<>();
                for (Object v : values) {
                    before.add(v instanceof Map ? new java.util.HashMap<>((Map<?, ?>) v) : null);
                }
                Object result = method.invoke(service, values);
                // a void call that fills a map it is given (formatAmountVariables) shows that map
                for (int i = 0; result == null && i < values.length; i++) {
                    result = before.get(i) != null && !before.get(i).equals(values[i]) ? values[i] : null;
                }
                return result;
            }
        }
        throw failed;
    }

    static Object convert(Object value, Type type) throws Exception {
        if (value == null) {
            return null;
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == DynamicObject.class) {
            JSONObject obj = (JSONObject) value;
            String entity = obj.getString("entity");
            if (obj.containsKey("id") && Store.load(entity, obj.getLong("id")) != null) {
                return new HRBaseServiceHelper(entity).loadOne(obj.getLong("id"));
            }
            JSONObject fields = new JSONObject(true);
            fields.putAll(obj);
            fields.remove("entity");
            return Store.fromJson(entity, fields);
        }
        if (raw == QFilter.class) {
            JSONArray condition = (JSONArray) value;
            return new QFilter(condition.getString(0), condition.getString(1), condition.get(2));
        }
        if (raw == DynamicObject[].class || raw == QFilter[].class) {
            JSONArray array = (JSONArray) value;
            Object objs = Array.newInstance(raw.getComponentType(), array.size());
            for (int i = 0; i < array.size(); i++) {
                Array.set(objs, i, convert(array.get(i), raw.getComponentType()));
            }
            return objs;
        }
        if (raw == OperateOption.class) {
            OperateOption option = OperateOption.create();
            JSONObject variables = ((JSONObject) value).getJSONObject("variables");
            if (variables != null) {
                variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            }
            return option;
        }
        if (raw == AfterDoOperationEventArgs.class) {
            return Views.afterDoOperation((JSONObject) value);
        }
        if (raw == IFormView.class) {
            return Views.view(((JSONObject) value).getJSONObject("view"));
        }
        if (raw == AbstractFormPlugin.class) {
            return Views.plugin(((JSONObject) value).getJSONObject("view"));
        }
        if (raw == Date.class) {
            String text = value.toString();
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        }
        if (raw == Map.class && type instanceof ParameterizedType
                && ((ParameterizedType) type).getActualTypeArguments()[1] == DynamicObject.class) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                map.put(e.getKey(), convert(e.getValue(), DynamicObject.class));
            }
            return map;
        }
        if ((Map.class.isAssignableFrom(raw) || List.class.isAssignableFrom(raw)) && raw.isInstance(value)
                && !simpleArguments(type)) {
            return value;
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    private static boolean simpleArguments(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
            if (arg instanceof ParameterizedType ? !simpleArguments(arg)
                    : !(arg instanceof Class) || arg == Object.class || Map.class.isAssignableFrom((Class<?>) arg)) {
                return false;
            }
        }
        return true;
    }

    static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return Store.toJson((DynamicObject) value);
        }
        if (value instanceof DynamicObject[]) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject obj : (DynamicObject[]) value) {
                rows.add(Store.toJson(obj));
            }
            return rows;
        }
        return value;
    }
}
