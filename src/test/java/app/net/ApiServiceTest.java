package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import com.wp.hook.HudService;
import com.wp.hook.HudServiceTestBase;
import com.wp.hook.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.hud.ApiCallTask;
import app.hud.MemberAuthTask;
import app.hud3.BackendCall;
import app.hud3.BackendRunner;
import app.hud3.LoginTask;
import app.hud3.MainActionTask;
import app.state.HudState;
import app.state.SeatState;
import stubs.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private final BackendStandIn standIn = BackendStandIn.shared();
    private final HudState state = HudState.INSTANCE;

    @Before
    public void setUp() {
        standIn.reset();
        state.backendBaseUrl = standIn.baseUrl();
        state.loginToken = "";
        state.loginAccount = "";
        state.vipActive = false;
        state.vipUntil = "";
        state.memberStatus = "";
        state.aiRemainingCredits = 0;
        state.captchaUuid = "";
        state.seats.clear();
    }

    // Job 1: LoginTask signs in (token + membership fields), a wrong password shows the server's
    // message, and a login on another device makes the next membership check log this one out.
    @Test
    public void signInThroughLoginTask() throws Exception {
        standIn.addAccount("alice", "pw1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        new LoginTask(a, "alice", "wrong", "dev-1", "Pixel", 0).run();
        idle();
        assertEquals("", state.loginToken);
        assertTrue(dialogMessage().contains("用户不存在/密码错误"));

        state.vipActive = true;
        new LoginTask(a, "alice", "pw1", "dev-1", "Pixel", 0).run();
        assertEquals(32, state.loginToken.length());
        assertEquals("alice", state.loginAccount);
        assertEquals("expired", state.memberStatus);
        assertFalse(state.vipActive);
        HudServiceTestBase.await(() -> a.memberMessageView != null, 10000);

        ApiService.login("alice", "pw1", "dev-2", "Other");
        new MemberAuthTask(a, state, false).run();
        idle();
        assertEquals("", state.loginToken);
        assertTrue(dialogMessage().contains("其他设备"));
    }

    // Job 2: account info applies the membership fields; without the stand-in's grant there is none.
    @Test
    public void membershipFromAccountInfo() throws Exception {
        standIn.addAccount("bob", "pw");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        state.loginToken = ApiService.parseToken(ApiService.login("bob", "pw", "dev-1", "Pixel"));
        state.vipActive = true;
        new MemberAuthTask(a, state, false).run();
        assertFalse(state.isVipActive());

        String until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 10L * 86_400_000L));
        standIn.grantVip("bob", until);
        standIn.setAiQuota("bob", 4);
        new MemberAuthTask(a, state, false).run();
        assertTrue(state.isVipActive());
        assertEquals(until, state.vipUntil);
        assertEquals(10, state.remainingDays);
        assertEquals(4, state.aiRemainingCredits);
        assertEquals("active", state.memberStatus);
        idle();
    }

    // Job 3: BackendCall 0-7 and ApiCallTask 2-11 reach the stand-in and return its answers.
    @Test
    public void backendCallsAndApiCallTasks() throws Exception {
        standIn.addAccount("13800000000", "pw1");
        standIn.seedStats("p1", "{\"hudProfile\":{\"vpip\":31}}");
        standIn.set("exercise", "[{\"id\":7}]");
        standIn.set("announcement", "[{\"title\":\"维护\"}]");
        standIn.set("chapters", "[{\"title\":\"第一章\"}]");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        state.loginToken = ApiService.parseToken(ApiService.login("13800000000", "pw1", "d", "t"));
        SeatState seat = new SeatState();
        seat.userId = "p1";
        state.seats.put("p1", seat);
        for (int m = 0; m < 8; m++) ApiService.checkResponse(new BackendCall(m).call());
        assertEquals(31, list(new BackendCall(0).call()).getJSONObject(0).getJSONObject("hudProfile").getInt("vpip"));
        assertTrue(new BackendCall(2).call().contains("月度会员"));
        assertTrue(new BackendCall(4).call().contains("\"id\":7"));
        assertTrue(new BackendCall(6).call().contains("维护"));

        MainActionTask t = new MainActionTask(a, 0);
        assertTrue(new JSONObject(new ApiCallTask("u1", 2).call()).getString("img").length() > 0);
        state.captchaUuid = "u1";
        a.usernameInput.setText("13800000000");
        a.passwordInput.setText("pw1");
        a.codeInput.setText(standIn.code("u1"));
        assertEquals(32, ApiService.parseToken(new ApiCallTask(t, 3).call()).length());
        ApiService.checkResponse(new ApiCallTask(t, 6).call());
        a.codeInput.setText(standIn.code("13800000000"));
        assertEquals(32, ApiService.parseToken(new ApiCallTask(t, 4).call()).length());
        new ApiCallTask(t, 6).call();
        a.codeInput.setText(standIn.code("13800000000"));
        a.passwordInput.setText("pw2");
        new ApiCallTask(t, 7).call();
        state.loginToken = ApiService.parseToken(ApiService.login("13800000000", "pw2", "d", "t"));
        a.usernameInput.setText("carol");
        ApiService.checkResponse(new ApiCallTask(t, 5).call());

        a.setContentView(a.buildProfileContent());
        a.idInput.setText("3");
        assertTrue(new ApiCallTask(t, 8).call().contains("第一章"));
        BackendRunner r = new BackendRunner(a, 4);
        a.idInput.setText("1");
        JSONObject order = obj(new ApiCallTask(r, 9).call());
        a.idInput.setText(order.getString("orderNo"));
        assertEquals("UNPAID", obj(new ApiCallTask(r, 10).call()).getString("status"));
        a.codeInput.setText("pw3");
        a.passwordInput.setText("pw3");
        ApiService.checkResponse(new ApiCallTask(r, 11).call());
        assertEquals(32, ApiService.parseToken(ApiService.login("13800000000", "pw3", "d", "t")).length());
        idle();
    }

    // HTTP errors carry the status and the server's msg; non-success codes throw the server's msg.
    @Test
    public void errorsCarryTheServerMessage() throws Exception {
        standIn.addAccount("dave", "pw");
        Exception e = assertThrows(Exception.class, () -> new BackendCall(4).call());
        assertEquals("HTTP 401: 登录状态已过期，请重新登录", e.getMessage());
        assertTrue(HudService.isSessionExpired(e.getMessage()));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActionTask t = new MainActionTask(a, 0);
        a.usernameInput.setText("dave");
        a.passwordInput.setText("pw2");
        a.codeInput.setText("000000");
        assertEquals("验证码错误", assertThrows(Exception.class, () -> new ApiCallTask(t, 7).call()).getMessage());
        assertEquals("账号已存在", assertThrows(Exception.class, () -> new ApiCallTask(t, 5).call()).getMessage());
        state.loginToken = ApiService.parseToken(ApiService.login("dave", "pw", "d", "t"));
        a.setContentView(a.buildProfileContent());
        a.codeInput.setText("x1");
        a.passwordInput.setText("x2");
        assertEquals("两次输入的密码不一致",
                assertThrows(Exception.class, () -> new ApiCallTask(new BackendRunner(a, 8), 11).call()).getMessage());
        idle();
    }

    private static JSONArray list(String raw) throws Exception {
        return new JSONObject(raw).getJSONArray("data");
    }

    private static JSONObject obj(String raw) throws Exception {
        return new JSONObject(raw).getJSONObject("data");
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
