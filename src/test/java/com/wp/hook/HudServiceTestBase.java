package com.wp.hook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.net.ApiService;
import app.state.HudState;
import stubs.BackendStandIn;

/** Shared setup for the HUD service tests: clean state, stand-in account, service and loopback helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HudServiceTestBase {
    protected final HudState state = HudState.INSTANCE;
    protected BackendStandIn backend;
    protected Application app;
    protected ServiceController<HudService> controller;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStandIn.shared();
        backend.reset();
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
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    /** Signs in a stand-in account the way the login screen does; only the stand-in grants membership. */
    protected void signIn(boolean vip) throws Exception {
        backend.addAccount("u1", "pw1");
        if (vip) backend.grantVip("u1", "2099-01-01 00:00:00");
        state.loginAccount = "u1";
        state.loginToken = ApiService.parseToken(ApiService.login("u1", "pw1", "dev", "android"));
        state.applyServerData(new JSONObject(ApiService.fetchAccountInfo(state.loginToken)), System.currentTimeMillis());
        state.save(app);
    }

    /** Creates the service and waits for its forced membership check to finish. */
    protected HudService startService() {
        controller = Robolectric.buildService(HudService.class).create();
        HudService service = controller.get();
        await(() -> !service.membershipCheckRunning, 10000);
        return service;
    }

    protected List<View> overlayViews(HudService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    public static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One raw HTTP/1.1 exchange with the local server; returns {status, body}. */
    public static String[] http(String method, String path, String body, String... headers) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8990)) {
            socket.setSoTimeout(15000);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            boolean sized = false;
            for (String header : headers) {
                request.append(header).append("\r\n");
                sized |= header.startsWith("Content-Length");
            }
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
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        String text = buffer.toString("UTF-8");
        int split = text.indexOf("\r\n\r\n");
        return new String[] {text.split(" ")[1], split < 0 ? "" : text.substring(split + 4)};
    }
}
