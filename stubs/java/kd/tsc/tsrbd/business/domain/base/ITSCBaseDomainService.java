/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Data access on the entity a domain service is bound to. */
public interface ITSCBaseDomainService {
    DynamicObject[] query(String select, QFilter[] filters);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void save(DynamicObject[] objs);

    DynamicObject generateEmptyDynamicObject();

    void deleteByFilter(QFilter[] filters);
}
