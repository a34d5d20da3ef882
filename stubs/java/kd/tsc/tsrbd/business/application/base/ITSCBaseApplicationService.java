/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.application.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;

/** Application service whose data operations go through its major domain service. */
public interface ITSCBaseApplicationService {
    ITSCBaseDomainService getMajorDomainService();

    DynamicObject[] query(String select, QFilter[] filters);

    DynamicObject query(String select, long id);

    DynamicObject queryOne(String select, QFilter[] filters, String orderBy);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    DynamicObject load(Long id);

    DynamicObject loadOne(String select, Long id);

    void save(DynamicObject[] objs);
}
