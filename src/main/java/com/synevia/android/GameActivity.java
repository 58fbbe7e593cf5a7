/*
 * Hosts a full-screen web game in a WebView behind a one-time privacy consent, then loads a fixed
 * HTTPS page and keeps the screen in step with connectivity. onCreate either shows the consent
 * dialog or calls enterGame, which builds the view tree, configures the WebView, registers a
 * network callback and calls loadGame; loadGame also starts the TapTap SDK once. The flags
 * pageReady, pageFailed and showingOffline are shared by the WebView callbacks, the network
 * callback, the timeout runnable and the retry button, and they decide whether the error overlay
 * shows, hides or changes its text. Every state change runs on the UI thread.
 */
package com.synevia.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

public final class GameActivity extends Activity {
    private static final String GAME_URL =
            "https://m.4q5q.com/video/standalone/post_2962c6ad555132656b58109bad040365";
    /**
     * Null until enterGame runs and again after onDestroy, so handlers check it before touching
     * the page.
     */
    private WebView game;
    private ProgressBar loading;
    private LinearLayout networkError;
    private TextView networkMessage;
    private ConnectivityManager connectivity;
    /**
     * Set once by enterGame so a repeated call cannot build the UI twice; onDestroy uses it to
     * know the SDK callback was added.
     */
    private boolean started;
    /**
     * True only when a network callback was registered, so onDestroy unregisters only what it
     * registered.
     */
    private boolean watching;
    /**
     * pageReady means a platform page finished loading, and pageFailed means the last main-frame
     * load was abandoned; loadGame clears both, and failLoad sets pageFailed and clears pageReady.
     */
    private boolean pageReady;
    private boolean pageFailed;
    /**
     * True while the overlay shows the no-connection text, which lets refreshNetwork switch it to
     * the reconnect prompt once the network returns.
     */
    private boolean showingOffline;
    /**
     * Guards initializeTap so the SDK is initialized on the first online loadGame only, not on
     * every retry.
     */
    private boolean tapStarted;

    /**
     * Posted on the WebView by scheduleTimeout; it fails the load only if neither onPageFinished
     * nor an error has settled the page in the meantime.
     */
    private final Runnable loadTimeout = () -> {
        if (game != null && !pageReady && !pageFailed) failLoad("连接超时，请检查网络后重试。");
    };

    /**
     * Callbacks arrive off the UI thread, so each one only hops to it and rechecks the whole state
     * through refreshNetwork instead of trusting the event type.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    runOnUiThread(() -> refreshNetwork());
                }

                @Override
                public void onLost(Network network) {
                    runOnUiThread(() -> refreshNetwork());
                }

                @Override
                public void onCapabilitiesChanged(
                        Network network, NetworkCapabilities capabilities) {
                    runOnUiThread(() -> refreshNetwork());
                }
            };

    /**
     * Accepts only https URLs whose host is the platform domain or a subdomain of it; a host that
     * merely ends in the same letters without a dot before them, or plain http on the right host,
     * is rejected.
     */
    private static boolean platformUrl(Uri uri) {
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null &&
                (host.equals("4q5q.com") || host.endsWith(".4q5q.com"));
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both bars use the root background colour, so there is no visible seam behind the consent
        // dialog or the page.
        getWindow().setStatusBarColor(Color.rgb(48,61,43));
        getWindow().setNavigationBarColor(Color.rgb(48,61,43));
        // The consent flag lives in this activity's private preferences; once it is true, later
        // launches skip the dialog.
        if (getPreferences(MODE_PRIVATE).getBoolean("privacyAcceptedV2", false)) enterGame();
        else consent();
    }

    /**
     * The dialog is not cancelable, so the user must pick a button: accepting persists the flag
     * before entering, and refusing finishes the activity.
     */
    private void consent() {
        new AlertDialog.Builder(this)
                .setTitle("欢迎来到江湖小世界")
                .setMessage("本版本需要联网，由4q5q页面提供注册、登录及游戏服务。登录状态会保存在本机，游戏进度由平台和游戏云存档服务管理。经你同意后初始化TapTap SDK，SDK可能处理设备及应用运行信息，详见TapTap隐私说明。本游戏不使用TapTap账号登录。")
                .setCancelable(false)
                .setPositiveButton("同意并进入", (d, w) -> {
                    getPreferences(MODE_PRIVATE).edit()
                            .putBoolean("privacyAcceptedV2", true)
                            .apply();
                    enterGame();
                })
                .setNegativeButton("拒绝并退出", (d, w) -> finish())
                .setNeutralButton("隐私说明", (d, w) -> {
                    // Any button dismisses the dialog, so after opening the policy, consent is
                    // called again to keep the gate in place.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.taptap.cn/doc/privacy-policy/")));
                    consent();
                })
                .show();
    }

    /**
     * Success needs no action. A failure dialog appears only while the activity is alive and
     * online, and its retry button calls initializeTap again.
     */
    private final TapInitCallback tapCallback = new TapInitCallback() {
        @Override public void onInitSuccess() {}
        @Override public void onInitFail(int code, String message) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || !online()) return;
                new AlertDialog.Builder(GameActivity.this)
                        .setTitle("TapTap服务连接未完成")
                        .setMessage("初始化未完成（" + code + "）。你仍可继续进入4q5q游戏页面。")
                        .setPositiveButton("重试", (d, w) -> initializeTap())
                        .setNegativeButton("继续游戏", null)
                        .show();
            });
        }
    };

    /**
     * A RuntimeException thrown synchronously by init goes to the same failure path with code -1,
     * so the user sees one kind of dialog either way.
     */
    private void initializeTap() {
        TapTapSdkOptions options = new TapTapSdkOptions(
                BuildConfig.TAP_CLIENT_ID, BuildConfig.TAP_CLIENT_TOKEN, 0);
        options.setScreenOrientation(0);
        options.setEnableLog(BuildConfig.DEBUG);
        try { TapTapSdk.init(this, options); }
        catch (RuntimeException e) { tapCallback.onInitFail(-1, "SDK startup failed"); }
    }

    private void enterGame() {
        if (started) return;
        started = true;
        // The callback is added before loadGame can call initializeTap, so a failure during the
        // first init reaches tapCallback.
        TapTapSdk.addInitCallback(tapCallback);
        connectivity = getSystemService(ConnectivityManager.class);
        WebView.setWebContentsDebuggingEnabled(false);
        // On API 30 and above the window draws behind the system bars; the insets listener below
        // pads the root back by the bar, cutout and keyboard sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(48,61,43));
        game = new WebView(this);
        root.addView(game, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Clearing both light-appearance flags gives light bar icons over the dark bar colour.
            getWindow().getInsetsController().setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
                // Returning CONSUMED keeps the children from padding themselves for the same
                // insets a second time.
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }
        WebSettings settings = game.getSettings();
        // JavaScript and DOM storage serve the web game, while file and content access,
        // script-opened windows and mixed http content are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Cookies, third-party ones included, keep the page's login; they are flushed on pause, on
        // exit and after each finished platform page.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(game, true);
        settings.setSupportMultipleWindows(false);
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 6-pixel bar pinned to the top over the WebView, driven by onProgressChanged.
        root.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT,6,Gravity.TOP));
        networkError = new LinearLayout(this);
        networkError.setOrientation(LinearLayout.VERTICAL);
        networkError.setGravity(Gravity.CENTER);
        networkError.setPadding(28,28,28,28);
        networkError.setBackgroundColor(Color.rgb(241,237,223));
        networkMessage = new TextView(this);
        networkMessage.setGravity(Gravity.CENTER);
        networkMessage.setTextSize(17);
        networkMessage.setTextColor(Color.rgb(48,61,43));
        networkError.addView(networkMessage);
        Button retry = new Button(this);
        retry.setText("重新连接");
        // Chooses by state: still offline re-shows the offline text, a loaded page only needs
        // refreshNetwork to hide the overlay, and anything else reloads from scratch.
        retry.setOnClickListener(v -> {
            if (!online()) showOffline();
            else if (pageReady) refreshNetwork();
            else loadGame();
        });
        networkError.addView(retry);
        networkError.setVisibility(View.GONE);
        root.addView(networkError, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        game.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri uri = r.getUrl();
                // Subframe loads proceed only over https.
                if (!r.isForMainFrame()) return !"https".equalsIgnoreCase(uri.getScheme());
                if (platformUrl(uri)) return false;
                // Other https main-frame links open externally only when the user tapped them;
                // script redirects, other schemes and links with no handling app are dropped.
                if (r.isForMainFrame() && r.hasGesture() && "https".equalsIgnoreCase(uri.getScheme()))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
                return true;
            }
            // Skipped after a failure or while offline, so a stopped load does not restart the
            // spinner and timeout; otherwise each new page rearms the 20-second timeout.
            @Override public void onPageStarted(WebView v, String u, Bitmap icon) {
                if (pageFailed || !online()) return;
                pageReady = false;
                loading.setVisibility(View.VISIBLE);
                scheduleTimeout();
            }
            @Override public void onPageFinished(WebView v, String u) {
                // Finishes after a failure or on non-platform URLs do not count as ready.
                if (pageFailed || !platformUrl(Uri.parse(u))) return;
                pageReady = true;
                game.removeCallbacks(loadTimeout);
                loading.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                // Rechecks connectivity in case it dropped during the load, and hides any leftover
                // overlay when online.
                refreshNetwork();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                    WebResourceError err) {
                // Only main-frame errors abort the game, so failing images or scripts inside the
                // page are ignored; the pageFailed check keeps the first message.
                if (r.isForMainFrame() && !pageFailed)
                    failLoad("暂时无法加载游戏，请检查网络后重试。");
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r,
                    WebResourceResponse err) {
                if (r.isForMainFrame() && !pageFailed)
                    failLoad("游戏页面暂时无法访问，请稍后重试。");
            }
        });
        game.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v,int p){
                loading.setProgress(p); if(p==100)loading.setVisibility(View.GONE);
            }
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true marks console messages as handled.
                return true;
            }
        });
        // API 24 and above follow the default network; older releases watch any network with
        // internet capability.
        if (connectivity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                connectivity.registerDefaultNetworkCallback(networkCallback);
            else
                connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                        networkCallback);
            watching = true;
        }
        loadGame();
    }

    /**
     * With no ConnectivityManager the game still tries to load; otherwise the active network must
     * report internet capability, and null capabilities count as offline.
     */
    private boolean online() {
        if (connectivity == null) return true;
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(
                connectivity.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void showOffline() {
        showingOffline = true;
        loading.setVisibility(View.GONE);
        networkMessage.setText("当前没有网络连接\n请开启 Wi-Fi 或移动数据，再点「重新连接」。");
        networkError.setVisibility(View.VISIBLE);
    }

    /**
     * Reconciles the overlay with connectivity. Offline, a settled page shows the offline text,
     * while a page still loading is aborted through failLoad. Online, a loaded page hides the
     * overlay, and a failed page that showed the offline text gets the reconnect prompt, because
     * retry must still reload it.
     */
    private void refreshNetwork() {
        if (game == null || isFinishing()) return;
        if (!online()) {
            if (pageReady || pageFailed) showOffline();
            else failLoad("");
            return;
        }
        if (pageReady) networkError.setVisibility(View.GONE);
        else if (pageFailed && showingOffline) {
            networkMessage.setText("网络已连接，请点「重新连接」进入游戏。");
        }
        showingOffline = false;
    }

    /**
     * Removing first keeps at most one pending timeout.
     */
    private void scheduleTimeout() {
        game.removeCallbacks(loadTimeout);
        game.postDelayed(loadTimeout, 20000);
    }

    /**
     * Flags the failure before stopLoading, so any WebView callback that follows sees pageFailed
     * and returns early. Offline wins over the given message, and an empty message means the
     * generic reconnect prompt.
     */
    private void failLoad(String message) {
        pageReady = false;
        pageFailed = true;
        game.removeCallbacks(loadTimeout);
        game.stopLoading();
        loading.setVisibility(View.GONE);
        if (!online()) {
            showOffline();
            return;
        }
        networkMessage.setText(message.isEmpty() ? "网络已连接，请点「重新连接」进入游戏。" : message);
        networkError.setVisibility(View.VISIBLE);
    }

    /**
     * Offline, it fails at once without touching the WebView; otherwise it resets the page flags,
     * shows progress from 0, and arms the timeout before loadUrl.
     */
    private void loadGame() {
        if (!online()) {
            failLoad("");
            return;
        }
        pageReady = false;
        pageFailed = false;
        showingOffline = false;
        networkError.setVisibility(View.GONE);
        loading.setProgress(0);
        loading.setVisibility(View.VISIBLE);
        // The SDK starts only after consent and on the first attempt made while online.
        if (!tapStarted) {
            tapStarted = true;
            initializeTap();
        }
        scheduleTimeout();
        game.loadUrl(GAME_URL);
    }

    @Override public void onBackPressed() {
        // Before enterGame has built the WebView there is nothing to navigate, so back simply
        // closes.
        if (game==null) { finish(); return; }
        // Back steps through WebView history first; on the first page it asks before exiting and
        // flushes cookies so the login survives.
        if (game.canGoBack()) game.goBack(); else new AlertDialog.Builder(this)
                .setTitle("离开江湖？").setMessage("确定退出游戏？")
                .setPositiveButton("退出", (d,w)->{CookieManager.getInstance().flush();finish();})
                .setNegativeButton("继续游戏", null).show();
    }

    /**
     * Pauses the WebView and writes cookies to storage before the process may be killed.
     */
    @Override protected void onPause() {
        if (game != null) {
            game.onPause();
            CookieManager.getInstance().flush();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (game != null) {
            game.onResume();
            // Catches up on network changes missed while paused.
            refreshNetwork();
        }
    }

    @Override protected void onDestroy() {
        // Teardown follows enterGame's flags: unregister only if watching, and remove the SDK
        // callback only if started.
        if (watching) connectivity.unregisterNetworkCallback(networkCallback);
        if (started) TapTapSdk.removeInitCallback(tapCallback);
        // The timeout is cancelled before the WebView is destroyed, so loadTimeout never runs
        // against a destroyed view.
        if(game!=null){game.removeCallbacks(loadTimeout);game.stopLoading();game.destroy();game=null;}
        super.onDestroy();
    }
}
