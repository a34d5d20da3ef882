/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.infrastructure.client.keyword;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Keyword mapping: the value of each variable ({@code hrcs_commonvariable}) is its
 * {@code entityfield} on the entity named by its {@code entitynumber} (the bill, its offer, its
 * applicant file or a given sub entity), or the receiver parameter under the variable's
 * {@code number} (or {@code entityfield}) when there is one.
 */
public class IKeywordMappingService {
    private static final IKeywordMappingService INSTANCE = new IKeywordMappingService();

    public static IKeywordMappingService getInstance() {
        return INSTANCE;
    }

    /** Variables of a bill (an offer notice or offer, else an entity the variables name), found by its id. */
    public Map<Long, String> getKeyWordRepMapWithCustom(long sceneId, long billId, List<Long> variableIds,
            Map<String, String> receiverParam) {
        List<DynamicObject> variables = variables(sceneId, variableIds);
        Map<String, DynamicObject> entities = new HashMap<>();
        LinkedHashSet<String> names = new LinkedHashSet<>(List.of("tsrsc_offernotice", "tsrsc_offer"));
        names.addAll(entityNumbers(variables));
        for (String entity : names) {
            DynamicObject bill = Store.load(entity, billId);
            if (bill != null) {
                entities.put(entity, bill);
                return values(variables, entities, bill.getLong("appfile.id"), receiverParam);
            }
        }
        return values(variables, entities, 0L, receiverParam);
    }

    public Map<Long, String> getKeyWordRepMapWithCustomWithSub(long sceneId, long appfileId,
            Map<String, DynamicObject> subEntities, List<Long> variableIds, Map<String, String> receiverParam) {
        return values(variables(sceneId, variableIds), new HashMap<>(subEntities), appfileId, receiverParam);
    }

    private static Map<Long, String> values(List<DynamicObject> variables, Map<String, DynamicObject> entities,
            long appfileId, Map<String, String> receiverParam) {
        for (DynamicObject entity : List.copyOf(entities.values())) {
            long offerId = entity.getLong("offerbill_id");
            if (offerId != 0 && !entities.containsKey("tsrsc_offer")) {
                DynamicObject offer = Store.load("tsrsc_offer", offerId);
                if (offer != null) {
                    entities.put("tsrsc_offer", offer);
                }
            }
        }
        Map<Long, String> result = new LinkedHashMap<>();
        for (DynamicObject variable : variables) {
            String key = variable.getString("number");
            String field = variable.getString("entityfield");
            String entityNumber = variable.getString("entitynumber");
            String param = receiverParam == null ? null : key != null && receiverParam.containsKey(key) ? key
                    : field != null && receiverParam.containsKey(field) ? field : null;
            String value = null;
            if (param != null) {
                value = receiverParam.get(param);
            } else if (entityNumber != null && field != null) {
                DynamicObject entity = entities.get(entityNumber);
                if (entity == null && entityNumber.startsWith("tsrsc_appfile") && appfileId != 0) {
                    entity = Store.load(entityNumber, appfileId);
                    entities.put(entityNumber, entity);
                }
                value = entity == null ? null : text(entity, field);
            }
            if (value != null) {
                result.put(variable.getLong("id"), value);
            }
        }
        return result;
    }

    private static String text(DynamicObject entity, String field) {
        Object value = entity.get(field);
        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof DynamicObject) {
            String name = ((DynamicObject) value).getString("name");
            return name != null ? name : String.valueOf(((DynamicObject) value).getLong("id"));
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return entity.getString(field);
    }

    private static List<DynamicObject> variables(long sceneId, List<Long> variableIds) {
        return Store.query("hrcs_commonvariable", new QFilter[]{variableIds == null
                ? new QFilter("varmappingscene.id", "=", sceneId) : new QFilter("id", "in", variableIds)});
    }

    private static LinkedHashSet<String> entityNumbers(List<DynamicObject> variables) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (DynamicObject variable : variables) {
            String entity = variable.getString("entitynumber");
            if (entity != null && !entity.isEmpty()) {
                names.add(entity);
            }
        }
        return names;
    }
}
