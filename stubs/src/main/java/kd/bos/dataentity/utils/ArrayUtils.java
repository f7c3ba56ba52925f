// Stand-in of the host platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ArrayUtils {
    /** A copy of the array without the first element equal to the given one. */
    public static Object removeElement(String[] array, String element) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>(java.util.Arrays.asList(array));
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i), element)) {
                list.remove(i);
                break;
            }
        }
        return list.toArray(new String[0]);
    }
}
