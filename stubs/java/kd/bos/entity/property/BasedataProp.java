/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** A reference to another entity (base data or bill), held as an object and stored by id. */
public class BasedataProp extends SchemaProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** An id (number or digits) becomes an object of the referenced type holding only that id; 0 or "" is null. */
    @Override
    public Object convert(Object value) {
        if (value instanceof Number || value instanceof String && ((String) value).trim().matches("\\d*")) {
            long id = value instanceof Number ? ((Number) value).longValue()
                    : ((String) value).isBlank() ? 0 : Long.parseLong(((String) value).trim());
            if (id == 0) {
                return null;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
            DynamicObject ref = new DynamicObject(type == null ? new MainEntityType(baseEntityId) : type);
            ref.set("id", id);
            return ref;
        }
        return value;
    }
}
