/*
 * Robolectric tests drive GameActivity through its consent dialog, page loading, failure and
 * offline panels, link handling, TapTap start-up failures, back navigation, teardown and window
 * insets. Each test calls launch first, which fixes the network state and stored consent before
 * the activity is created. Network changes are faked on the shadow ConnectivityManager and then
 * delivered by calling the activity's registered callbacks directly. The main looper is then idled
 * so posted work runs before asserting. The view accessors reach into the activity's layout by
 * child index, and sdkStarts counts successful SDK starts through a watcher added to the stub's
 * static callback list for each test.
 */
package com.synevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Only an onPageFinished for this exact URL hides the progress bar, as the loading test
     * checks.
     */
    private static final String GAME_URL =
            "https://m.4q5q.com/video/standalone/post_2962c6ad555132656b58109bad040365";
    /**
     * These are compared exactly with the panel text, so any change to the activity's wording must
     * be made here too.
     */
    private static final String RECONNECT = "网络已连接，请点「重新连接」进入游戏。";
    private static final String OFFLINE = "当前没有网络连接\n请开启 Wi-Fi 或移动数据，再点「重新连接」。";

    /**
     * The activity registers its network callbacks on this same manager's shadow, as the destroy
     * test counts, so the capabilities set here are what the activity reads.
     */
    private final ConnectivityManager connectivity =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    private final Network network = connectivity.getActiveNetwork();
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    /**
     * Counts successful starts only, so a failed start followed by a successful retry adds one.
     */
    private int sdkStarts;
    private final TapInitCallback sdkWatch = new TapInitCallback() {
        @Override public void onInitSuccess() { sdkStarts++; }
        @Override public void onInitFail(int code, String message) {}
    };

    @Before public void watchSdk() { TapTapSdk.addInitCallback(sdkWatch); }

    /**
     * The stub's callback list is static, so the watcher must be removed or watchers from earlier
     * test instances keep counting. The destroy test has already destroyed its activity, hence the
     * isDestroyed check.
     */
    @After public void tearDown() {
        TapTapSdk.removeInitCallback(sdkWatch);
        if (activity != null && !activity.isDestroyed()) controller.destroy();
    }

    /**
     * Order matters here. buildActivity creates the instance without running onCreate, and the
     * consent flag is committed synchronously before setup runs the lifecycle, so onCreate sees it
     * along with the network state. The key must match the one the activity reads.
     */
    private void launch(boolean consented, boolean online) {
        setOnline(online);
        controller = Robolectric.buildActivity(GameActivity.class);
        activity = controller.get();
        activity.getPreferences(GameActivity.MODE_PRIVATE).edit()
                .putBoolean("privacyAcceptedV2", consented).commit();
        controller.setup();
    }

    private void setOnline(boolean online) {
        // A fresh instance has no capabilities, so leaving out INTERNET is what makes the device
        // look offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
    }

    /** Changes the network and tells the activity through the callback it registered. */
    private void networkChange(boolean online) {
        setOnline(online);
        // Capabilities change before the callbacks fire, so an activity that queries the manager
        // inside onAvailable or onLost sees the new state.
        for (ConnectivityManager.NetworkCallback c : shadowOf(connectivity).getNetworkCallbacks())
            if (online) c.onAvailable(network); else c.onLost(network);
        idle();
    }

    /**
     * Runs only tasks that are due now, so the load timeout needs idleFor with a duration.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The accessors below assume this view's children are the WebView, the progress bar and the
     * panel, in that order. They also assume the panel holds the message and then the retry
     * button.
     */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
    private WebView web() { return (WebView) root().getChildAt(0); }
    private ProgressBar bar() { return (ProgressBar) root().getChildAt(1); }
    private LinearLayout panel() { return (LinearLayout) root().getChildAt(2); }
    private String message() { return ((TextView) panel().getChildAt(0)).getText().toString(); }
    private void retry() { panel().getChildAt(1).performClick(); }
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Every request is a GET that is never a redirect; only the URL, the main-frame flag and the
     * gesture vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The dialog appears before any content view exists. The neutral button opens the policy in
     * another app, and the dialog must return as a new instance, since a clicked button dismisses
     * an AlertDialog. Accepting then stores consent, loads the game and starts the SDK once.
     */
    @Test public void consentDialogAcceptStoresConsentAndEntersGame() {
        launch(false, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("欢迎来到江湖小世界", shadowOf(dialog).getTitle().toString());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.taptap.cn/doc/privacy-policy/", policy.getDataString());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        click(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.getPreferences(GameActivity.MODE_PRIVATE)
                .getBoolean("privacyAcceptedV2", false));
        assertEquals(GAME_URL, shadowOf(web()).getLastLoadedUrl());
        assertEquals(1, sdkStarts);
    }

    @Test public void consentRefusedFinishesWithoutPageOrSdk() {
        launch(false, true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals(0, sdkStarts);
    }

    @Test public void returningUserEntersGameWithoutDialog() {
        launch(true, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(GAME_URL, shadowOf(web()).getLastLoadedUrl());
    }

    @Test public void loadingShowsProgressUntilPlatformPageFinishes() {
        launch(true, true);
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(1, sdkStarts);

        // Any other URL finishing leaves the bar up; only GAME_URL hides it.
        client().onPageFinished(web(), "https://example.com/");
        assertEquals(View.VISIBLE, bar().getVisibility());
        client().onPageFinished(web(), GAME_URL);
        assertEquals(View.GONE, bar().getVisibility());

        // A second load does not start the SDK again.
        client().onReceivedError(web(), request(GAME_URL, true, false), null);
        retry();
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(1, sdkStarts);
        // Progress 100 hides the bar even for a page that onPageFinished skipped.
        shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 100);
        assertEquals(View.GONE, bar().getVisibility());
    }

    @Test public void failuresShowTheirOwnMessageAndRetryLoadsAgain() {
        launch(true, true);
        // A subframe error is ignored; only main-frame failures show the panel.
        client().onReceivedError(web(), request(GAME_URL, false, false), null);
        assertEquals(View.GONE, panel().getVisibility());

        client().onReceivedError(web(), request(GAME_URL, true, false), null);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals("暂时无法加载游戏，请检查网络后重试。", message());
        // A stray page start after the failure neither shows the bar nor restarts the timeout.
        client().onPageStarted(web(), GAME_URL, null);
        assertEquals(View.GONE, bar().getVisibility());

        retry();
        assertEquals(View.GONE, panel().getVisibility());
        client().onReceivedHttpError(web(), request(GAME_URL, true, false), null);
        assertEquals("游戏页面暂时无法访问，请稍后重试。", message());

        retry();
        // The timeout runs from the retry. After 19 seconds the panel is still hidden, and one
        // more second, 20 in all, shows the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.GONE, panel().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals("连接超时，请检查网络后重试。", message());
    }

    /**
     * Offline at launch, nothing loads and the SDK is not started, so the start follows the first
     * real load rather than consent. When the network returns only the text changes, and the game
     * loads only after retry.
     */
    @Test public void startingOfflineShowsOfflinePanelAndLoadsNothing() {
        launch(true, false);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(OFFLINE, message());
        assertNull(shadowOf(web()).getLastLoadedUrl());
        assertEquals(0, sdkStarts);

        networkChange(true);
        assertEquals(RECONNECT, message());
        retry();
        assertEquals(GAME_URL, shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.GONE, panel().getVisibility());
    }

    /**
     * Losing the network mid-load hides the bar behind the offline panel. A retry while still
     * offline keeps that message, and the network's return swaps in the reconnect prompt rather
     * than loading.
     */
    @Test public void losingNetworkDuringLoadFailsToOfflinePanel() {
        launch(true, true);
        networkChange(false);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(OFFLINE, message());
        assertEquals(View.GONE, bar().getVisibility());
        retry();
        assertEquals(OFFLINE, message());
        networkChange(true);
        assertEquals(RECONNECT, message());
    }

    /**
     * Once the page is ready, the panel hides by itself when the network returns, with no retry,
     * unlike the mid-load case.
     */
    @Test public void losingNetworkAfterPageReadyShowsOfflineUntilItReturns() {
        launch(true, true);
        client().onPageFinished(web(), GAME_URL);
        networkChange(false);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(OFFLINE, message());
        networkChange(true);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test public void linkPolicy() {
        launch(true, true);
        // HTTPS pages on the game's domain or its subdomains stay in the WebView with or without a
        // gesture. A host that merely ends in the same letters without a dot counts as foreign.
        // Foreign main-frame links here are cancelled but opened in another app only after a
        // gesture. Plain HTTP to the game's host and intent URLs are cancelled and not opened, and
        // subframe loads from other hosts are left alone.
        Object[][] cases = {
                // url, main frame, gesture, cancelled, opens another app
                {"https://4q5q.com/a", true, false, false, false},
                {"https://m.4q5q.com/a", true, true, false, false},
                {"https://evil4q5q.com/a", true, true, true, true},
                {"https://example.com/", true, true, true, true},
                {"https://example.com/", true, false, true, false},
                {"http://m.4q5q.com/a", true, true, true, false},
                {"https://ads.example.com/frame", false, false, false, false},
                {"intent://x", false, true, true, false},
        };
        for (Object[] c : cases) {
            String url = (String) c[0];
            assertEquals(url, c[3], client().shouldOverrideUrlLoading(
                    web(), request(url, (Boolean) c[1], (Boolean) c[2])));
            // getNextStartedActivity removes the intent it returns, so each case sees only what
            // its own link started.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, c[4], opened != null);
            if (opened != null) assertEquals(url, opened.getDataString());
        }
    }

    /**
     * The stub reports empty credentials as a failure to every callback, which makes the activity
     * show its TapTap dialog. The positive button must start the SDK again with options the stub
     * accepts, raising sdkStarts to 2, and the negative button closes it without a start. While
     * offline, a failure shows no new dialog.
     */
    @Test public void tapTapFailureOffersRetry() {
        launch(true, true);
        TapTapSdk.init(activity, new TapTapSdkOptions("", "", 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TapTap服务连接未完成", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, sdkStarts);

        TapTapSdk.init(activity, new TapTapSdkOptions("", "", 0));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(2, sdkStarts);

        networkChange(false);
        TapTapSdk.init(activity, new TapTapSdkOptions("", "", 0));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * With history available, back calls goBack once. Without it, back asks first: the negative
     * button keeps the activity running and the positive one finishes it.
     */
    @Test public void backWalksHistoryThenAsksBeforeExit() {
        launch(true, true);
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("离开江湖？", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Exactly one network callback is registered while the activity runs, and none after destroy.
     * Advancing 20 seconds runs any load timeout still queued from launch against the destroyed
     * activity. A later SDK failure must show no dialog.
     */
    @Test public void destroyUnregistersCallbacksAndDropsQueuedTimeout() {
        launch(true, true);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        TapTapSdk.init(activity, new TapTapSdkOptions("", "", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * System-bar insets of 1, 2, 3 and 4 must become left, top, right and bottom padding of 1, 2,
     * 3 and 4 on the root.
     */
    @Test public void rootIsPaddedBySystemBars() {
        launch(true, true);
        root().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(Insets.of(1, 2, 3, 4), Insets.of(root().getPaddingLeft(),
                root().getPaddingTop(), root().getPaddingRight(), root().getPaddingBottom()));
    }
}
