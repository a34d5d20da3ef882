/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lists {
    @SafeVarargs
    public static <E> List<E> newArrayList(E... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }
}
