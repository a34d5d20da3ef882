/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entityNumber);
        }
        return new DynamicObject(type);
    }

    /**
     * Select is ignored here, so every property loads; the platform loads only the listed
     * properties.
     */
    public static DynamicObject[] load(String entityNumber, String select, QFilter[] filters) {
        return Store.query(entityNumber, filters).toArray(new DynamicObject[0]);
    }
}
