/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.application.base;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/** Everything goes through {@link #getMajorDomainService()}. */
public abstract class AbstractTSCBaseApplicationService implements ITSCBaseApplicationService {

    @Override
    public DynamicObject[] query(String select, QFilter[] filters) {
        return getMajorDomainService().query(select, filters);
    }

    @Override
    public DynamicObject query(String select, long id) {
        DynamicObject[] rows = query(select, new QFilter[]{new QFilter("id", "=", id)});
        return rows.length == 0 ? null : rows[0];
    }

    /** The first match in the given order: comma-separated {@code field [asc|desc]}. */
    @Override
    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(select, filters);
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy == null ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            Comparator<DynamicObject> key = Comparator.comparing(o -> (Comparable) o.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? key.reversed() : key);
        }
        return Arrays.stream(rows).min(order).orElse(null);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return getMajorDomainService().loadDynamicObjectArray(filters);
    }

    /** The object with that id; a missing id is an error (never null). */
    @Override
    public DynamicObject load(Long id) {
        DynamicObject obj = loadOne("", id);
        if (obj == null) {
            throw new KDBizException(new ErrorCode("data.notfound", "No data with id " + id + "."));
        }
        return obj;
    }

    @Override
    public DynamicObject loadOne(String select, Long id) {
        return id == null ? null : query(select, id.longValue());
    }

    @Override
    public void save(DynamicObject[] objs) {
        getMajorDomainService().save(objs);
    }
}
