/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.orm;

import host.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entityNumber);
        }
        return type;
    }

    public long genLongId(String entityNumber) {
        return Store.newId();
    }
}
