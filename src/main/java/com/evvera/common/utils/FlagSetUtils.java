/*
 * Tests that all bits of flag are in flags: isSet(3, 1) is true and isSet(1, 3) is false.
 */
package com.evvera.common.utils;

public class FlagSetUtils {

    public static boolean isSet(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
