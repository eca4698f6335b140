/*
 * Holds a single static null check, true only for a null reference.
 */
package com.taptap.antiaddiction.utils;

public class Utils {
    public static boolean checkIsNull(Object object) {
        return object == null;
    }
}
