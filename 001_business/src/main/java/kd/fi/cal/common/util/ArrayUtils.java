/*
 * Provides static array helpers. The private constructor keeps the class from being instantiated.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数组工具
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * 依次连接多个字符串数组，null 数组跳过
     */
    public static String[] concatAll(String[] first, String[]... rest) {
        // Order is kept: first the elements of the first array, then each rest array in argument
        // order. Null elements inside an array are kept. When every input is null the result is an
        // empty array, never null.
        List<String> all = new ArrayList<>(16);
        if (first != null) {
            all.addAll(Arrays.asList(first));
        }
        if (rest != null) {
            for (String[] array : rest) {
                if (array != null) {
                    all.addAll(Arrays.asList(array));
                }
            }
        }
        return all.toArray(new String[0]);
    }
}
