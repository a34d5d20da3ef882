/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Data access on a given entity. */
public class CommonDomain {
    private final HRBaseServiceHelper helper;

    public CommonDomain(String entityNumber) {
        helper = new HRBaseServiceHelper(entityNumber);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return helper.query(select, filters);
    }

    public void save(DynamicObject[] objs) {
        helper.update(objs);
    }
}
