package com.wp.hook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wp.ui.common.CustomerQRCodeActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.base.RemoteTextLoader;
import app.base.TaskRunnable;
import app.hud.ActionRunnable;
import app.hud.BackgroundTask;
import app.hud.MemberAuthTask;
import app.hud3.AuthTask;
import app.hud3.BackendRequest;
import app.hud3.BackendRunner;
import app.hud3.BroadcastMessageReceiver;
import app.hud3.CookieFlushCallback;
import app.hud3.DialogClickListener;
import app.hud3.LoginTask;
import app.hud3.MainActionTask;
import app.hud3.PasswordChangedClickListener;
import app.hud3.RedeemTask;
import app.hud3.VipPayClickListener;
import app.state.HudState;
import app.ui.Updater;

public class MainActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView memberMessageView;
    public TextView loginMessageView;
    public EditText usernameInput;
    public EditText passwordInput;
    public EditText codeInput;
    public EditText nicknameInput;
    public EditText emailInput;
    public EditText idInput;
    public EditText confirmInput;
    public EditText cardInput;
    public final ArrayList<JSONObject> vipPlans = new ArrayList<>();
    public LinearLayout vipPlanListContainer;
    public volatile boolean vipPlansLoading;
    public volatile boolean authSubmitting;
    public Button authPrimaryButton;
    public boolean registerMode;
    public CheckBox disclaimerCheckBox;
    public volatile boolean embeddedWebDataClearing;
    public Button passwordPageButton;
    public TextView passwordPageMessage;
    public TextView backendOutput;
    public TextView logView;
    public final ArrayList<String> logLines = new ArrayList<>();
    public BroadcastMessageReceiver logReceiver;
    // Posts ActionRunnable 6, which calls refresh(), whenever the screen comes back.
    public final BackgroundTask refreshTask = new BackgroundTask(this, null, null, 1, false);
    private TextView authTitle;
    private Button authModeButton;

    private static final int BG = Color.rgb(10, 24, 47);
    private static final int PANEL = Color.rgb(24, 43, 78);
    private static final int PANEL_2 = Color.rgb(33, 55, 92);
    private static final int LINE = Color.argb(95, 114, 211, 220);
    private static final int TEXT = Color.rgb(218, 238, 244);
    private static final int MUTED = Color.rgb(133, 168, 186);
    private static final int ACCENT = Color.rgb(111, 248, 245);
    private static final int GREEN = Color.rgb(94, 230, 169);
    private static final int YELLOW = Color.rgb(255, 211, 92);
    private static final int RED = Color.rgb(255, 111, 111);
    private static final String DISCLAIMER = "本应用仅提供牌局数据统计与参考信息，不修改任何游戏数据，也不保证任何结果。"
            + "请遵守当地法律法规及平台规则，因使用本应用产生的一切后果由用户自行承担。";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HudState state = HudState.INSTANCE;
        state.load(this);
        logReceiver = new BroadcastMessageReceiver(this, 1);
        registerReceiver(logReceiver, new IntentFilter("action_to_main"),
                HudService.INTERNAL_BROADCAST_PERMISSION, null);
        if (state.loginToken.length() == 0) {
            setContentView(buildLoginContent());
            return;
        }
        setContentView(buildProfileContent());
        memberMessageView.setText("正在校验会员...");
        RemoteTextLoader.startTextFetch();
        verifyMembership(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTask.run();
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(logReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    // ---- pages ----

    public View buildLoginContent() {
        clearPageViews();
        HudState state = HudState.INSTANCE;
        LinearLayout root = new LinearLayout(this);
        ScrollView scroll = page(root);
        authTitle = header(root, "账号登录");

        LinearLayout form = panel("");
        root.addView(form, spaced());
        usernameInput = addInput(form, "账号/手机号", false);
        usernameInput.setText(state.loginAccount);
        passwordInput = addInput(form, "密码", true);
        nicknameInput = addInput(form, "昵称(选填)", false);

        LinearLayout disclaimerRow = new LinearLayout(this);
        disclaimerRow.setGravity(Gravity.CENTER_VERTICAL);
        disclaimerCheckBox = new CheckBox(this);
        disclaimerCheckBox.setText("我已阅读并同意免责声明");
        disclaimerCheckBox.setTextColor(TEXT);
        disclaimerCheckBox.setTextSize(12);
        disclaimerCheckBox.setChecked(state.disclaimerAccepted);
        disclaimerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                HudState.INSTANCE.disclaimerAccepted = checked;
                HudState.INSTANCE.save(MainActivity.this);
                updateAuthPrimaryButtonState();
            }
        });
        disclaimerRow.addView(disclaimerCheckBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button read = actionButton("查看声明");
        read.setOnClickListener(v -> showDisclaimerDialog());
        disclaimerRow.addView(read, new LinearLayout.LayoutParams(dp(76), dp(30)));
        form.addView(disclaimerRow, spaced());

        authPrimaryButton = actionButton("登录");
        authPrimaryButton.setOnClickListener(v -> loginAndCheckMember());
        form.addView(authPrimaryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
        LinearLayout links = buttonRow(form);
        authModeButton = rowButton(links, "注册账号", v -> setAuthMode(!registerMode));
        rowButton(links, "忘记密码", v -> setContentView(buildPasswordContent(true)));
        loginMessageView = label("", 11, YELLOW, false);
        form.addView(loginMessageView, spaced());

        LinearLayout tools = panel("其他登录方式");
        root.addView(tools, spaced());
        codeInput = addInput(tools, "验证码", false);
        LinearLayout toolRow = buttonRow(tools);
        rowButton(toolRow, "图形验证码", v -> new MainActionTask(this, 0).run());
        rowButton(toolRow, "验证码登录", v -> new MainActionTask(this, 1).run());
        LinearLayout toolRow2 = buttonRow(tools);
        rowButton(toolRow2, "短信登录", v -> new MainActionTask(this, 2).run());
        rowButton(toolRow2, "接口注册", v -> new MainActionTask(this, 3).run());
        backendOutput = loginMessageView;

        setAuthMode(false);
        return scroll;
    }

    public View buildPasswordContent(final boolean reset) {
        clearPageViews();
        HudState state = HudState.INSTANCE;
        LinearLayout root = new LinearLayout(this);
        ScrollView scroll = page(root);
        header(root, reset ? "找回密码" : "修改密码");
        LinearLayout form = panel("");
        root.addView(form, spaced());
        if (reset) {
            usernameInput = addInput(form, "账号/手机号", false);
            usernameInput.setText(state.loginAccount);
            emailInput = addInput(form, "邮箱(选填)", false);
            codeInput = addInput(form, "验证码(验证码重置时填写)", false);
        }
        passwordInput = addInput(form, "新密码", true);
        confirmInput = addInput(form, "确认新密码", true);
        passwordPageButton = actionButton(reset ? "重置密码" : "保存新密码");
        passwordPageButton.setOnClickListener(v -> {
            if (reset) resetPassword();
            else changePassword();
        });
        form.addView(passwordPageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
        passwordPageMessage = label("", 11, YELLOW, false);
        form.addView(passwordPageMessage, spaced());
        if (reset) {
            LinearLayout tools = buttonRow(form);
            rowButton(tools, "图形验证码", v -> new MainActionTask(this, 0).run());
            rowButton(tools, "发送验证码", v -> new MainActionTask(this, 4).run());
            rowButton(tools, "验证码重置", v -> new MainActionTask(this, 5).run());
        }
        LinearLayout back = buttonRow(form);
        rowButton(back, "返回", v -> setContentView(reset ? buildLoginContent() : buildProfileContent()));
        backendOutput = passwordPageMessage;
        return scroll;
    }

    public View buildProfileContent() {
        clearPageViews();
        authSubmitting = false;
        HudState state = HudState.INSTANCE;
        boolean active = state.isVipActive();
        LinearLayout root = new LinearLayout(this);
        ScrollView scroll = page(root);
        header(root, "会员中心");

        LinearLayout member = panel("会员信息");
        root.addView(member, spaced());
        addRow(member, "账号", state.loginAccount, TEXT);
        addRow(member, "昵称", state.memberNickname, TEXT);
        addRow(member, "手机", state.memberPhone, TEXT);
        addRow(member, "会员状态", active ? (state.memberWarning ? "即将到期" : "有效") : "未开通/已到期",
                active ? (state.memberWarning ? YELLOW : GREEN) : RED);
        addRow(member, "到期时间", state.vipUntil.length() > 0 ? state.vipUntil : state.expireDate, TEXT);
        addRow(member, "剩余天数", state.remainingDays + " 天", TEXT);
        addRow(member, "AI 次数", String.valueOf(state.aiRemainingCredits), TEXT);
        memberMessageView = label(active ? "" : "会员未开通或已到期，开通或兑换后可使用 HUD。", 11, YELLOW, false);
        member.addView(memberMessageView, spaced());
        LinearLayout memberRow = buttonRow(member);
        rowButton(memberRow, "复核会员", v -> {
            memberMessageView.setText("正在校验会员...");
            verifyMembership(true);
        });
        rowButton(memberRow, "退出登录", v -> logout());
        if (RemoteTextLoader.announcement.length() > 0) {
            member.addView(label("公告: " + RemoteTextLoader.announcement, 10, MUTED, false), spaced());
        }
        if (RemoteTextLoader.notice.length() > 0) {
            member.addView(label("通知: " + RemoteTextLoader.notice, 10, MUTED, false), spaced());
        }

        if (!usesEmbeddedWpk()) {
            LinearLayout hud = panel("HUD 悬浮窗");
            root.addView(hud, spaced());
            hud.addView(label(state.overlayHidden ? "悬浮窗已关闭" : "悬浮窗已开启", 11, TEXT, false), spaced());
            LinearLayout hudRow = buttonRow(hud);
            rowButton(hudRow, state.overlayHidden ? "开启悬浮窗" : "关闭悬浮窗", v -> toggleOverlay());
        }

        LinearLayout plans = panel("开通会员");
        root.addView(plans, spaced());
        vipPlanListContainer = new LinearLayout(this);
        vipPlanListContainer.setOrientation(LinearLayout.VERTICAL);
        plans.addView(vipPlanListContainer, matchWrap());
        if (vipPlans.isEmpty()) {
            vipPlanListContainer.addView(label("正在加载会员套餐...", 11, MUTED, false));
            if (!vipPlansLoading) {
                vipPlansLoading = true;
                new Thread(new MainActionTask(this, 7), "WeHUD-vip-plans").start();
            }
        } else {
            addVipPlanList(vipPlanListContainer, vipPlans);
        }
        cardInput = addInput(plans, "卡密", false);
        LinearLayout redeemRow = buttonRow(plans);
        rowButton(redeemRow, "兑换", v -> redeem());

        LinearLayout account = panel("账号与服务");
        root.addView(account, spaced());
        LinearLayout accountRow = buttonRow(account);
        rowButton(accountRow, "修改密码", v -> setContentView(buildPasswordContent(false)));
        rowButton(accountRow, "检查更新", v -> Updater.checkForUpdate(this));
        rowButton(accountRow, "联系客服", v -> startActivity(new Intent(this, CustomerQRCodeActivity.class)));

        LinearLayout tools = panel("接口工具");
        root.addView(tools, spaced());
        idInput = addInput(tools, "ID / 订单号 / 课程ID", false);
        codeInput = addInput(tools, "新密码(updatePwd)", true);
        passwordInput = addInput(tools, "确认新密码(updatePwd)", true);
        String[] labels = {"会员等级", "统计信息", "练习视频", "讲解视频", "下单", "订单查询", "公告", "通知", "改密码"};
        LinearLayout toolRow = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % 3 == 0) toolRow = buttonRow(tools);
            final int mode = i;
            rowButton(toolRow, labels[i], v -> new BackendRunner(this, mode).run());
        }
        rowButton(buttonRow(tools), "课程章节", v -> new MainActionTask(this, 6).run());
        backendOutput = label("", 10, MUTED, false);
        tools.addView(backendOutput, spaced());

        LinearLayout logs = panel("运行日志");
        root.addView(logs, spaced());
        logView = label("", 10, MUTED, false);
        logs.addView(logView, matchWrap());
        showLogLines();
        return scroll;
    }

    // Re-shows the profile for the current state; the login and password pages keep their input.
    public void refresh() {
        if (memberMessageView == null) return;
        if (HudState.INSTANCE.loginToken.length() == 0) {
            setContentView(buildLoginContent());
            return;
        }
        CharSequence message = memberMessageView.getText();
        setContentView(buildProfileContent());
        memberMessageView.setText(message);
    }

    // ---- login, register, passwords ----

    public void setAuthMode(boolean register) {
        registerMode = register;
        if (authTitle != null) authTitle.setText(register ? "注册账号" : "账号登录");
        if (nicknameInput != null) nicknameInput.setVisibility(register ? View.VISIBLE : View.GONE);
        if (authModeButton != null) authModeButton.setText(register ? "返回登录" : "注册账号");
        if (authPrimaryButton != null && !authSubmitting) authPrimaryButton.setText(register ? "注册并登录" : "登录");
        updateAuthPrimaryButtonState();
    }

    public void loginAndCheckMember() {
        if (authSubmitting) return;
        String user = text(usernameInput);
        String password = text(passwordInput);
        if (user.length() == 0 || password.length() == 0) {
            showLoginMessage("请输入账号和密码");
            return;
        }
        if (!HudState.INSTANCE.disclaimerAccepted) {
            showDisclaimerDialog();
            return;
        }
        showLoginMessage("");
        if (registerMode) {
            setAuthSubmitting(true, "注册中...");
            new Thread(new AuthTask(this, user, password, 0), "WeHUD-register").start();
            return;
        }
        setAuthSubmitting(true, "登录中...");
        String deviceId = "wehud-" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new LoginTask(this, user, password, deviceId, Build.MODEL, 0), "WeHUD-login").start();
    }

    private void resetPassword() {
        String user = text(usernameInput);
        String password = text(passwordInput);
        if (user.length() == 0 || password.length() == 0) {
            showPasswordPageMessage("请输入账号和新密码");
            return;
        }
        if (!password.equals(text(confirmInput))) {
            showPasswordPageMessage("两次输入的密码不一致");
            return;
        }
        showPasswordPageMessage("");
        setPasswordPageLoading(true, "重置中...");
        new Thread(new AuthTask(this, user, password, 1), "WeHUD-reset-password").start();
    }

    private void changePassword() {
        HudState state = HudState.INSTANCE;
        String password = text(passwordInput);
        String confirm = text(confirmInput);
        if (password.length() == 0) {
            showPasswordPageMessage("请输入新密码");
            return;
        }
        if (!password.equals(confirm)) {
            showPasswordPageMessage("两次输入的密码不一致");
            return;
        }
        showPasswordPageMessage("");
        setPasswordPageLoading(true, "保存中...");
        // LoginTask's view carries the account name on to showUpdatePasswordSuccess.
        new Thread(new LoginTask(this, state.loginToken, password, confirm, state.loginAccount, 1),
                "WeHUD-change-password").start();
    }

    public void setAuthSubmitting(boolean submitting, String label) {
        onUi(new MemberAuthTask(this, submitting, label, 3));
    }

    public void updateAuthPrimaryButtonState() {
        if (authPrimaryButton == null) return;
        boolean accepted = disclaimerCheckBox != null ? disclaimerCheckBox.isChecked() : HudState.INSTANCE.disclaimerAccepted;
        boolean enabled = !authSubmitting && accepted;
        authPrimaryButton.setEnabled(enabled);
        authPrimaryButton.setAlpha(enabled ? 1f : 0.45f);
    }

    private void showDisclaimerDialog() {
        new AlertDialog.Builder(this).setTitle("免责声明").setMessage(DISCLAIMER)
                .setPositiveButton("同意", new DialogClickListener(this, 1))
                .setNegativeButton("取消", null).show();
    }

    public void showLoginMessage(String message) {
        onUi(new RedeemTask(this, message, 1));
    }

    public void showLoginErrorDialog(String title, String message) {
        onUi(new AuthTask(this, message, title, 2));
    }

    public void setPasswordPageLoading(boolean loading, String buttonLabel) {
        if (passwordPageButton == null) return;
        passwordPageButton.setEnabled(!loading);
        passwordPageButton.setText(buttonLabel);
    }

    public void showPasswordPageMessage(String message) {
        if (passwordPageMessage != null) passwordPageMessage.setText(message);
    }

    public void showUpdatePasswordSuccess(String username) {
        new AlertDialog.Builder(this).setTitle("密码已修改").setMessage("新密码已生效，请使用新密码重新登录。")
                .setCancelable(false)
                .setPositiveButton("确定", new PasswordChangedClickListener(this, username)).show();
    }

    // ---- membership, orders, redeem ----

    public void verifyMembership(boolean flag) {
        new Thread(new MemberAuthTask(this, HudState.INSTANCE, flag), "WeHUD-member-check").start();
    }

    public boolean isSessionExpired(String message) {
        return HudService.isSessionExpired(message);
    }

    public void clearLocalLoginState() {
        HudState state = HudState.INSTANCE;
        state.loginToken = "";
        state.clearVip(this);
    }

    private void redeem() {
        String code = text(cardInput);
        if (code.length() == 0) {
            memberMessageView.setText("请输入卡密");
            return;
        }
        memberMessageView.setText("正在兑换...");
        new Thread(new RedeemTask(this, code, 0), "WeHUD-redeem").start();
    }

    public void showRedeemSuccess() {
        refresh();
        new AlertDialog.Builder(this).setTitle("兑换成功").setMessage("卡密已兑换，点击“复核会员”刷新会员状态。")
                .setPositiveButton("复核会员", new DialogClickListener(this, 0))
                .setNegativeButton("关闭", null).show();
    }

    public void showRedeemFailure(String message) {
        if (memberMessageView != null) memberMessageView.setText("兑换失败: " + userFriendlyErrorMessage(message));
    }

    public void addVipPlanList(LinearLayout container, List<JSONObject> plans) {
        container.removeAllViews();
        if (plans.isEmpty()) {
            container.addView(label("暂无可购买的会员套餐", 11, MUTED, false));
            return;
        }
        for (JSONObject plan : plans) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            String name = plan.optString("name", plan.optString("levelName", "会员"));
            String price = plan.optString("price", "");
            int days = plan.optInt("days", plan.optInt("durationDays", 0));
            String text = name + (price.length() > 0 ? " · ¥" + price : "") + (days > 0 ? " · " + days + " 天" : "");
            row.addView(label(text, 12, TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button buy = actionButton("购买");
            buy.setOnClickListener(new VipPayClickListener(this, plan.optLong("id", plan.optLong("levelId", 0L))));
            row.addView(buy, new LinearLayout.LayoutParams(dp(64), dp(30)));
            container.addView(row, spaced());
        }
    }

    public void payVip(long vipId) {
        if (memberMessageView != null) memberMessageView.setText("正在创建订单...");
        new Thread(new TaskRunnable(this, vipId), "WeHUD-vip-order").start();
    }

    // ---- HUD service ----

    public boolean usesEmbeddedWpk() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("com.wehud.web.EMBEDDED_MODE", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public void startHudService() {
        if (!Settings.canDrawOverlays(this)) {
            if (memberMessageView != null) memberMessageView.setText("请授予悬浮窗权限，授权后 HUD 自动显示。");
            try {
                startActivity(HudService.overlaySettingsIntent(this));
            } catch (Exception ignored) {
            }
        }
        startForegroundService(new Intent(this, HudService.class));
    }

    public void stopHudService() {
        stopService(new Intent(this, HudService.class));
    }

    private void toggleOverlay() {
        HudState state = HudState.INSTANCE;
        state.overlayHidden = !state.overlayHidden;
        state.save(this);
        if (state.overlayHidden) {
            stopHudService();
        } else if (state.isVipActive()) {
            startHudService();
        } else {
            memberMessageView.setText("会员未开通或已到期，无法开启悬浮窗。");
        }
        refresh();
    }

    private void logout() {
        String token = HudState.INSTANCE.loginToken;
        if (token.length() > 0) new Thread(new ActionRunnable(token, 5), "WeHUD-logout").start();
        clearLocalLoginState();
        stopHudService();
        embeddedWebDataClearing = true;
        try {
            CookieManager cookies = CookieManager.getInstance();
            cookies.removeAllCookies(new CookieFlushCallback(this, cookies));
            WebStorage.getInstance().deleteAllData();
        } catch (Exception e) {
            embeddedWebDataClearing = false;
        }
        setContentView(buildLoginContent());
        showLoginMessage("已退出登录");
    }

    // ---- backend panel and log ----

    public void runBackend(String label, BackendRequest job) {
        showBackendResult(label + ": 请求中...");
        new Thread(new MainActionTask(this, 8, label, job), "WeHUD-backend").start();
    }

    public void showBackendResult(final String text) {
        onUi(() -> {
            if (backendOutput != null) backendOutput.setText(text);
        });
    }

    public void appendLog(String line) {
        logLines.add(0, line);
        while (logLines.size() > 50) logLines.remove(logLines.size() - 1);
        showLogLines();
    }

    private void showLogLines() {
        if (logView != null) logView.setText(logLines.isEmpty() ? "暂无日志" : String.join("\n", logLines));
    }

    // ---- helpers ----

    public static String text(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    public long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    public String userFriendlyErrorMessage(String raw) {
        if (raw == null || raw.trim().length() == 0) return "网络异常，请稍后重试";
        String lower = raw.toLowerCase(Locale.US);
        if (lower.contains("timeout") || lower.contains("timed out")) return "网络超时，请稍后重试";
        if (lower.contains("unable to resolve") || lower.contains("failed to connect")
                || lower.contains("connection refused") || lower.contains("unknownhost")) {
            return "无法连接服务器，请检查网络";
        }
        if (lower.contains("ssl") || lower.contains("certificate")) return "安全连接失败，请检查网络环境";
        // HttpUtil reports a refused request as "HTTP <status>: <server msg>".
        if (raw.startsWith("HTTP ") && raw.indexOf(": ") > 0) return raw.substring(raw.indexOf(": ") + 2).trim();
        return raw.trim();
    }

    private void onUi(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else handler.post(task);
    }

    private void clearPageViews() {
        memberMessageView = null;
        loginMessageView = null;
        usernameInput = null;
        passwordInput = null;
        codeInput = null;
        nicknameInput = null;
        emailInput = null;
        idInput = null;
        confirmInput = null;
        cardInput = null;
        vipPlanListContainer = null;
        authPrimaryButton = null;
        disclaimerCheckBox = null;
        passwordPageButton = null;
        passwordPageMessage = null;
        backendOutput = null;
        logView = null;
        authTitle = null;
        authModeButton = null;
    }

    private ScrollView page(LinearLayout root) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(10), dp(10), dp(10), dp(10));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    private TextView header(LinearLayout root, String title) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(8), dp(10), dp(8));
        header.setBackground(panelBg(PANEL, LINE, 8));
        TextView titleView = label(title, 16, ACCENT, true);
        header.addView(titleView, matchWrap());
        root.addView(header, matchWrap());
        return titleView;
    }

    private LinearLayout panel(String title) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(8), dp(8), dp(8), dp(8));
        panel.setBackground(panelBg(PANEL, Color.argb(75, 113, 178, 211), 7));
        if (title.length() > 0) panel.addView(label(title, 12, ACCENT, true), matchWrap());
        return panel;
    }

    private void addRow(LinearLayout parent, String name, String value, int color) {
        LinearLayout row = new LinearLayout(this);
        row.addView(label(name, 11, MUTED, false), new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(label(value == null || value.length() == 0 ? "-" : value, 12, color, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row, spaced());
    }

    private EditText addInput(LinearLayout parent, String hint, boolean password) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setBackground(panelBg(PANEL_2, LINE, 6));
        if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        parent.addView(input, spaced());
        return input;
    }

    private LinearLayout buttonRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        parent.addView(row, spaced());
        return row;
    }

    private Button rowButton(LinearLayout row, String title, View.OnClickListener listener) {
        Button button = actionButton(title);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(32), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        row.addView(button, params);
        return button;
    }

    private Button actionButton(String title) {
        Button button = new Button(this);
        button.setText(title);
        button.setTextSize(13);
        button.setTextColor(ACCENT);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(panelBg(Color.argb(80, 111, 248, 245), Color.argb(150, 111, 248, 245), 16));
        return button;
    }

    private TextView label(String value, float size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setLineSpacing(dp(2), 1.0f);
        if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    private GradientDrawable panelBg(int color, int stroke, float radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(radius));
        bg.setStroke(Math.max(1, dp(1)), stroke);
        return bg;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = matchWrap();
        params.setMargins(0, dp(6), 0, 0);
        return params;
    }

    public final int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
