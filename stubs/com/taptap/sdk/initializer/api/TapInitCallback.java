// Stand-in for the TapTap SDK, which no registry here serves: only what GameActivity calls.
package com.taptap.sdk.initializer.api;

/** Told by TapTapSdk.init how the start-up went. */
public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
