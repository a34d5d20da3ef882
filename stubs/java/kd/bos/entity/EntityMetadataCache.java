/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SchemaProp;
import kd.bos.entity.property.TextProp;

/** Entity metadata from the schema files entities/tsrsc.json and entities/host.json on the classpath. */
public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = load();

    private EntityMetadataCache() {
    }

    /** The entity of that number, or null for an unknown one. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return entityNumber == null ? null : TYPES.get(entityNumber.toLowerCase());
    }

    /** The first declared entity stored in the same table as the given one (its own name if none). */
    public static String tableOwner(MainEntityType type) {
        return TYPES.values().stream().filter(t -> t.table.equals(type.table)).map(MainEntityType::getName)
                .findFirst().orElse(type.getName());
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> types = new LinkedHashMap<>();
        for (String file : new String[] {"entities/tsrsc.json", "entities/host.json"}) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField)
                            .forEach((name, def) -> {
                                if (def instanceof JSONObject) { // a plain text value is the file's note
                                    types.put(name.toLowerCase(), entity(name, (JSONObject) def));
                                }
                            });
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return types;
    }

    private static MainEntityType entity(String name, JSONObject def) {
        MainEntityType type = fields(new MainEntityType(name), def.getJSONObject("fields"));
        type.displayName = def.getString("displayName") == null ? name : def.getString("displayName");
        type.table = def.getString("table") == null ? type.table : def.getString("table");
        return type;
    }

    private static MainEntityType fields(MainEntityType type, JSONObject fields) {
        if (fields != null) {
            fields.forEach((name, spec) -> {
                if (!"id".equalsIgnoreCase(name)) {
                    type.getProperties().add(field(name, spec));
                }
            });
        }
        return type;
    }

    private static SchemaProp field(String name, Object spec) {
        if (spec instanceof JSONObject) {
            return new EntryProp(name, fields(new MainEntityType(name), ((JSONObject) spec).getJSONObject("entry")));
        }
        String[] s = spec.toString().trim().split("\\s+");
        switch (s[0]) {
            case "text":
                return new TextProp(name, s.length > 1 ? Integer.parseInt(s[1]) : Integer.MAX_VALUE);
            case "mltext":
                return new MuliLangTextProp(name, s.length > 1 ? Integer.parseInt(s[1]) : Integer.MAX_VALUE);
            case "integer":
                return new IntegerProp(name, s.length > 2 ? Integer.parseInt(s[1]) : Integer.MIN_VALUE,
                        s.length > 2 ? Integer.parseInt(s[2]) : Integer.MAX_VALUE);
            case "decimal":
                return new DecimalProp(name, s.length > 1 ? Integer.parseInt(s[1]) : 10,
                        new BigDecimal(s.length > 3 ? s[2] : "-1E18"), new BigDecimal(s.length > 3 ? s[3] : "1E18"));
            case "long":
                return new LongProp(name);
            case "date":
            case "datetime":
                return new DateTimeProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "ref":
                return new BasedataProp(name, s[1]);
            default:
                throw new IllegalArgumentException("unknown field kind " + spec + " of " + name);
        }
    }
}
