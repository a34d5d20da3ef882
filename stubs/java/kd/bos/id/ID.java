/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.id;

import host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }
}
