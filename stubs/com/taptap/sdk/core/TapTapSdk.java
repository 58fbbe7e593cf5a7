// Stand-in for the TapTap SDK, which no registry here serves: only what GameActivity calls.
// It reaches no server: init checks the options and tells every added callback the outcome.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapSdk {
    /** Code sent to onInitFail when the options lack a client id or token. */
    private static final int ERROR_MISSING_CREDENTIALS = 1;

    private static final List<TapInitCallback> callbacks = new CopyOnWriteArrayList<>();

    private TapTapSdk() {}

    public static void addInitCallback(TapInitCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public static void removeInitCallback(TapInitCallback callback) {
        callbacks.remove(callback);
    }

    public static void init(Context context, TapTapSdkOptions options) {
        if (context == null || options == null)
            throw new IllegalArgumentException("context and options are required");
        boolean ok = notEmpty(options.clientId) && notEmpty(options.clientToken);
        for (TapInitCallback callback : callbacks) {
            if (ok) callback.onInitSuccess();
            else callback.onInitFail(ERROR_MISSING_CREDENTIALS, "client id and token are required");
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
