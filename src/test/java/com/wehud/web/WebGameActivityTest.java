/*
 * Drives WebGameActivity under Robolectric against the backend set up by HudServiceTestBase. It
 * covers sign-in and saved sessions, line probing and picking, navigation and bridge host rules,
 * load-failure recovery, bridge events feeding HudState, dpzx capture uploads, remote safety
 * switches, the in-app HUD, the draggable line control and geolocation prompts. Helpers start the
 * activity and walk its view tree. They also call the installed WebViewClient callbacks directly,
 * so each test plays page loads and bridge posts by hand. Looper time moves only when later() or
 * await is called, so timeouts, retries and polls fire exactly where a test asks for them.
 */
package com.wehud.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.hud.BridgeInterface;
import app.hud.BridgeWebViewClient;
import app.hud.GeolocationChromeClient;
import app.hud2.HudSeatView;
import app.net.ApiService;
import app.state.HudState;
import com.wp.hook.HudServiceTestBase;
import com.wp.ui.userdetail.UserDetailActivity;

public class WebGameActivityTest extends HudServiceTestBase {
    /**
     * Eleven digits; the sign-in test first types only the first seven of them to get the input
     * error, then this full value.
     */
    private static final String PHONE = "13800000000";
    private static final String A = "https://a.game.test/";
    private static final String B = "https://b.game.test/";

    /**
     * Runs before every test. Line lb reports 30 ms against la's 90 ms, so automatic selection
     * loads B. cdn.game.test is allowed only for navigation, not for the bridge. Tests that need
     * other configs overwrite these backend keys afterwards.
     */
    @Before
    public void setUp() {
        // Persists the base state first, so the activity started later reads it from storage.
        state.save(app);
        // Line a (slower) and line b (faster); b only allows the bridge on its own host.
        backend.set("wpk.lines", "{\"bridgeEnabled\":true,\"lines\":["
                + line("la", "线路A", A, 90, "") + "," + line("lb", "线路B", B, 30, ",\"navigationHosts\":[\"cdn.game.test\"],\"bridgeHosts\":[\"b.game.test\"]") + "]}");
    }

    /**
     * Builds one line object as JSON text; extra is pasted verbatim after latencyMs, so it must be
     * empty or begin with a comma, e.g. line("la", name, A, 90, "") ends in "latencyMs":90}.
     */
    private static String line(String id, String name, String url, int latency, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"url\":\"" + url + "\",\"available\":true,\"latencyMs\":" + latency + extra + "}";
    }

    /**
     * A null platform leaves the extra out; the sign-in test shows the activity then falls back to
     * wpk.
     */
    private WebGameActivity start(String platform) {
        Intent intent = new Intent(app, WebGameActivity.class);
        if (platform != null) intent.putExtra("gamePlatform", platform);
        return start(WebGameActivity.class, intent);
    }

    /** Saved session, game shown and the chosen line's WebView loading. */
    private WebGameActivity game(String platform) throws Exception {
        savedLogin(PHONE, true);
        WebGameActivity a = start(platform);
        // webView exists only once a line has been probed and chosen, hence the wait of up to 15
        // s.
        await(() -> a.webView != null, 15000);
        return a;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; the load
     * timeout, recovery delays and minute-long safety polls fire only through this.
     */
    private static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first with the parent before its children, so results follow layout order; the HUD
     * test relies on this when it takes the second seat view as user 1002.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static <T extends View> List<T> all(WebGameActivity a, Class<T> type) {
        return all(a.findViewById(android.R.id.content), type, new ArrayList<>());
    }

    private static TextView text(WebGameActivity a, String prefix) {
        // Returns the first TextView whose text starts with prefix; tests treat null as not shown,
        // for example while awaiting the session-expired message.
        return find(a.findViewById(android.R.id.content), s -> s.startsWith(prefix));
    }

    private static String status(WebGameActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Reads the status label as the first child of the first child of the content view; any
        // change to that layout breaks every status assertion.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static WebViewClient client(WebGameActivity a) {
        // The shadow keeps the client the activity installed, so tests call its callbacks directly
        // in place of real page loads.
        return shadowOf(a.webView).getWebViewClient();
    }

    /** The page of the current WebView finishes loading url; returns the nonce the injected script carries. */
    private static String pageLoaded(WebGameActivity a, String url) {
        // Started must come before finished: a start alone disables the bridge and drops the old
        // nonce, and the finish injects the script with a new one.
        client(a).onPageStarted(a.webView, url, null);
        client(a).onPageFinished(a.webView, url);
        return nonce(a);
    }

    private static String nonce(WebGameActivity a) {
        // The injected script declares its nonce as var n='<hex>'; String.valueOf turns a missing
        // script into "null", which does not match, so the result is null rather than an
        // exception.
        Matcher m = Pattern.compile("var n='([0-9a-f]*)'").matcher(String.valueOf(shadowOf(a.webView).getLastEvaluatedJavascript()));
        return m.find() ? m.group(1) : null;
    }

    private static BridgeInterface bridge(WebGameActivity a) {
        // Null when the activity registered no interface under BRIDGE_NAME, as when the bridge
        // safety switch is off.
        return (BridgeInterface) shadowOf(a.webView).getJavascriptInterface(WebGameActivity.BRIDGE_NAME);
    }

    private static AlertDialog picker() {
        // Fails the test unless the latest dialog carries the line picker's title, so a different
        // or stale dialog is caught.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals("选择线路", shadowOf(d).getTitle().toString());
        return d;
    }

    /**
     * Sends down at (10,10), then move and up shifted by (dx,dy) 10 and 20 ms later; with (0,0)
     * the tests see a tap, which opens a detail screen or the picker instead of moving the view.
     */
    private static void drag(View v, View.OnTouchListener l, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        l.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        l.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    private static WebResourceRequest mainFrame(String url) {
        // Minimal request for url marked as a main-frame GET without gesture or redirect, so an
        // HTTP error on it counts as a failure of the page itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * Two players in seats 1 and 2; Bob's raise of 300 is what the HUD turns into its live advice
     * text.
     */
    private static final String TABLE = "{\"roomId\":\"r1\",\"handId\":\"h1\",\"players\":["
            + "{\"userId\":\"1001\",\"seatIndex\":1,\"nickname\":\"Alice\"},"
            + "{\"userId\":\"1002\",\"seatIndex\":2,\"nickname\":\"Bob\",\"action\":\"raise\",\"amount\":300}]}";

    // Job 1
    @Test
    public void signInOpensGameAndSavedSessionResumesOrExpires() throws Exception {
        // The account exists without membership, so the first well-formed login is rejected as not
        // in effect or expired.
        backend.addAccount(PHONE, "pw1");
        WebGameActivity a = start(null);
        assertEquals("wpk", a.gamePlatform);
        List<EditText> inputs = all(a, EditText.class);
        Button login = all(a, Button.class).get(0);
        // Only seven digits: the form rejects this locally with the phone-and-password message
        // before any request.
        inputs.get(0).setText("1380000");
        inputs.get(1).setText("pw1");
        login.performClick();
        assertNotNull(text(a, "请输入正确手机号和密码"));
        inputs.get(0).setText(PHONE);
        login.performClick();
        // The button stays disabled while the request runs, so waiting for it to re-enable marks
        // the end of the attempt.
        assertFalse(login.isEnabled());
        await(() -> login.isEnabled(), 15000);
        assertNotNull(text(a, "登录失败: 会员未生效或已到期"));
        assertFalse(a.gameVisible);

        // An end date far ahead lets the same button press succeed and store a non-empty login
        // token.
        backend.grantVip(PHONE, "2099-01-01 00:00:00");
        login.performClick();
        await(() -> a.gameVisible, 15000);
        assertTrue(HudState.INSTANCE.loginToken.length() > 0);

        // A second activity with the saved session shows the game without the form.
        WebGameActivity resumed = start("wpk");
        await(() -> resumed.gameVisible, 15000);

        // Logging in again from another device invalidates this session; the next start reports
        // the session lost, with text mentioning another device.
        ApiService.login(PHONE, "pw1", "other", "test");
        WebGameActivity expired = start("wpk");
        await(() -> text(expired, "登录状态已失效") != null, 15000);
        assertFalse(expired.gameVisible);
        assertTrue(text(expired, "登录状态已失效").getText().toString().contains("其他设备"));
    }

    // Job 2
    @Test
    public void linesAreProbedPickedLoadedAndChosenInPicker() throws Exception {
        WebGameActivity a = game("wpk");
        // lb wins automatic selection on its lower latency, and the activity installs the bridge
        // client, the geolocation client and the JS interface.
        assertEquals("lb", a.activeLine.id);
        assertEquals(B, shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(client(a) instanceof BridgeWebViewClient);
        assertTrue(shadowOf(a.webView).getWebChromeClient() instanceof GeolocationChromeClient);
        assertNotNull(bridge(a));
        // The fetched config is cached in line preferences with both lines.
        assertTrue(a.linePreferences().getString("cached_config", "").contains("\"la\""));

        text(a, "线路").performClick();
        AlertDialog d = picker();
        // The list holds one entry more than there are lines: three for two lines here, two for
        // one line below; index 1 is la.
        assertEquals(3, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(1);
        // Confirming stores la as the manual choice and reloads the WebView on A.
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("la", a.activeLine.id);
        assertEquals("la", a.linePreferences().getString("selected_line", ""));
        assertEquals(A, shadowOf(a.webView).getLastLoadedUrl());

        // A re-test with the same config still marks the loaded line as current.
        text(a, "线路").performClick();
        AlertDialog same = picker();
        // The neutral button re-tests the lines and then opens a fresh picker, so the wait
        // compares dialog identity.
        press(same, AlertDialog.BUTTON_NEUTRAL);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != same, 15000);
        assertTrue(shadowOf(picker()).getItems()[1].toString().endsWith(" · 当前"));
        press(picker(), AlertDialog.BUTTON_NEGATIVE);

        // The new config drops both earlier lines.
        backend.set("wpk.lines", "{\"lines\":[" + line("lc", "线路C", "https://c.game.test/", 10, "") + "]}");
        text(a, "线路").performClick();
        AlertDialog old = picker();
        press(old, AlertDialog.BUTTON_NEUTRAL);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != old, 15000);
        assertEquals(1, a.wpkLines.size());
        assertEquals(2, shadowOf(picker()).getItems().length);
        // The manual choice is gone from the list, so it is dropped and automatic picks lc.
        assertFalse(a.linePreferences().contains("selected_line"));
        // With the stored choice removed, confirming without selecting lets automatic selection
        // load lc.
        press(picker(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("lc", a.activeLine.id);
    }

    /**
     * line() with an empty extra contains the text true only in available, so the replace call
     * flips just that flag; with no available line the WebView is never created, yet the picker
     * still opens.
     */
    @Test
    public void noUsableLineShowsUnavailableWithoutWebView() throws Exception {
        // The config marks its only line unavailable (so no line host is probed over the network).
        backend.set("wpk.lines", "{\"lines\":[" + line("la", "线路A", A, 9, "").replace("true", "false") + "]}");
        savedLogin(PHONE, true);
        WebGameActivity a = start("wpk");
        await(() -> status(a).startsWith("暂无可用线路"), 15000);
        assertNull(a.webView);
        // One line plus the extra entry gives two items.
        assertEquals(2, shadowOf(picker()).getItems().length);
    }

    // Job 3
    @Test
    public void navigationStaysOnLineHostsAndBridgeOnlyOnBridgeHostsWhenAllowed() throws Exception {
        WebGameActivity a = game("wpk");
        WebViewClient c = client(a);
        // False keeps the load in the WebView. cdn.game.test is a navigation host, while the http
        // scheme, a foreign host and port 8443 are all blocked, so matching checks scheme and port
        // as well as host.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, "https://cdn.game.test/x.js"));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, "http://b.game.test/"));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, "https://evil.test/"));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, "https://b.game.test:8443/"));

        // Loading a navigation host that is not a bridge host leaves the bridge off and reports
        // the address as not authorized.
        pageLoaded(a, "https://cdn.game.test/");
        assertFalse(a.bridgeEnabled);
        assertEquals("页面已加载，但当前地址未授权事件桥", status(a));

        // On the bridge host a 32-character hex nonce is injected, kept in bridgeNonce, and
        // regenerated on every load.
        String first = pageLoaded(a, B);
        assertTrue(a.bridgeEnabled);
        assertEquals(32, first.length());
        assertEquals(first, a.bridgeNonce);
        assertEquals("b.game.test", a.allowedHost);
        assertFalse(first.equals(pageLoaded(a, B)));

        // A top-level bridgeEnabled of false in the line config turns the bridge off for a new
        // activity.
        backend.set("wpk.lines", "{\"bridgeEnabled\":false,\"lines\":[" + line("la", "线路A", A, 9, "") + "]}");
        WebGameActivity off = game("wpk");
        assertFalse(off.wpkBridgeRemoteEnabled);
        // Without the remote flag no JS interface is registered, and finishing a page reports the
        // safety pause.
        assertNull(bridge(off));
        client(off).onPageStarted(off.webView, A, null);
        client(off).onPageFinished(off.webView, A);
        assertFalse(off.bridgeEnabled);
        assertEquals("WPK 实时事件桥已由安全开关暂停", status(off));
    }

    // Job 4
    @Test
    public void loadFailuresSwitchLineOrOpenPickerAndCrashReloads() throws Exception {
        WebGameActivity a = game("wpk");
        // A page that starts but never finishes hits the load timeout within 20 s of looper time.
        client(a).onPageStarted(a.webView, B, null);
        later(20000);
        assertTrue(status(a).contains("页面加载超时"));
        // The failure is kept in memory and persisted under failed_ plus the line id.
        assertTrue(a.failedLineIds.contains("lb"));
        assertTrue(a.linePreferences().contains("failed_lb"));
        // 600 ms later, recovery moves to the remaining line la and loads A.
        later(600);
        assertEquals("la", a.activeLine.id);
        assertEquals(A, shadowOf(a.webView).getLastLoadedUrl());

        // No usable line is left: the picker opens.
        WebView failing = a.webView;
        client(a).onPageStarted(failing, A, null);
        // A main-frame 503 marks recovery as pending until the delayed step runs.
        client(a).onReceivedHttpError(failing, mainFrame(A), new WebResourceResponse("text/html", "utf-8", 503, "busy", null, null));
        assertTrue(a.lineFailureRecoveryPending);
        assertTrue(status(a).contains("HTTP 503"));
        // Both lines have now failed, so the delayed step opens the picker instead of switching.
        later(600);
        assertFalse(a.lineFailureRecoveryPending);
        assertTrue(picker().isShowing());

        // A successful load clears the line's failure marks.
        client(a).onPageStarted(failing, A, null);
        // A finished load on la removes its failure marks and records it as the last successful
        // line.
        client(a).onPageFinished(failing, A);
        assertFalse(a.failedLineIds.contains("la"));
        assertFalse(a.linePreferences().contains("failed_la"));
        assertEquals("la", a.linePreferences().getString("last_success_line", ""));

        // After a render-process crash with null detail and 700 ms, the old WebView is destroyed
        // and a new one reloads the same URL.
        client(a).onRenderProcessGone(failing, null);
        later(700);
        assertNotSame(failing, a.webView);
        assertTrue(shadowOf(failing).wasDestroyCalled());
        assertEquals(A, shadowOf(a.webView).getLastLoadedUrl());
    }

    // Job 5
    @Test
    public void bridgeEventsUpdateHudAndUploadSnapshot() throws Exception {
        WebGameActivity a = game("wpk");
        String nonce = pageLoaded(a, B);
        BridgeInterface bridge = bridge(a);
        // A post with the wrong nonce is ignored, so snapshotCount stays 0.
        bridge.post("wrong", "table.snapshot", TABLE);
        later(10);
        assertEquals(0, a.snapshotCount);

        // The ready event with the current nonce reports the bridge as connected.
        bridge.post(nonce, "bridge.ready", "{}");
        later(10);
        assertEquals("实时事件桥已连接", status(a));
        // A snapshot updates HudState (room, seats and live advice from the raise) and uploads one
        // hand for user 1001.
        bridge.post(nonce, "table.snapshot", TABLE);
        await(() -> status(a).equals("牌局数据已回传，HUD正在刷新"), 15000);
        assertEquals(1, a.snapshotCount);
        assertEquals("r1", HudState.INSTANCE.currentRoomId);
        assertEquals("Bob", HudState.INSTANCE.seats.get("1002").nickname);
        assertEquals("本手: 刚加注", HudState.INSTANCE.seats.get("1002").liveAdvice);
        assertEquals(1, backend.hands("1001"));
        // A further second of looper time lets the overlay show a seat view for each player, in
        // seat order.
        later(1000);
        List<String> shown = new ArrayList<>();
        for (HudSeatView v : all(a, HudSeatView.class)) if (v.getVisibility() == View.VISIBLE) shown.add(v.seatUserId);
        assertEquals(List.of("1001", "1002"), shown);

        // Malformed JSON is reported in the status with a parse-error prefix rather than thrown.
        bridge.post(nonce, "table.snapshot", "{oops");
        later(10);
        assertTrue(status(a).startsWith("事件解析失败: "));

        // A new page disables the bridge until it has loaded; the old nonce no longer counts.
        client(a).onPageStarted(a.webView, B, null);
        // The page start just before disabled the bridge, so this post changes neither the count
        // nor the upload total.
        bridge.post(nonce, "table.snapshot", TABLE);
        later(10);
        assertEquals(1, a.snapshotCount);
        assertEquals(1, backend.count("/prod-api/api/hud/snapshots"));
    }

    // Job 6
    @Test
    public void dpzxCaptureUploadsThroughOutbox() throws Exception {
        // The dpzx config enables both capture and raw-frame capture, and its line names dpzx as
        // the platform.
        backend.set("dpzx.lines", "{\"captureEnabled\":true,\"rawFrameCaptureEnabled\":true,\"lines\":["
                + line("d1", "德扑线路", "https://h5.dpzx.test/", 20, ",\"gamePlatform\":\"dpzx\"") + "]}");
        WebGameActivity a = game("dpzx");
        assertTrue(a.dpzxCaptureEnabled);
        client(a).onPageStarted(a.webView, "https://h5.dpzx.test/", null);
        String nonce = nonce(a);
        // Here the script is checked right after the page start, and it includes raw=true while
        // raw capture is on.
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("raw=true"));
        BridgeInterface bridge = bridge(a);
        // The ready event with its adapterId registers a probe session.
        bridge.post(nonce, "bridge.ready", "{\"adapterId\":\"dpzx-laya-v1\"}");
        await(() -> status(a).equals("德扑之星探针会话已登记"), 15000);
        bridge.post(nonce, "hand.end", "{\"handId\":\"h9\",\"players\":[{\"userId\":\"2001\",\"seatIndex\":3,\"nickname\":\"Cat\"}]}");
        await(() -> status(a).equals("德扑之星完整手牌已进入 V3 统计"), 15000);
        // dpzx seats are keyed with a dpzx: prefix before the user id.
        assertNotNull(HudState.INSTANCE.seats.get("dpzx:2001"));
        bridge.post(nonce, "capture.frame_batch", "{\"frames\":[\"AAEC\"]}");
        await(() -> status(a).equals("德扑之星协议帧已隔离保存，等待协议映射"), 15000);
        // Ready, hand end and frame batch each produced one upload, and success left nothing in
        // the outbox.
        assertEquals(3, backend.count("/prod-api/dpzx/capture/events"));
        SharedPreferences outbox = a.getSharedPreferences("wehud_dpzx_capture_outbox", 0);
        assertFalse(outbox.contains("finalized_events_v1"));

        // The raw-frame switch turned off: frame batches are no longer sent, other events are.
        backend.set("dpzx.safety", "{\"captureEnabled\":true,\"rawFrameCaptureEnabled\":false}");
        // A minute of looper time lets the safety poll pick up the new switch.
        later(60000);
        await(() -> !a.dpzxRawFrameCaptureEnabled, 15000);
        // A new page start injects a new nonce, which nonce(a) reads back for each post.
        client(a).onPageStarted(a.webView, "https://h5.dpzx.test/", null);
        bridge(a).post(nonce(a), "capture.frame_batch", "{\"frames\":[\"AAEC\"]}");
        bridge(a).post(nonce(a), "hand.end", "{\"handId\":\"h11\"}");
        // The frame batch is no longer sent, so only h11 adds an upload: four in all.
        await(() -> backend.count("/prod-api/dpzx/capture/events") >= 4, 15000);
        assertTrue(backend.lastBody("/prod-api/dpzx/capture/events").contains("h11"));
        assertEquals(4, backend.count("/prod-api/dpzx/capture/events"));

        // A failed upload keeps the event in the outbox and shows the error.
        ApiService.login(PHONE, "pw1", "other", "test");
        // The session was just replaced from another device, so this upload fails and h10 stays in
        // the outbox under finalized_events_v1.
        bridge(a).post(nonce(a), "hand.end", "{\"handId\":\"h10\"}");
        await(() -> status(a).startsWith("德扑之星 V3 上报失败: "), 15000);
        assertTrue(outbox.getString("finalized_events_v1", "").contains("h10"));
    }

    // Job 7
    @Test
    public void remoteSafetySwitchAppliesEveryMinute() throws Exception {
        WebGameActivity a = game("wpk");
        WebView before = a.webView;
        // The safety key, not the line config, is polled every minute.
        backend.set("wpk.safety", "{\"bridgeEnabled\":false}");
        later(60000);
        await(() -> !a.wpkBridgeRemoteEnabled, 15000);
        assertEquals("WPK 实时事件桥已由安全开关暂停", ShadowToast.getTextOfLatestToast());
        // Turning the bridge off recreates the WebView without the JS interface and caches the
        // flag as false.
        assertNotSame(before, a.webView);
        assertNull(bridge(a));
        assertFalse(a.linePreferences().getBoolean("cached_bridge_enabled", true));

        // Turning it back on re-registers the bridge on the next poll and shows a toast.
        backend.set("wpk.safety", "{\"bridgeEnabled\":true}");
        later(60000);
        await(() -> a.wpkBridgeRemoteEnabled, 15000);
        assertEquals("WPK 实时事件桥已恢复", ShadowToast.getTextOfLatestToast());
        assertNotNull(bridge(a));
    }

    // Job 8
    @Test
    public void inAppHudShowsTogglesDragsAndOpensSeatDetail() throws Exception {
        WebGameActivity a = game("wpk");
        pageLoaded(a, B);
        // Uses the activity's stored nonce instead of parsing the injected script.
        bridge(a).post(a.bridgeNonce, "table.snapshot", TABLE);
        later(1000);
        List<HudSeatView> seats = all(a, HudSeatView.class);
        assertEquals(2, seats.size());
        // View order follows seat order, so the second seat view belongs to 1002 and holds the
        // snapshot.
        HudSeatView seat = seats.get(1);
        assertEquals("1002", seat.seatUserId);
        assertNotNull(seat.snapshot);

        TextView toggle = text(a, "隐藏");
        // The toggle hides every seat, persists hidden as true and relabels itself; a second click
        // shows the seats again.
        toggle.performClick();
        assertEquals(View.GONE, seat.getVisibility());
        assertTrue(a.getSharedPreferences("wehudweb_in_app_hud", 0).getBoolean("hidden", false));
        assertEquals("显示", toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.VISIBLE, seat.getVisibility());

        View.OnTouchListener touch = shadowOf(seat).getOnTouchListener();
        int x = ((FrameLayout.LayoutParams) seat.getLayoutParams()).leftMargin;
        // A 40-pixel drag moves the left margin by 40 and stores the new value under seat_1_x
        // without opening the detail screen.
        drag(seat, touch, 40, 0);
        assertEquals(x + 40, ((FrameLayout.LayoutParams) seat.getLayoutParams()).leftMargin);
        assertEquals(x + 40, a.getSharedPreferences("wehudweb_in_app_hud", 0).getInt("seat_1_x", -1));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A drag without movement counts as a tap and opens the user detail for 1002 on wpk.
        drag(seat, touch, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("userId"));
        assertEquals("wpk", detail.getStringExtra("gamePlatform"));
    }

    // Job 9
    @Test
    public void gameControlDragsAndKeepsItsPlaceAcrossLayouts() throws Exception {
        WebGameActivity a = game("wpk");
        Button control = (Button) text(a, "线路");
        FrameLayout container = (FrameLayout) control.getParent();
        assertTrue(container.getWidth() > 0);
        // The control starts at the right edge: x equals the container width minus the control
        // width.
        assertEquals(container.getWidth() - control.getWidth(), control.getX(), 0.5F);

        // Dragging 1000 to the left clamps x at 0; the position is persisted and no picker opens.
        drag(control, shadowOf(control).getOnTouchListener(), -1000, 50);
        assertEquals(0F, control.getX(), 0.5F);
        float y = control.getY();
        assertTrue(a.getSharedPreferences("wehudweb_game_controls", 0).contains("line_control_fx"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Relayout after setX(123) restores the stored position: x returns to 0 and y grows with
        // the taller container, so the vertical position follows the height.
        control.setX(123);
        container.layout(0, 0, container.getWidth(), container.getHeight() + 100);
        assertEquals(0F, control.getX(), 0.5F);
        assertTrue(control.getY() > y);

        // A tap on the control opens the line picker.
        drag(control, shadowOf(control).getOnTouchListener(), 0, 0);
        assertTrue(picker().isShowing());
    }

    // Job 10
    @Test
    public void geolocationPromptAsksPermissionOnlyForLineHosts() throws Exception {
        WebGameActivity a = game("wpk");
        GeolocationChromeClient chrome = (GeolocationChromeClient) shadowOf(a.webView).getWebChromeClient();
        Boolean[] answer = new Boolean[2];
        GeolocationPermissions.Callback foreign = (origin, allow, retain) -> answer[0] = allow;
        GeolocationPermissions.Callback own = (origin, allow, retain) -> answer[1] = allow;
        // An origin outside the line hosts is denied at once.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.test", foreign);
        assertEquals(Boolean.FALSE, answer[0]);

        // For a line host the callback waits while location permission is requested, then answers
        // true once the grant is delivered.
        chrome.onGeolocationPermissionsShowPrompt("https://b.game.test", own);
        assertNull(answer[1]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, answer[1]);

        answer[1] = null;
        // With the permission granted, a navigation host gets true at once without another
        // request.
        chrome.onGeolocationPermissionsShowPrompt("https://cdn.game.test", own);
        assertEquals(Boolean.TRUE, answer[1]);
    }
}
