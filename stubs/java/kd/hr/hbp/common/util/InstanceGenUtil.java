/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

/** One instance per class. Re-entrant: a constructor may ask for other instances while it runs. */
public class InstanceGenUtil {
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    public static synchronized Object getSingletonInstance(Class<?> cls) {
        Object instance = INSTANCES.get(cls);
        if (instance == null) {
            try {
                instance = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls.getName(), e);
            }
            INSTANCES.putIfAbsent(cls, instance);
            instance = INSTANCES.get(cls);
        }
        return instance;
    }
}
