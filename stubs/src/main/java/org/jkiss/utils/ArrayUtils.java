// Stand-in for the host application's API.
package org.jkiss.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtils {

    /**
     * Returns a new array without every element equal to the given one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] remove(Class<T> type, T[] array, T element) {
        return Arrays.stream(array).filter(item -> !CommonUtils.equalObjects(item, element))
            .toArray(size -> (T[]) Array.newInstance(type, size));
    }
}
