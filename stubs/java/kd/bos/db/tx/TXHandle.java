/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.db.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A transaction scope; the in-memory store has no transactions, so a rollback is only logged. */
public class TXHandle implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(TXHandle.class);

    public void markRollback() {
        LOG.warn("transaction marked for rollback (not undone by the in-memory store)");
    }

    @Override
    public void close() {
    }
}
