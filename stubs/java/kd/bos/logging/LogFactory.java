/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return new Log(c.getSimpleName());
    }
}
