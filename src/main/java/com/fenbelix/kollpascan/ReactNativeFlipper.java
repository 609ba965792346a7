/*
 * Provides a Flipper initialization hook whose empty body ignores both arguments.
 */
package com.fenbelix.kollpascan;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    public static void initializeFlipper(Context context,
            ReactInstanceManager reactInstanceManager) {
    }
}
