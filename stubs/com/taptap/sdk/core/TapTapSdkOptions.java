// Stand-in for the TapTap SDK, which no registry here serves: only what GameActivity calls.
package com.taptap.sdk.core;

/** The client credentials and settings that TapTapSdk.init starts with. */
public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;
    final int region;
    int screenOrientation;
    boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }
}
