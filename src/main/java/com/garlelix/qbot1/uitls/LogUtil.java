/*
 * Passes error and info messages straight to android.util.Log under the given tag.
 */
package com.garlelix.qbot1.uitls;

import android.util.Log;

public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
