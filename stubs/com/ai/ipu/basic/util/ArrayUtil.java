/*
 * Stand-in for the maker's basic library, which no registry serves: only the member that this
 * project calls.
 */
package com.ai.ipu.basic.util;

public class ArrayUtil {

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }
}
