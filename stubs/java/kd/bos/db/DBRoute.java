/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
