package com.wp.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import app.base.RemoteTextLoader;
import app.beltevo.LocalHttpServer;
import app.net.ApiService;
import app.state.HudState;

public class MainActivityTest extends HudServiceTestBase {
    private static final String VIP_UNTIL = "2099-01-01 00:00:00";

    @Before
    public void setUp() {
        // JUnit runs the superclass's @Before methods first, so this runs after resetState, which
        // does not clear these fields.
        state.expireDate = "";
        state.remainingDays = 0;
        state.aiRemainingCredits = 0;
        // The disclaimer is accepted by default so the login button is usable; the disclaimer test
        // sets it back to false.
        state.disclaimerAccepted = true;
        // Saving matters because the activity loads state when it starts; the disclaimer test
        // relies on exactly that.
        state.save(app);
    }

    private MainActivity start() {
        return start(MainActivity.class, null);
    }

    private MainActivity profile(String user, boolean vip) throws Exception {
        savedLogin(user, vip);
        MainActivity a = start();
        // The wait continues past the placeholder text the profile shows during its membership
        // check, so callers see the checked result.
        await(() -> a.memberMessageView != null && !"正在校验会员...".contentEquals(a.memberMessageView.getText()), 10000);
        return a;
    }

    private static TextView find(MainActivity a, String text) {
        return find(a.getWindow().getDecorView(), text::equals);
    }

    private static void click(MainActivity a, String text) {
        TextView view = find(a, text);
        assertNotNull("no view " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog(String title) {
        // The title is compared as well, because a dialog from an earlier step of the same test
        // remains the latest one until a new one appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void login(MainActivity a, String user, String password) {
        a.usernameInput.setText(user);
        a.passwordInput.setText(password);
        // This only clicks; the request runs in the background, so callers must await its result.
        a.authPrimaryButton.performClick();
    }

    private boolean stopped() {
        // Each call consumes one entry from the recorded queue of stopped services, so every check
        // needs a new stop to return true.
        Intent i = shadowOf(app).getNextStoppedService();
        return i != null && HudService.class.getName().equals(i.getComponent().getClassName());
    }

    @Test
    public void startShowsLoginWithoutTokenAndProfileAfterMembershipCheckWithToken() throws Exception {
        MainActivity first = start();
        // With no saved token the login page is built, so the profile-only message view is still
        // null.
        assertNotNull(first.authPrimaryButton);
        assertNull(first.memberMessageView);

        MainActivity a = profile("u1", true);
        // Exactly one account-info request is expected: the membership check made at start.
        assertEquals(1, backend.count("/prod-api/getInfo"));
        assertNotNull(find(a, "有效"));
        assertNotNull(find(a, VIP_UNTIL));
    }

    @Test
    public void profileReShowsCurrentStateWhenScreenComesBack() throws Exception {
        MainActivity a = profile("u1", true);
        a.memberMessageView.setText("msg");
        // Membership is cleared behind the activity's back, so only the pause and resume below can
        // make the screen show the new value.
        HudState.INSTANCE.clearVip(app);
        activities.get(0).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(a, "未开通/已到期"));
        // The message view keeps the text set before the resume; only the membership fields are
        // redrawn.
        assertEquals("msg", a.memberMessageView.getText().toString());
    }

    @Test
    public void disclaimerKeepsLoginDisabledUntilAccepted() {
        // The disclaimer is saved as not accepted, so the activity starts with login disabled.
        HudState.INSTANCE.disclaimerAccepted = false;
        HudState.INSTANCE.save(app);
        MainActivity a = start();
        assertFalse(a.authPrimaryButton.isEnabled());
        click(a, "查看声明");
        press(awaitDialog("免责声明"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.authPrimaryButton.isEnabled());
        assertTrue(a.disclaimerCheckBox.isChecked());
        // The field is cleared in memory and then reloaded from storage, which proves the
        // acceptance was saved and not only set in memory.
        HudState.INSTANCE.disclaimerAccepted = false;
        HudState.INSTANCE.load(a);
        assertTrue(HudState.INSTANCE.disclaimerAccepted);
        // Unchecking the box disables login again.
        a.disclaimerCheckBox.setChecked(false);
        assertFalse(a.authPrimaryButton.isEnabled());
    }

    @Test
    public void loginShowsProfileWithMemberFields() {
        backend.addAccount("u1", "pw1");
        backend.grantVip("u1", VIP_UNTIL);
        backend.setAiQuota("u1", 7);
        // The announcement value is a JSON array, and the app shows the content of its entry.
        backend.set("announcement", "[{\"content\":\"维护通知\"}]");
        MainActivity a = start();
        login(a, "u1", "pw1");
        await(() -> a.memberMessageView != null, 10000);
        assertEquals("u1", HudState.INSTANCE.loginAccount);
        assertTrue(HudState.INSTANCE.loginToken.length() > 0);
        // remainingDays is read from state after login because it depends on the current date; "7"
        // is the AI quota set above.
        for (String shown : new String[]{"u1", "有效", VIP_UNTIL, HudState.INSTANCE.remainingDays + " 天", "7"}) {
            assertNotNull(shown, find(a, shown));
        }
        assertTrue(HudState.INSTANCE.remainingDays > 0);
        // The announcement loads on its own, and it only appears on the profile after the screen
        // is resumed.
        await(() -> RemoteTextLoader.announcement.equals("维护通知"), 10000);
        activities.get(0).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(a, "公告: 维护通知"));
    }

    @Test
    public void loginErrorsShowMessageOrDialogAndReEnableButton() {
        backend.addAccount("u1", "pw1");
        MainActivity a = start();
        // An empty password is refused on the client: a message appears on the page and no login
        // request is sent.
        login(a, "u1", "");
        assertEquals("请输入账号和密码", a.loginMessageView.getText().toString());
        assertEquals(0, backend.count("/prod-api/login"));

        login(a, "u1", "wrong");
        // The button is disabled right after the click while the request is in flight.
        assertFalse(a.authPrimaryButton.isEnabled());
        AlertDialog dialog = awaitDialog("登录失败");
        assertTrue(message(dialog).contains("密码错误"));
        // Once the failure returns, the button is enabled and labelled again, and the profile
        // never appears.
        await(() -> a.authPrimaryButton.isEnabled(), 10000);
        assertEquals("登录", a.authPrimaryButton.getText().toString());
        assertNull(a.memberMessageView);
    }

    @Test
    public void registerLogsInAndTakenAccountFails() {
        MainActivity a = start();
        click(a, "注册账号");
        // Register mode changes the primary button's label.
        assertEquals("注册并登录", a.authPrimaryButton.getText().toString());
        login(a, "new1", "pw1");
        await(() -> a.memberMessageView != null, 10000);
        assertEquals(1, backend.count("/prod-api/register"));
        assertEquals("new1", HudState.INSTANCE.loginAccount);

        backend.addAccount("taken", "x");
        HudState.INSTANCE.loginToken = "";
        HudState.INSTANCE.save(app);
        MainActivity b = start();
        click(b, "注册账号");
        login(b, "taken", "pw2");
        assertTrue(message(awaitDialog("注册失败")).contains("账号已存在"));
        await(() -> b.authPrimaryButton.isEnabled(), 10000);
    }

    @Test
    public void resetPasswordReturnsToPrefilledLoginAndCodePathReportsOnPage() throws Exception {
        backend.addAccount("u2", "old");
        MainActivity a = start();
        // The reset page is used without a code here: a new password and its confirmation only.
        click(a, "忘记密码");
        a.usernameInput.setText("u2");
        a.passwordInput.setText("new1");
        a.confirmInput.setText("new1");
        a.passwordPageButton.performClick();
        // Confirming the dialog returns to the login page with the account and the new password
        // already filled in.
        press(awaitDialog("密码已重置"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("u2", a.usernameInput.getText().toString());
        assertEquals("new1", a.passwordInput.getText().toString());
        assertEquals("密码已重置，请点击登录。", a.loginMessageView.getText().toString());
        ApiService.login("u2", "new1", "d", "t");

        click(a, "忘记密码");
        a.usernameInput.setText("u2");
        a.passwordInput.setText("new2");
        // The page echoes the raw API answer, prefixed with the name of the call.
        click(a, "发送验证码");
        await(() -> a.passwordPageMessage.getText().toString().startsWith("sendResetCode: {"), 10000);
        a.codeInput.setText("000");
        click(a, "验证码重置");
        await(() -> a.passwordPageMessage.getText().toString().equals("resetPwd 失败: 验证码错误"), 10000);
        a.codeInput.setText(backend.code("u2"));
        click(a, "验证码重置");
        await(() -> a.passwordPageMessage.getText().toString().startsWith("resetPwd: {"), 10000);
        ApiService.login("u2", "new2", "d", "t");

        // For an unknown account the failure stays on the reset page, and the button becomes
        // usable again.
        a.usernameInput.setText("nobody");
        a.passwordInput.setText("x");
        a.confirmInput.setText("x");
        a.passwordPageButton.performClick();
        await(() -> a.passwordPageMessage.getText().toString().equals("重置失败: 账号不存在"), 10000);
        assertTrue(a.passwordPageButton.isEnabled());
    }

    @Test
    public void changePasswordLeadsToLoginPage() throws Exception {
        MainActivity a = profile("u1", true);
        click(a, "修改密码");
        a.passwordInput.setText("pw2");
        a.confirmInput.setText("pw2");
        a.passwordPageButton.performClick();
        press(awaitDialog("密码已修改"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码已修改，请重新登录。", a.loginMessageView.getText().toString());
        assertEquals("u1", a.usernameInput.getText().toString());
        // Changing the password also signs the user out and stops the service.
        assertEquals("", HudState.INSTANCE.loginToken);
        assertTrue(stopped());
        ApiService.login("u1", "pw2", "d", "t");
    }

    @Test
    public void membershipRecheckHandlesOtherDeviceAndMissingMembership() throws Exception {
        MainActivity a = profile("u1", true);
        ApiService.login("u1", "pw1", "other", "t");
        click(a, "复核会员");
        assertEquals("当前账号已在其他设备登录，请重新登录。", message(awaitDialog("登录失败")));
        assertNotNull(a.authPrimaryButton);
        assertEquals("", HudState.INSTANCE.loginToken);

        MainActivity b = profile("u3", false);
        // This drains the stops recorded by earlier steps, so stopped() below reports only the
        // stop caused by the recheck.
        while (shadowOf(app).getNextStoppedService() != null) { }
        // The count is taken before the click; the wait below needs exactly one more account-info
        // request plus a service stop.
        int checks = backend.count("/prod-api/getInfo");
        click(b, "复核会员");
        await(() -> backend.count("/prod-api/getInfo") == checks + 1 && stopped(), 10000);
        assertTrue(b.memberMessageView.getText().toString().startsWith("会员未开通"));
        assertFalse(HudState.INSTANCE.vipActive);
    }

    @Test
    public void redeemShowsRefusalOrMembershipAfterRecheck() throws Exception {
        MainActivity a = profile("u1", false);
        a.cardInput.setText("CARD-1");
        click(a, "兑换");
        await(() -> a.memberMessageView.getText().toString().equals("兑换失败: 卡密无效或已被使用"), 10000);

        // Now the card exists, so the same input succeeds.
        backend.addCard("CARD-1", VIP_UNTIL);
        click(a, "兑换");
        AlertDialog redeemed = awaitDialog("兑换成功");
        // The count is taken before the dialog is confirmed, because confirming is what triggers
        // the recheck that raises it by one.
        int checks = backend.count("/prod-api/getInfo");
        press(redeemed, AlertDialog.BUTTON_POSITIVE);
        await(() -> backend.count("/prod-api/getInfo") == checks + 1 && find(a, "有效") != null, 10000);
        assertNotNull(find(a, VIP_UNTIL));
        assertTrue(HudState.INSTANCE.vipActive);

        // A card that has already been used is refused with the same message as an unknown card.
        a.cardInput.setText("CARD-1");
        click(a, "兑换");
        await(() -> a.memberMessageView.getText().toString().equals("兑换失败: 卡密无效或已被使用"), 10000);
    }

    @Test
    public void vipPlansListedAndBoughtOrderGrantsMembershipOncePaid() throws Exception {
        MainActivity a = profile("u1", false);
        // The plans load asynchronously after the profile appears.
        await(() -> find(a, "月度会员 · ¥30 · 30 天") != null, 10000);
        assertNotNull(find(a, "年度会员 · ¥300 · 365 天"));
        // The plan's label sits in a row, and the row's second child is its buy button.
        ViewGroup row = (ViewGroup) find(a, "年度会员 · ¥300 · 365 天").getParent();
        row.getChildAt(1).performClick();
        await(() -> a.memberMessageView.getText().toString().contains("待支付"), 10000);
        // The yearly plan was chosen, so the order body carries its packageId of 2.
        assertTrue(backend.lastBody("/prod-api/api/vip/orders").contains("\"packageId\":2"));
        assertFalse(HudState.INSTANCE.vipActive);

        int checks = backend.count("/prod-api/getInfo");
        backend.payOrder(a.memberMessageView.getText().toString().split(" ")[1]);
        await(() -> backend.count("/prod-api/getInfo") == checks + 1 && find(a, "有效") != null, 15000);
        // 365 matches the days of the yearly plan that was bought.
        assertEquals(365, HudState.INSTANCE.remainingDays);
    }

    @Test
    public void backendPanelShowsEachLabelWithAnswerOrError() throws Exception {
        MainActivity a = profile("u1", true);
        a.idInput.setText("1");
        // Each pair is a button label and the prefix its answer must start with in the output
        // view; the order query is expected to answer with code 500.
        String[][] jobs = {{"会员等级", "vipLevels: {"}, {"练习视频", "exercise: {"}, {"讲解视频", "explain: {"},
                {"下单", "payVip: {"}, {"订单查询", "order: {\"code\":500"}, {"公告", "announcement: {"},
                {"通知", "notice: {"}, {"课程章节", "chapters: {"}};
        for (String[] job : jobs) {
            click(a, job[0]);
            await(() -> a.backendOutput.getText().toString().startsWith(job[1]), 10000);
        }
        click(a, "统计信息");
        await(() -> a.backendOutput.getText().toString().matches("statsInfo(: \\{| 失败: ).*"), 10000);
        // Both inputs are set to the same new password; logging in with it afterwards proves the
        // change took effect.
        a.codeInput.setText("pw9");
        a.passwordInput.setText("pw9");
        click(a, "改密码");
        await(() -> a.backendOutput.getText().toString().startsWith("updatePwd: {"), 10000);
        ApiService.login("u1", "pw9", "d", "t");

        // A second activity, with no token, opens on the login page to exercise the login-page
        // tools.
        HudState.INSTANCE.loginToken = "";
        HudState.INSTANCE.save(app);
        MainActivity b = start();
        click(b, "图形验证码");
        await(() -> b.loginMessageView.getText().toString().startsWith("captcha: {"), 10000);
        b.usernameInput.setText("u1");
        b.passwordInput.setText("pw9");
        b.codeInput.setText(backend.code(HudState.INSTANCE.captchaUuid));
        click(b, "验证码登录");
        await(() -> b.loginMessageView.getText().toString().contains("\"token\""), 10000);
        click(b, "短信登录");
        // No SMS code was set up, so SMS login must answer with a code error.
        await(() -> b.loginMessageView.getText().toString().startsWith("smsLogin: {") && b.loginMessageView.getText().toString().contains("验证码错误"), 10000);
        b.usernameInput.setText("u4");
        click(b, "接口注册");
        await(() -> b.loginMessageView.getText().toString().startsWith("register: {"), 10000);
    }

    @Test
    public void hudServiceFollowsMembershipAndOverlayToggle() throws Exception {
        // Without overlay permission, the profile still starts the service and also opens the
        // system permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = profile("u1", true);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(HudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Hiding the overlay is saved as a flag and stops the service.
        click(a, "关闭悬浮窗");
        assertTrue(HudState.INSTANCE.overlayHidden);
        assertTrue(stopped());
        ShadowSettings.setCanDrawOverlays(true);
        click(a, "开启悬浮窗");
        assertFalse(HudState.INSTANCE.overlayHidden);
        assertEquals(HudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Permission is granted now, so no settings screen is opened again.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(find(a, "关闭悬浮窗"));
    }

    @Test
    public void logoutClearsLoginAndReturnsToLoginPage() throws Exception {
        MainActivity a = profile("u1", true);
        String token = HudState.INSTANCE.loginToken;
        click(a, "退出登录");
        assertNotNull(a.authPrimaryButton);
        assertEquals("已退出登录", a.loginMessageView.getText().toString());
        assertEquals("", HudState.INSTANCE.loginToken);
        assertFalse(HudState.INSTANCE.vipActive);
        assertTrue(stopped());
        // The logout request and the clearing of embedded web data both finish in the background
        // after the page switches.
        await(() -> !a.embeddedWebDataClearing && backend.count("/prod-api/logout") == 1, 10000);
        try {
            ApiService.fetchAccountInfo(token);
            throw new AssertionError("token still valid");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("401"));
        }
    }

    @Test
    public void localServerLogLinesShowOnProfile() throws Exception {
        MainActivity a = profile("u1", true);
        // The service is only built, not created; that is enough to construct the server whose
        // broadcast the profile shows.
        HudService service = Robolectric.buildService(HudService.class).get();
        new LocalHttpServer(service).broadcastLog("上报数据:3条");
        await(() -> a.logView.getText().toString().endsWith(":上报数据:3条"), 10000);
        // A recheck redraws the profile, but the log lines stay.
        click(a, "复核会员");
        await(() -> backend.count("/prod-api/getInfo") == 2, 10000);
        assertTrue(a.logView.getText().toString().endsWith(":上报数据:3条"));
    }
}
