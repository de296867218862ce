package com.wp.hook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.net.ApiService;
import app.state.HudState;
import stubs.BackendStandIn;

/** Shared setup for the app's tests: clean state, stand-in account, service, activity, view and loopback helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HudServiceTestBase {
    /**
     * This is the same singleton the app uses, so whatever a test writes here is seen by the code
     * under test and lasts into the next test unless resetState clears it.
     */
    protected final HudState state = HudState.INSTANCE;
    protected BackendStandIn backend;
    protected Application app;
    protected ServiceController<HudService> controller;
    /**
     * start fills this list, and tearDown walks it to close each activity in the order it was
     * created.
     */
    protected final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStandIn.shared();
        backend.reset();
        // The reset runs on the state's own monitor, which the app's background work also locks
        // before it stores results, so the reset cannot interleave with such a write.
        synchronized (state) {
            state.seats.clear();
            state.statCache.clear();
            state.logs.clear();
            state.currentRoomId = "";
            state.playerCount = 9;
            state.seatRosterComplete = false;
            state.lastHeartbeatMillis = 0L;
            state.overlayHidden = false;
            state.loginAccount = "";
            state.loginToken = "";
            state.vipActive = false;
            state.vipUntil = "";
            state.memberStatus = "";
            state.lastVipCheckMillis = 0L;
            state.vipCheckFailureCount = 0;
            state.localHttpToken = "";
            state.account.devId = "";
            state.account.userId = "";
            state.account.userToken = "";
            state.account.registrationId = "";
            state.backendBaseUrl = backend.baseUrl();
        }
        // Overlay permission is granted by default; a test that needs the permission flow turns it
        // off before it starts anything.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the normal lifecycle order, so each activity's teardown
        // code runs as it would on a device.
        for (ActivityController<?> c : activities) c.pause().stop().destroy();
        // Only startService sets controller, so tests that never start the service skip this.
        if (controller != null) controller.destroy();
    }

    /** Builds and sets up an activity (intent may be null); it is closed after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity
        // already has its views built.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c);
        return c.get();
    }

    /** Saved login of a stand-in account, as a previous run of the app leaves it; only the stand-in grants membership. */
    protected void savedLogin(String user, boolean vip) throws Exception {
        // The password is fixed so that helpers and tests can log in to the account again later.
        backend.addAccount(user, "pw1");
        if (vip) backend.grantVip(user, "2099-01-01 00:00:00");
        state.loginAccount = user;
        state.loginToken = ApiService.parseToken(ApiService.login(user, "pw1", "dev", "android"));
        // Saving writes the login to storage, so an activity or service started afterwards loads
        // it as if a previous run had left it.
        state.save(app);
    }

    /** Signs in a stand-in account the way the login screen does. */
    protected void signIn(boolean vip) throws Exception {
        savedLogin("u1", vip);
        // Account info is fetched with the fresh token and applied with the current time, which
        // fills the membership fields the way a finished login does.
        state.applyServerData(new JSONObject(ApiService.fetchAccountInfo(state.loginToken)), System.currentTimeMillis());
        state.save(app);
    }

    /** Creates the service and waits for its forced membership check to finish. */
    protected HudService startService() {
        // Only create() is called, with no start command; the service's create path is what begins
        // the forced membership check.
        controller = Robolectric.buildService(HudService.class).create();
        HudService service = controller.get();
        // The wait continues until the flag drops, so callers receive the service after its check
        // has finished rather than partway through.
        await(() -> !service.membershipCheckRunning, 10000);
        return service;
    }

    protected List<View> overlayViews(HudService service) {
        // The service's window manager is a Robolectric shadow that records every view added to
        // it; that record is the list of overlay views.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    public static void await(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time. Background threads run on their own, so the sleep
        // between checks gives them time to progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs anything that background threads posted to the main thread, so the
            // UI changes they cause are applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that becomes true right
            // at the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first TextView under view (depth first) whose text matches. */
    public static TextView find(View view, Predicate<String> text) {
        // The view itself is tested before its children, which gives a depth-first pre-order
        // search; the result is null when nothing matches.
        if (view instanceof TextView && text.test(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as dismiss callbacks, before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One raw HTTP/1.1 exchange with the local server; returns {status, body}. */
    public static String[] http(String method, String path, String body, String... headers) throws Exception {
        // Try-with-resources closes the socket even when reading fails. The 15 s read timeout
        // turns a stalled server into an exception instead of a test that never ends.
        try (Socket socket = new Socket("127.0.0.1", 8990)) {
            socket.setSoTimeout(15000);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            boolean sized = false;
            for (String header : headers) {
                request.append(header).append("\r\n");
                // When the caller supplies its own Content-Length, that header is used, so a test
                // can declare a length that differs from the body.
                sized |= header.startsWith("Content-Length");
            }
            // The length is counted in bytes, not characters; for a UTF-8 body containing Chinese
            // text the two numbers differ.
            if (!sized) request.append("Content-Length: ").append(bytes.length).append("\r\n");
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            return readResponse(socket.getInputStream());
        }
    }

    public static String[] readResponse(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // The loop reads until end of stream, so it relies on the server closing the connection
        // after its response, at which point read returns -1.
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        String text = buffer.toString("UTF-8");
        int split = text.indexOf("\r\n\r\n");
        // The status is the second space-separated token of the status line, so "HTTP/1.1 200 OK"
        // gives "200". The body is everything after the first blank line, or "" when there is no
        // blank line.
        return new String[] {text.split(" ")[1], split < 0 ? "" : text.substring(split + 4)};
    }
}
