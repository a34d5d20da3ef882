/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    /** Copies every schema property value of source except the pk onto target (entry rows as new rows). */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            if (prop instanceof ICollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
