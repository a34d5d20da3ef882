/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "(?i)\\s*UPDATE\\s+t_(\\w+)\\s+SET\\s+f(\\w+?)(id)?\\s*=\\s*(\\S+)\\s+WHERE\\s+fid\\s*=\\s*(\\d+)\\s*");

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /**
     * Applies {@code UPDATE t_<entity> SET f<field>[id] = <value> WHERE fid = <id>} to the stored row
     * (a trailing {@code id} on the column names a reference field; the value is a number); other SQL is rejected.
     */
    public static void execute(DBRoute route, String sql) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
        }
        DynamicObject row = Store.load(m.group(1).toLowerCase(), Long.parseLong(m.group(5)));
        if (row == null) {
            return;
        }
        String field = m.group(2).toLowerCase();
        String value = m.group(4);
        row.set(row.containsProperty(field) || m.group(3) == null ? field : field + "id",
                "null".equalsIgnoreCase(value) ? null : Long.valueOf(value));
        Store.save(row);
    }
}
