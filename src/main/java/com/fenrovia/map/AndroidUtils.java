/*
 * Static helpers for Android environment checks: whether Build.PRODUCT names an emulator image,
 * and whether the caller runs on the main looper's thread.
 */
package com.fenrovia.map;

import android.os.Build;
import android.os.Looper;

public final class AndroidUtils {
    private static final String[] EMULATOR_PRODUCTS = {"google_sdk", "sdk"};

    public static boolean applicationRunsOnAndroidEmulator() {
        String[] strArr = EMULATOR_PRODUCTS;
        int length = strArr.length;
        for (int i = 0; i < length; i++) {
            if (Build.PRODUCT.equals(strArr[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean currentThreadIsUiThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }
        return false;
    }

    /**
     * Throwing blocks instantiation, even through reflection on this private constructor.
     */
    private AndroidUtils() {
        throw new IllegalStateException();
    }
}
