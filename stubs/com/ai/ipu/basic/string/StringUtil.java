/*
 * Stand-in for the maker's basic library, which no registry serves: only the member that this
 * project calls.
 */
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
