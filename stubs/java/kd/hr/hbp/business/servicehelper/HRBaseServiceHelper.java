/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.business.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;

/** Data access bound to one entity, on the in-memory store. A select list does not restrict what is loaded. */
public class HRBaseServiceHelper {
    private final String entityNumber;

    public HRBaseServiceHelper(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, select, filters);
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] rows = query(select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadOne(Object pk) {
        return Store.load(entityNumber, pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    public void saveOne(DynamicObject obj) {
        Store.save(obj);
    }

    public void updateOne(DynamicObject obj) {
        Store.save(obj);
    }

    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityNumber, filters);
    }
}
