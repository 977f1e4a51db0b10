package com.landevo.android.rider.jpush;

/**
 * Helpers of the push receiver.
 */
public class ExampleUtil {

    /**
     * True for null and for text that is only blanks.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
