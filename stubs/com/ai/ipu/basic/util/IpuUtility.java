/*
 * Stand-in for the maker's basic library, which no registry serves: only the members that this
 * project calls. Each error ends the call with an unchecked exception.
 */
package com.ai.ipu.basic.util;

public class IpuUtility {

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static void error(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }
}
