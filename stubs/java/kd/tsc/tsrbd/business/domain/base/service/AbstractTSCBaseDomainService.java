/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.base.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbd.business.domain.base.ITSCBaseDomainService;

/** Domain service on the entity named by the {@code @EntityNumber} of the concrete class. */
public abstract class AbstractTSCBaseDomainService implements ITSCBaseDomainService {
    private final HRBaseServiceHelper helper;

    protected AbstractTSCBaseDomainService() {
        EntityNumber number = getClass().getAnnotation(EntityNumber.class);
        if (number == null) {
            throw new IllegalStateException(getClass().getName() + " has no @EntityNumber");
        }
        helper = new HRBaseServiceHelper(number.value());
    }

    @Override
    public DynamicObject[] query(String select, QFilter[] filters) {
        return helper.query(select, filters);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return helper.loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return helper.queryOne(select, filters);
    }

    @Override
    public void save(DynamicObject[] objs) {
        helper.update(objs);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        helper.deleteByFilter(filters);
    }
}
