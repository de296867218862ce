package com.wp.ui.userdetail;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wp.hook.HudService;

import app.state.HudState;
import app.state.SeatState;

import userdetail.async.AiSummaryErrorTask;
import userdetail.async.FitHeightScrollView;
import userdetail.async.UiUpdateTask;
import userdetail.async.UserDetailClickListener;
import userdetail.async.UserDetailLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailActivity extends Activity {
    public final Handler handler = new Handler();
    public String userId = "";
    public String gamePlatform = "wpk";
    public TextView statusView;
    public LinearLayout detailRoot;
    private TextView titleView;
    private TextView srpTab;
    private TextView bpTab;
    private Button aiSummaryButton;
    public Button decisionButton;
    private LinearLayout poolContent;
    public JSONObject renderedData;
    public JSONObject aiSummaryData;
    public JSONObject decisionData;
    public int aiRemaining = -1;
    public boolean aiSummaryLoading = true;
    public boolean aiSummaryLoadFailed;
    public int aiSummaryGeneration;
    public int aiSummarySnapshotHands;
    public boolean aiSummaryFromHistory;
    public String aiSummaryGeneratedAt = "";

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

    private void addAiSection(LinearLayout parent, String title, JSONArray items, int accent) {
        if (items == null || items.length() == 0) return;
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(7), dp(5), dp(7), dp(6));
        section.setBackground(panelBg(Color.argb(70, 20, 48, 77), Color.argb(55, 190, 220, 238), 6));
        section.addView(label(title, 10, accent, true), matchWrap());
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            String value = items.optString(i, "").trim();
            if (value.length() == 0) continue;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            TextView bullet = label("\u2022", 11, accent, true);
            bullet.setPadding(0, dp(1), dp(5), 0);
            row.addView(bullet, new LinearLayout.LayoutParams(dp(13), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView text = label(value, 10, TEXT, false);
            text.setLineSpacing(dp(1), 1.0f);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams params = matchWrap();
            params.setMargins(0, dp(count == 0 ? 3 : 4), 0, 0);
            section.addView(row, params);
            count++;
        }
        if (count > 0) {
            LinearLayout.LayoutParams params = matchWrap();
            params.setMargins(0, dp(5), 0, 0);
            parent.addView(section, params);
        }
    }

    private void addAiSummary(JSONObject data) {
        LinearLayout ai = new LinearLayout(this);
        ai.setOrientation(LinearLayout.VERTICAL);
        ai.setPadding(dp(9), dp(8), dp(9), dp(9));
        ai.setBackground(panelBg(PANEL, Color.argb(120, 111, 248, 245), 8));
        LinearLayout.LayoutParams aiParams = matchWrap();
        aiParams.setMargins(dp(5), 0, dp(5), dp(5));
        detailRoot.addView(ai, aiParams);
        String quota = aiRemaining >= 0 ? "\u5269\u4f59 " + aiRemaining + " \u6b21" : "\u6b63\u5728\u8bfb\u53d6\u5269\u4f59\u6b21\u6570";
        ai.addView(label("AI \u73a9\u5bb6\u6d1e\u5bdf \u00B7 " + quota, 12, ACCENT, true), matchWrap());
        if (aiSummaryData == null) {
            String text = aiSummaryLoading ? "正在读取上次 AI 洞察..."
                    : aiSummaryLoadFailed ? "上次 AI 洞察读取失败，可稍后重进或点击顶部“AI洞察”。"
                    : "尚未生成 AI 洞察；点击顶部“AI洞察”生成，同一份数据当天重复查看不扣次数。";
            TextView empty = label(text, 10, MUTED, false);
            empty.setPadding(0, dp(4), 0, 0);
            ai.addView(empty, matchWrap());
            return;
        }
        addAiSummaryStatus(ai);
        String summary = first(aiSummaryData, "summary");
        addAiSummaryHeadline(ai, summary.length() == 0 ? "暂无 AI 洞察" : summary);
        addAiSection(ai, "玩家特点", aiSummaryData.optJSONArray("traits"), ACCENT);
        addAiSection(ai, "数据依据", aiSummaryData.optJSONArray("evidence"), MUTED);
        addAiSection(ai, "深度拆解", aiSummaryData.optJSONArray("deepDive"), YELLOW);
        addAiSection(ai, "剥削策略", aiSummaryData.optJSONArray("exploitStrategies"), GREEN);
        addAiSection(ai, "补充观察", aiSummaryData.optJSONArray("tips"), ACCENT);
        String confidence = first(aiSummaryData, "confidenceNote");
        if (confidence.length() > 0) {
            LinearLayout confidenceBox = new LinearLayout(this);
            confidenceBox.setOrientation(LinearLayout.VERTICAL);
            confidenceBox.setPadding(dp(7), dp(5), dp(7), dp(5));
            confidenceBox.setBackground(panelBg(Color.argb(75, 77, 61, 33), Color.argb(110, 255, 211, 92), 6));
            TextView title = label("参考程度", 9, YELLOW, true);
            TextView text = label(confidence, 9.5f, TEXT, false);
            confidenceBox.addView(title, matchWrap());
            confidenceBox.addView(text, matchWrap());
            LinearLayout.LayoutParams params = matchWrap();
            params.setMargins(0, dp(5), 0, 0);
            ai.addView(confidenceBox, params);
        }
        String strategy = first(aiSummaryData, "oneLineStrategy");
        if (strategy.length() > 0) {
            LinearLayout strategyBox = new LinearLayout(this);
            strategyBox.setOrientation(LinearLayout.VERTICAL);
            strategyBox.setPadding(dp(8), dp(6), dp(8), dp(7));
            strategyBox.setBackground(panelBg(Color.argb(100, 21, 74, 85), Color.argb(185, 111, 248, 245), 7));
            TextView title = label("一句话策略", 10, ACCENT, true);
            TextView text = label(strategy, 10.5f, TEXT, true);
            strategyBox.addView(title, matchWrap());
            strategyBox.addView(text, matchWrap());
            LinearLayout.LayoutParams params = matchWrap();
            params.setMargins(0, dp(5), 0, 0);
            ai.addView(strategyBox, params);
        }
    }

    private void addAiSummaryHeadline(LinearLayout parent, String summary) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(8), dp(6), dp(8), dp(7));
        box.setBackground(panelBg(PANEL_2, Color.argb(90, 111, 248, 245), 7));
        TextView title = label("核心结论", 10, ACCENT, true);
        TextView text = label(summary, 10.5f, TEXT, false);
        text.setPadding(0, dp(2), 0, 0);
        box.addView(title, matchWrap());
        box.addView(text, matchWrap());
        LinearLayout.LayoutParams params = matchWrap();
        params.setMargins(0, dp(5), 0, 0);
        parent.addView(box, params);
    }

    private void addAiSummaryStatus(LinearLayout ai) {
        StringBuilder status = new StringBuilder();
        status.append(aiSummaryFromHistory ? "上次分析" : "本次分析");
        int currentHands = renderedData == null ? 0 : parseInt(value(renderedData, "hands", "handCount"));
        int color = MUTED;
        if (aiSummaryFromHistory && aiSummarySnapshotHands > 0 && currentHands > 0) {
            if (aiSummarySnapshotHands == currentHands) {
                status.append(" · 当前数据未变化");
                color = GREEN;
            } else {
                status.append(" · 基于 ").append(aiSummarySnapshotHands)
                        .append(" 手，当前 ").append(currentHands).append(" 手，可点击顶部“AI洞察”更新");
                color = YELLOW;
            }
        }
        if (aiSummaryGeneratedAt.length() > 0) status.append(" · ").append(aiSummaryGeneratedAt);
        TextView text = label(status.toString(), 9, color, false);
        text.setPadding(0, dp(3), 0, 0);
        ai.addView(text, matchWrap());
    }

    public final void addDashboard(JSONObject data) {
        boolean stacked = dashboardStacked();
        LinearLayout dashboard = new LinearLayout(this);
        dashboard.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        dashboard.setPadding(dp(5), dp(5), dp(5), dp(5));
        detailRoot.addView(dashboard, matchWrap());

        LinearLayout preflop = panel("PRE-FLOP");
        if (stacked) dashboard.addView(preflop, matchWrap());
        else dashboard.addView(preflop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout pool = panel("");
        LinearLayout.LayoutParams poolParams = stacked ? matchWrap()
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        poolParams.setMargins(stacked ? 0 : dp(6), stacked ? dp(6) : 0, 0, 0);
        dashboard.addView(pool, poolParams);

        addPreflopGrid(preflop, data);
        addPoolTabs(pool, data);
        addAiSummary(data);
    }

    private void addDecisionSnapshot() {
        LinearLayout decision = new LinearLayout(this);
        decision.setOrientation(LinearLayout.VERTICAL);
        decision.setPadding(dp(9), dp(7), dp(9), dp(8));
        decision.setBackground(panelBg(PANEL, Color.argb(100, 255, 211, 92), 8));
        LinearLayout.LayoutParams params = matchWrap();
        params.setMargins(dp(5), 0, dp(5), dp(5));
        detailRoot.addView(decision, params);
        decision.addView(label("阶段 2 · 决策快照", 11, YELLOW, true), matchWrap());
        if (decisionData == null) {
            TextView hint = label("点击顶部“决策快照”读取当前牌局。字段不完整时只保留长期方向，不输出具体动作。", 9.5f, MUTED, false);
            hint.setPadding(0, dp(3), 0, 0);
            decision.addView(hint, matchWrap());
            return;
        }
        String mode = first(decisionData, "mode");
        decision.addView(label(first(decisionData, "message"), 10, TEXT, false), matchWrap());
        String missing = firstArray(decisionData.optJSONArray("missingFields"));
        if (missing.length() > 0) decision.addView(label("缺少：" + missing, 9.5f, YELLOW, false), matchWrap());
        if ("decision_ready".equals(mode)) {
            decision.addView(label("候选动作：" + joinArray(decisionData.optJSONArray("actionCandidates")), 10, GREEN, true), matchWrap());
            String sizeTemplates = joinArray(decisionData.optJSONArray("sizeTemplates"));
            if (sizeTemplates.length() > 0) decision.addView(label("尺度模板：" + sizeTemplates, 9.5f, MUTED, false), matchWrap());
        }
    }

    private void addInsight(JSONObject data) {
        JSONObject summary = data.optJSONObject("exploitSummary");
        JSONObject quality = data.optJSONObject("dataQuality");
        JSONObject recommendation = data.optJSONObject("strategyRecommendation");
        LinearLayout insight = new LinearLayout(this);
        insight.setOrientation(LinearLayout.VERTICAL);
        insight.setPadding(dp(10), dp(7), dp(10), dp(8));
        insight.setBackground(panelBg(PANEL, LINE, 8));
        LinearLayout.LayoutParams insightParams = matchWrap();
        insightParams.setMargins(dp(5), 0, dp(5), dp(5));
        detailRoot.addView(insight, insightParams);
        String direction = first(recommendation, "label");
        if (direction.length() == 0 && summary != null) direction = first(summary, "shortText", "summary", "display");
        insight.addView(label("应对方向 · " + (direction.length() == 0 ? "继续观察样本" : direction), 12, ACCENT, true), matchWrap());
        String reason = first(recommendation, "reason");
        if (reason.length() == 0 && summary != null) reason = first(summary, "summary", "display");
        if (reason.length() > 0) {
            TextView reasonView = label("原因：" + reason, 10, TEXT, false);
            reasonView.setPadding(0, dp(3), 0, 0);
            insight.addView(reasonView, matchWrap());
        }
        String scenarios = firstArray(recommendation == null ? null : recommendation.optJSONArray("applicableScenarios"));
        if (scenarios.length() > 0) {
            TextView scenariosView = label("适用：" + scenarios, 10, GREEN, false);
            scenariosView.setPadding(0, dp(2), 0, 0);
            insight.addView(scenariosView, matchWrap());
        }
        String risks = firstArray(recommendation == null ? null : recommendation.optJSONArray("risks"));
        if (risks.length() > 0) {
            TextView risksView = label("风险：" + risks, 10, YELLOW, false);
            risksView.setPadding(0, dp(2), 0, 0);
            insight.addView(risksView, matchWrap());
        }
        String qualityText = (quality == null ? value(data, "qualityLabel") : first(quality, "label", "text"))
                + "  H" + value(data, "hands", "handCount");
        String confidence = first(recommendation, "confidence");
        if (confidence.length() == 0) confidence = value(data, "styleConfidence", "confidence");
        qualityText += "  C" + confidence;
        TextView meta = label(qualityText, 9, MUTED, false);
        meta.setGravity(Gravity.RIGHT);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaParams = matchWrap();
        metaParams.setMargins(0, dp(4), 0, 0);
        insight.addView(meta, metaParams);
    }

    private void addMetricRows(LinearLayout parent, String[][] metrics, int columns) {
        LinearLayout row = null;
        for (int i = 0; i < metrics.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                parent.addView(row, matchWrap());
            }
            if (row == null) continue;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(34), 1);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(metricTile(metrics[i][0], metrics[i][1]), params);
        }
    }

    private void addPoolGroup(LinearLayout parent, JSONObject data, boolean srp, String group) {
        TextView title = label(group, 10, TEXT, true);
        title.setPadding(dp(4), dp(3), 0, dp(2));
        parent.addView(title, matchWrap());
        addTableRow(parent, new String[]{"", "翻牌", "转牌", "河牌"}, true);
        String prefix = srp ? "srp" : "threeBetPot";
        addTableRow(parent, new String[]{"CB", poolValue(data, prefix, group, "cb", "flop"), poolValue(data, prefix, group, "cb", "turn"), poolValue(data, prefix, group, "cb", "river")}, false);
        addTableRow(parent, new String[]{"Donk", poolValue(data, prefix, group, "donk", "flop"), poolValue(data, prefix, group, "donk", "turn"), poolValue(data, prefix, group, "donk", "river")}, false);
        addTableRow(parent, new String[]{"Raise", poolValue(data, prefix, group, "raise", "flop"), poolValue(data, prefix, group, "raise", "turn"), poolValue(data, prefix, group, "raise", "river")}, false);
        addTableRow(parent, new String[]{"F2B", poolValue(data, prefix, group, "f2b", "flop"), poolValue(data, prefix, group, "f2b", "turn"), poolValue(data, prefix, group, "f2b", "river")}, false);
    }

    private void addPoolTabs(LinearLayout pool, JSONObject data) {
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(0, 0, 0, dp(4));
        pool.addView(tabs, matchWrap());
        srpTab = tab("SRP", true);
        bpTab = tab("3BP", false);
        tabs.addView(srpTab, new LinearLayout.LayoutParams(0, dp(28), 1));
        tabs.addView(bpTab, new LinearLayout.LayoutParams(0, dp(28), 1));
        poolContent = new LinearLayout(this);
        poolContent.setOrientation(LinearLayout.VERTICAL);
        pool.addView(poolContent, matchWrap());
        srpTab.setOnClickListener(new UserDetailClickListener(this, 3));
        bpTab.setOnClickListener(new UserDetailClickListener(this, 4));
        showPoolTable("srp");
    }

    private void addPreflopGrid(LinearLayout parent, JSONObject data) {
        int columns = metricColumns();
        String[][] base = {
                {"玩家类型", value(data, "playerType", "styleLabel", "style")},
                {"手数", value(data, "hands", "handCount")},
                {"大盲/百手", value(data, "bb100", "bbPer100", "bigBlindPer100")},
                {"入池率", value(data, "vpip")},
                {"翻前加注率", value(data, "pfr")},
                {"激进度", value(data, "af", "agg", "aggression")},
                {"3B率", value(data, "threeBet", "threeBetRate")},
                {"弃给3B率", value(data, "foldTo3Bet")},
                {"摊牌率", value(data, "wtsd", "showdownRate")}
        };
        addMetricRows(parent, base, columns);
        sectionLabel(parent, "激进 / 防守");
        String[][] flow = {
                {"翻牌激进", streetImage(data, "flopImage", "flopAggression")},
                {"转牌激进", streetImage(data, "turnImage", "turnAggression")},
                {"河牌倾向", streetImage(data, "riverImage", "riverAggression")},
                {"翻F2B", defenseText(data, "flop")},
                {"转F2B", defenseText(data, "turn")},
                {"河F2B", defenseText(data, "river")}
        };
        addMetricRows(parent, flow, columns);
        sectionLabel(parent, "综合参考");
        String[][] summary = {
                {"AF", value(data, "af")},
                {"综合激进", value(data, "aggressionLabel", "agg", "aggression")},
                {"防守参考", defenseReference(data)}
        };
        addMetricRows(parent, summary, columns);
    }

    private void addTableRow(LinearLayout parent, String[] values, boolean header) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, matchWrap());
        for (int i = 0; i < values.length; i++) {
            TextView cell = label(display(values[i]), header ? 8 : 9, header ? Color.rgb(204, 219, 230) : metricColor(values[i]), header);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(2), dp(3), dp(2), dp(3));
            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setMinHeight(dp(20));
            cell.setBackground(panelBg(header ? Color.rgb(55, 74, 107) : Color.rgb(29, 49, 83), Color.argb(40, 255, 255, 255), 0));
            row.addView(cell, new LinearLayout.LayoutParams(i == 0 ? dp(44) : 0, ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 0 : 1));
        }
    }

    private View buildContent() {
        FitHeightScrollView scroll = new FitHeightScrollView(this, this);
        scroll.setFillViewport(false);
        scroll.setBackground(panelBg(Color.argb(225, 8, 20, 38), Color.argb(110, 111, 248, 245), 10));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(6), dp(6), dp(6), dp(6));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(4), dp(10), dp(4));
        header.setBackground(panelBg(PANEL, LINE, 8));
        root.addView(header, matchWrap());
        titleView = label("玩家数据", 15, ACCENT, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        View refresh = actionButton("刷新");
        refresh.setOnClickListener(new UserDetailClickListener(this, 0));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(dp(52), dp(28));
        refreshParams.setMargins(dp(6), 0, 0, 0);
        header.addView(refresh, refreshParams);

        aiSummaryButton = actionButton("AI洞察");
        aiSummaryButton.setOnClickListener(new UserDetailClickListener(this, 1));
        LinearLayout.LayoutParams aiButtonParams = new LinearLayout.LayoutParams(dp(80), dp(28));
        aiButtonParams.setMargins(dp(6), 0, 0, 0);
        header.addView(aiSummaryButton, aiButtonParams);

        View close = actionButton("关闭");
        close.setOnClickListener(new UserDetailClickListener(this, 2));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(52), dp(28));
        closeParams.setMargins(dp(6), 0, 0, 0);
        header.addView(close, closeParams);

        statusView = label("", 9, MUTED, false);
        statusView.setPadding(dp(3), dp(3), dp(3), dp(4));
        root.addView(statusView, matchWrap());

        detailRoot = new LinearLayout(this);
        detailRoot.setOrientation(LinearLayout.VERTICAL);
        detailRoot.setBackground(panelBg(BG, Color.argb(110, 42, 92, 132), 8));
        root.addView(detailRoot, matchWrap());
        return scroll;
    }

    private boolean dashboardStacked() {
        return dashboardWidth() < dp(520);
    }

    private int dashboardWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int margin = dp(10);
        return Math.min(metrics.widthPixels - margin * 2, dp(760));
    }

    private String defenseReference(JSONObject data) {
        String label = value(data, "defenseLabel", "defense");
        if (!"-".equals(label)) return label;
        String f2b = value(data, "foldToBet");
        if (!"-".equals(f2b)) return "F2B" + f2b.replace("%", "");
        String fold = value(data, "foldRate");
        if (!"-".equals(fold)) return "弃" + fold.replace("%", "");
        return "-";
    }

    private String defenseText(JSONObject data, String street) {
        String direct = value(data, street + "Defense");
        if (!"-".equals(direct)) return direct;
        String f2b = f2bValue(data, street);
        return "-".equals(f2b) ? "样本少" : f2b;
    }

    private String display(String value) {
        return value == null || value.length() == 0 || "null".equals(value) ? "-" : value;
    }

    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private JSONObject emptyData(String nickname, int seatIndex) {
        JSONObject data = new JSONObject();
        try {
            data.put("nickname", nickname == null || nickname.length() == 0 ? "玩家" : nickname);
            data.put("seatIndex", seatIndex <= 0 ? "-" : "#" + seatIndex);
            data.put("playerType", "等待统计");
            data.put("hands", "-");
            data.put("bb100", "-");
            data.put("vpip", "-");
            data.put("pfr", "-");
            data.put("af", "-");
            data.put("threeBet", "-");
            data.put("foldTo3Bet", "-");
            data.put("winRate", "-");
            data.put("flopImage", "-");
            data.put("turnImage", "-");
            data.put("riverImage", "-");
            data.put("foldToBet", "-");
            JSONObject quality = new JSONObject();
            quality.put("label", "等待统计");
            quality.put("hands", "-");
            quality.put("confidence", "-");
            data.put("dataQuality", quality);
            JSONObject summary = new JSONObject();
            summary.put("shortText", "等待 roomData 上传");
            data.put("exploitSummary", summary);
            JSONObject recommendation = new JSONObject();
            recommendation.put("label", "暂时观察");
            recommendation.put("reason", "等待足够的玩家统计数据");
            recommendation.put("applicableScenarios", new JSONArray().put("先同步牌局数据，再查看长期画像。"));
            recommendation.put("risks", new JSONArray().put("数据不足时不输出方向性结论。"));
            data.put("strategyRecommendation", recommendation);
        } catch (Exception ignored) {
        }
        return data;
    }

    private String f2bValue(JSONObject data, String street) {
        JSONArray list = data.optJSONArray("f2bList");
        if (list == null) {
            return "-";
        }
        String needle = "flop".equals(street) ? "翻牌" : "turn".equals(street) ? "转牌" : "河牌";
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String name = item.optString("name", "");
            if (name.contains(needle) && name.toUpperCase().contains("F2B")) {
                return display(item.optString("value", ""));
            }
        }
        return "-";
    }

    public final void fetchRemote() {
        if (userId.length() == 0) {
            return;
        }
        statusView.setText("正在刷新玩家分析...");
        new Thread(new UserDetailLoader(this, 1), "WeHUD-user-detail").start();
    }

    private String first(JSONObject data, String... keys) {
        if (data == null) return "";
        for (String key : keys) {
            Object value = data.opt(key);
            if (value == null) continue;
            String text = String.valueOf(value);
            if (text.length() > 0 && !"null".equals(text)) return text;
        }
        return "";
    }

    private String firstArray(JSONArray array) {
        if (array == null) return "";
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i, "").trim();
            if (item.length() > 0) return item;
        }
        return "";
    }

    private boolean hasPoolDetail(JSONObject data, boolean srp) {
        String prefix = srp ? "srp" : "threeBetPot";
        String[] groups = {"single", "multi"};
        String[] kinds = {"cb", "donk", "raise", "f2b"};
        String[] streets = {"flop", "turn", "river"};
        for (String group : groups) {
            for (String kind : kinds) {
                for (String street : streets) {
                    if (metricInt(data, prefix + "_" + group + "_" + kind + "_" + street + "Opportunities") > 0) return true;
                }
            }
        }
        return false;
    }

    private String imageWord(String raw) {
        int value = parseInt(raw);
        if (value <= 0) return "-";
        if (value >= 55) return "凶";
        if (value >= 28) return "普";
        return "弱";
    }

    public final boolean isDpzx() {
        return "dpzx".equals(gamePlatform);
    }

    private boolean isNumber(String value) {
        if (value == null || value.length() == 0) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private String joinArray(JSONArray array) {
        if (array == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i, "").trim();
            if (item.length() == 0) continue;
            if (out.length() > 0) out.append(" / ");
            out.append(item);
        }
        return out.toString();
    }

    private TextView label(String value, float size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(value == null || value.length() == 0 ? "-" : value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(2), 1.0f);
        if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    private void loadLatestAiSummary() {
        if (userId.length() == 0) {
            aiSummaryLoading = false;
            return;
        }
        new Thread(new UiUpdateTask(this, aiSummaryGeneration, 2), "WeHUD-ai-summary-latest").start();
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private boolean matchesRateName(String name, String key) {
        if ("hands".equalsIgnoreCase(key) || "handCount".equalsIgnoreCase(key)) return name.contains("手数");
        if ("vpip".equalsIgnoreCase(key)) return name.contains("入池") || "VPIP".equalsIgnoreCase(name);
        if ("pfr".equalsIgnoreCase(key)) return name.contains("翻前加注") || "PFR".equalsIgnoreCase(name);
        if (key.toLowerCase().contains("threebet")) return name.contains("3B") && !name.contains("弃") && !name.contains("F23B");
        if (key.toLowerCase().contains("foldto3bet")) return name.contains("弃给3B") || name.contains("F23B");
        if (key.toLowerCase().contains("cb")) return name.contains("持续下注") || "CB".equalsIgnoreCase(name);
        if (key.toLowerCase().contains("wtsd")) return name.contains("摊牌") || "WTSD".equalsIgnoreCase(name);
        return name.equalsIgnoreCase(key);
    }

    private int metricColor(String value) {
        if (value == null || value.length() == 0 || "-".equals(value) || value.contains("样本少")) return MUTED;
        if (value.contains("凶") || value.contains("高")) return RED;
        if (value.contains("弱") || value.contains("低")) return ACCENT;
        int score = parseInt(value);
        if (score >= 55) return RED;
        if (score >= 30) return GREEN;
        if (score > 0) return YELLOW;
        return ACCENT;
    }

    private int metricColumns() {
        return dashboardWidth() < dp(330) ? 2 : 3;
    }

    private int metricInt(JSONObject data, String key) {
        String value = first(data.optJSONObject("hudProfile"), key);
        if (value.length() == 0) value = first(data.optJSONObject("styleMetrics"), key);
        if (value.length() == 0) value = first(data.optJSONObject("dataQuality"), key);
        if (value.length() == 0) value = first(data, key);
        return parseInt(value);
    }

    private LinearLayout metricTile(String labelText, String value) {
        value = display(value);
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(4), dp(3), dp(4), dp(3));
        tile.setBackground(panelBg(PANEL_2, Color.argb(40, 255, 255, 255), 6));
        TextView name = label(labelText, 8, Color.rgb(182, 202, 216), false);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(name, matchWrap());
        TextView number = label(value, value.length() > 7 ? 10 : 12, metricColor(value), true);
        number.setGravity(Gravity.CENTER);
        number.setSingleLine(true);
        number.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(number, matchWrap());
        return tile;
    }

    private String normalizeValue(String key, String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) return "-";
        if (("vpip".equalsIgnoreCase(key) || "pfr".equalsIgnoreCase(key)
                || key.toLowerCase().startsWith("srp_") || key.toLowerCase().startsWith("threebetpot_")
                || key.toLowerCase().contains("rate") || key.toLowerCase().contains("threebet")
                || key.toLowerCase().contains("fold") || key.toLowerCase().contains("wtsd")
                || key.toLowerCase().contains("agg")) && value.indexOf('%') < 0 && isNumber(value)) {
            return value + "%";
        }
        return value;
    }

    private LinearLayout panel(String title) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(5), dp(5), dp(5), dp(5));
        panel.setBackground(panelBg(PANEL, Color.argb(75, 113, 178, 211), 7));
        if (title.length() > 0) sectionLabel(panel, title);
        return panel;
    }

    private GradientDrawable panelBg(int color, int stroke, float radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(radius));
        bg.setStroke(Math.max(1, dp(1)), stroke);
        return bg;
    }

    private int parseInt(String value) {
        if (value == null) return 0;
        try {
            String cleaned = value.replace("%", "").replace("+", "").trim();
            int dot = cleaned.indexOf('.');
            if (dot >= 0) cleaned = cleaned.substring(0, dot);
            return Integer.parseInt(cleaned);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String poolValue(JSONObject data, String prefix, String group, String kind, String street) {
        String groupKey = group.indexOf("多人") >= 0 ? "multi" : "single";
        String base = prefix + "_" + groupKey + "_" + kind + "_" + street;
        if (metricInt(data, base + "Opportunities") <= 0) return "样本少";
        String value = value(data, base);
        return "-".equals(value) ? "样本少" : value;
    }

    private String rateValue(JSONArray list, String key) {
        if (list == null) return "";
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            if (matchesRateName(name, key)) return item.optString("value", "");
        }
        return "";
    }

    public final void refreshAiQuota() {
        new Thread(new UserDetailLoader(this, 2), "WeHUD-ai-quota").start();
    }

    public final void refreshLocal() {
        HudState state = HudState.INSTANCE;
        state.load(this);
        String scopedUserId = stateUserId();
        SeatState seat;
        // Copy the cached seat while holding the state lock.
        synchronized (state) {
            seat = null;
            if (scopedUserId != null) {
                SeatState stored = state.seats.get(scopedUserId);
                if (stored != null) {
                    seat = stored.copy();
                }
            }
        }
        String nickname = seat != null && seat.nickname.length() != 0 ? seat.nickname : "玩家";
        titleView.setText(nickname + "(" + (userId.length() == 0 ? "-" : userId) + ")");
        if (seat != null && seat.statRaw.length() > 0) {
            if (HudState.isFresh(seat.statUpdatedAt) && renderRemote(seat.statRaw, false)) {
                statusView.setText("已加载本地缓存分析 · 点击刷新同步最新数据");
            } else {
                statusView.setText("本地缓存已过期，正在刷新最新数据");
                renderEmpty(nickname, seat.seatIndex);
            }
            return;
        }
        statusView.setText("等待远端分析数据");
        renderEmpty(nickname, seat != null ? seat.seatIndex : 0);
    }

    private void renderEmpty(String nickname, int seatIndex) {
        detailRoot.removeAllViews();
        JSONObject data = emptyData(nickname, seatIndex);
        renderedData = data;
        addDashboard(data);
    }

    public final boolean renderRemote(String body, boolean success) {
        try {
            JSONObject root = new JSONObject(body);
            JSONObject dataObject = root.optJSONObject("data");
            JSONObject data;
            if (dataObject != null) {
                data = dataObject;
            } else {
                JSONArray dataArray = root.optJSONArray("data");
                data = dataArray != null && dataArray.length() != 0 ? dataArray.optJSONObject(0) : root;
            }
            if (data == null || (!data.has("seatUserId") && !data.has("hudProfile") && !data.has("styleMetrics"))) return false;
            renderedData = data;
            detailRoot.removeAllViews();
            String nickname = first(data, "nickname", "nickName", "name");
            if (nickname.length() == 0) nickname = "玩家";
            String id = first(data, "seatUserId", "userId", "uid");
            if (id.length() == 0) id = userId;
            titleView.setText(nickname + "(" + id + ")");
            addDashboard(data);
            statusView.setText(success ? "WeHUD · 玩家数据分析已刷新" : "WeHUD · 玩家数据分析");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void renderRemoteDataOnly() {
        if (renderedData == null) return;
        detailRoot.removeAllViews();
        addDashboard(renderedData);
    }

    public final void requestAiSummary() {
        if (userId.length() == 0 || aiSummaryButton == null || !aiSummaryButton.isEnabled()) return;
        aiSummaryButton.setEnabled(false);
        aiSummaryButton.setText("生成中");
        statusView.setText("正在生成易懂的 AI 玩家洞察...");
        int generation = ++aiSummaryGeneration;
        aiSummaryLoading = false;
        aiSummaryLoadFailed = false;
        String requestId = "hud-" + System.currentTimeMillis() + "-" + Math.abs(userId.hashCode());
        new Thread(new AiSummaryErrorTask(this, requestId, generation), "WeHUD-ai-summary").start();
    }

    private void requestDecisionAdvice() {
        if (userId.length() == 0 || decisionButton == null || !decisionButton.isEnabled()) return;
        decisionButton.setEnabled(false);
        decisionButton.setText("读取中");
        new Thread(new UserDetailLoader(this, 0), "WeHUD-decision-snapshot").start();
    }

    private void sectionLabel(LinearLayout panel, String text) {
        TextView label = label(text, 10, TEXT, true);
        label.setPadding(dp(2), 0, 0, dp(3));
        panel.addView(label, matchWrap());
    }

    public final void showPoolTable(String tab) {
        if (poolContent == null || renderedData == null) return;
        poolContent.removeAllViews();
        boolean srp = !"3bp".equals(tab);
        styleTab(srpTab, srp);
        styleTab(bpTab, !srp);
        if (!hasPoolDetail(renderedData, srp)) {
            TextView hint = label("暂无" + (srp ? "SRP" : "3BP") + "分池机会样本，先以综合指标辅助判断", 10, MUTED, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(dp(2), 0, dp(2), dp(6));
            poolContent.addView(hint, matchWrap());
        }
        addPoolGroup(poolContent, renderedData, srp, "单挑池");
        addPoolGroup(poolContent, renderedData, srp, "多人池");
    }

    private void sizeWindow() {
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int margin = dp(10);
        int width = Math.min(metrics.widthPixels - margin * 2, dp(760));
        int minWidth = dp(320);
        window.setLayout(Math.max(minWidth, width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public final String stateUserId() {
        return isDpzx() ? "dpzx:" + userId : userId;
    }

    private String streetImage(JSONObject data, String imageKey, String actionKey, String foldKey) {
        String image = value(data, imageKey);
        if (!"-".equals(image)) return image;
        String action = value(data, actionKey);
        if ("-".equals(action)) return imageWord(value(data, foldKey));
        return imageWord(action);
    }

    private void styleTab(TextView tab, boolean active) {
        if (tab == null) return;
        tab.setTextColor(active ? ACCENT : Color.rgb(190, 211, 224));
        tab.setBackground(panelBg(active ? Color.rgb(72, 86, 116) : Color.rgb(26, 43, 76),
                Color.argb(60, 255, 255, 255), 0));
    }

    private TextView tab(String value, boolean active) {
        TextView tab = label(value, 14, active ? ACCENT : TEXT, true);
        tab.setGravity(Gravity.CENTER);
        styleTab(tab, active);
        return tab;
    }

    public final void updateAiButton() {
        if (aiSummaryButton == null) return;
        aiSummaryButton.setEnabled(aiRemaining != 0);
        aiSummaryButton.setText(aiRemaining >= 0 ? "AI洞察(" + aiRemaining + ")" : "AI洞察");
        aiSummaryButton.setAlpha(aiRemaining == 0 ? 0.55f : 1f);
    }

    private String value(JSONObject data, String... keys) {
        JSONObject hudProfile = data.optJSONObject("hudProfile");
        JSONObject styleMetrics = data.optJSONObject("styleMetrics");
        JSONObject quality = data.optJSONObject("dataQuality");
        for (String key : keys) {
            String value = first(hudProfile, key);
            if (value.length() > 0 && valueSupported(data, key)) return normalizeValue(key, value);
            value = first(styleMetrics, key);
            if (value.length() > 0 && valueSupported(data, key)) return normalizeValue(key, value);
            value = first(quality, key);
            if (value.length() > 0 && valueSupported(data, key)) return normalizeValue(key, value);
            value = first(data, key);
            if (value.length() > 0 && valueSupported(data, key)) return normalizeValue(key, value);
        }
        JSONArray rateList = data.optJSONArray("rateList");
        for (String key : keys) {
            String value = rateValue(rateList, key);
            if (value.length() > 0) return normalizeValue(key, value);
        }
        return "-";
    }

    private boolean valueSupported(JSONObject data, String key) {
        String lower = key == null ? "" : key.toLowerCase();
        if (lower.startsWith("threebetpot_") || lower.startsWith("srp_")) return true;
        if (lower.contains("foldto3bet")) return metricInt(data, "foldTo3BetOpportunities") > 0;
        if ("cbrate".equals(lower)) return metricInt(data, "cbRateOpportunities") > 0;
        if ("foldtobet".equals(lower)) return metricInt(data, "foldToBetOpportunities") > 0;
        if ("raiserate".equals(lower)) return metricInt(data, "raiseRateOpportunities") > 0;
        if ("defense".equals(lower)) return metricInt(data, "defenseOpportunities") > 0;
        if (lower.contains("threebet") || lower.contains("three_bet")) return metricInt(data, "threeBetOpportunities") > 0;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent() == null ? "" : getIntent().getStringExtra("userId");
        if (userId == null) {
            userId = "";
        }
        String routePlatform = getIntent() == null ? "" : getIntent().getStringExtra("gamePlatform");
        gamePlatform = "dpzx".equals(routePlatform) ? "dpzx" : "wpk";
        setContentView(buildContent());
        sizeWindow();
        refreshLocal();
        fetchRemote();
        refreshAiQuota();
        loadLatestAiSummary();
    }

    @Override
    public void onStart() {
        super.onStart();
        HudService.setDetailOverlayActive(true);
    }

    @Override
    public void onStop() {
        HudService.setDetailOverlayActive(false);
        super.onStop();
    }

    private String streetImage(JSONObject data, String imageKey, String foldKey) {
        String image = value(data, imageKey);
        if (!"-".equals(image)) return image;
        String word = imageWord(value(data, foldKey));
        return "-".equals(word) ? "样本少" : word;
    }
}
