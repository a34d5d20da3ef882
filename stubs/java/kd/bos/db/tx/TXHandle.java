/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.db.tx;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import host.Store;

/** A transaction scope: marked for rollback, it puts the store's rows back as they were when it opened. */
public class TXHandle implements AutoCloseable {
    private final Map<String, TreeMap<Long, JSONObject>> opened = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(opened);
        }
    }
}
