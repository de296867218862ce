package com.wp.ui.userdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wp.hook.HudService;
import com.wp.hook.HudServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.net.ApiService;
import app.state.SeatState;

public class UserDetailActivityTest extends HudServiceTestBase {
    private void seat(String id, int index, String nick, int vpip, long updatedAt) {
        SeatState seat = new SeatState();
        seat.userId = id;
        seat.seatIndex = index;
        seat.nickname = nick;
        // The stats use the backend's envelope: code 200 and a data object holding the user id,
        // the nickname and a hudProfile with vpip.
        seat.statRaw = "{\"code\":200,\"data\":{\"seatUserId\":\"" + id + "\",\"nickname\":\"" + nick
                + "\",\"hudProfile\":{\"vpip\":" + vpip + "}}}";
        // Tests pass either the current time or a time ten minutes earlier.
        seat.statUpdatedAt = updatedAt;
        state.seats.put(id, seat);
    }

    private ActivityController<UserDetailActivity> open(String userId, String platform) {
        Intent intent = new Intent("com.wp.10010.UserDetailActivity_action")
                .putExtra("userId", userId).putExtra("gamePlatform", platform);
        return Robolectric.buildActivity(UserDetailActivity.class, intent).setup();
    }

    /** The first TextView (or Button) whose text starts with the prefix, or null. */
    private static TextView find(View view, String prefix) {
        return find(view, s -> s.startsWith(prefix));
    }

    private static String vpip(UserDetailActivity a) {
        // vpip is read from hudProfile when that object is present, and otherwise from the top
        // level, so both shapes of rendered data work.
        return a.renderedData.optJSONObject("hudProfile") == null ? a.renderedData.optString("vpip")
                : a.renderedData.optJSONObject("hudProfile").optString("vpip");
    }

    @Test
    public void opensCachedSeatHidesHudRefreshesSwitchesTabsAndCloses() throws Exception {
        signIn(true);
        seat("p1", 1, "Alice", 31, System.currentTimeMillis());
        state.save(app);
        backend.seedStats("p1", "{\"nickname\":\"Alice\",\"hudProfile\":{\"vpip\":44},"
                + "\"rateList\":[{\"name\":\"F23B\",\"value\":\"70%\"},{\"name\":\"3B\",\"value\":\"12%\"}]}");
        HudService service = startService();
        // The list is copied so the test holds the same views while the screen opens and closes.
        List<View> hud = new ArrayList<>(overlayViews(service));
        assertEquals(View.VISIBLE, hud.get(0).getVisibility());

        UserDetailActivity a;
        ActivityController<UserDetailActivity> controller;
        // Holding the state lock keeps the refresh from storing its answer: what shows now is the cache.
        synchronized (state) {
            controller = open("p1", "wpk");
            a = controller.get();
            assertNotNull(find(a.getWindow().getDecorView(), "Alice(p1)"));
            assertEquals("31", vpip(a));
        }
        // Opening the screen hides every overlay view.
        for (View v : hud) assertEquals(View.GONE, v.getVisibility());

        await(() -> a.statusView.getText().toString().equals("WeHUD · 玩家数据分析已刷新"), 10000);
        assertEquals("44", vpip(a));
        assertTrue(state.seats.get("p1").statRaw.contains("\"vpip\":44"));

        View root = a.getWindow().getDecorView();
        // The rate value sits in the second child of the label's row; "12%" comes from the 3B
        // entry of the seeded rateList.
        assertEquals("12%", ((TextView) ((ViewGroup) find(root, "3B率").getParent()).getChildAt(1)).getText().toString());
        assertNotNull(find(root, "暂无SRP"));
        // Switching tabs swaps which empty-state label is shown.
        find(root, "3BP").performClick();
        assertNotNull(find(root, "暂无3BP"));
        assertNull(find(root, "暂无SRP"));
        find(root, "SRP").performClick();
        assertNotNull(find(root, "暂无SRP"));

        find(root, "关闭").performClick();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        // The overlay comes back asynchronously after the activity is destroyed.
        await(() -> hud.get(0).getVisibility() == View.VISIBLE, 5000);
        for (View v : hud) assertEquals(View.VISIBLE, v.getVisibility());
    }

    @Test
    public void staleOrFailedRefreshKeepsLocalViewAndDpzxStoresUnderItsKey() throws Exception {
        // Not signed in: the stats, quota and saved-insight calls get HTTP 401.
        seat("p2", 2, "Bob", 20, System.currentTimeMillis() - 10 * 60 * 1000L);
        state.save(app);
        UserDetailActivity a = open("p2", "wpk").get();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "Bob(p2)"));
        assertEquals("-", vpip(a));
        // The refresh fails because no one is signed in, and the same failure reaches the
        // saved-insight request.
        await(() -> a.statusView.getText().toString().startsWith("刷新失败: "), 10000);
        await(() -> find(root, "上次 AI 洞察读取失败") != null, 10000);
        assertEquals("-", vpip(a));
        assertNotNull(find(root, "Bob(p2)"));

        signIn(false);
        // dpzx requests go to their own stats path, and the result is cached under the key
        // "dpzx:d1" in statCache.
        backend.seedStats("d1", "{\"nickname\":\"Dora\",\"hudProfile\":{\"vpip\":27}}");
        UserDetailActivity d = open("d1", "dpzx").get();
        await(() -> d.statusView.getText().toString().equals("WeHUD · 玩家数据分析已刷新"), 10000);
        assertNotNull(find(d.getWindow().getDecorView(), "Dora(d1)"));
        assertEquals(1, backend.count("/prod-api/dpzx/games/stats"));
        assertTrue(state.statCache.get("dpzx:d1").statRaw.contains("\"vpip\":27"));
    }

    @Test
    public void aiInsightReadsQuotaLoadsSavedGeneratesAndFails() throws Exception {
        signIn(false);
        backend.setAiQuota("u1", 1);
        // The forwarded room data gives p3 a hand, so an insight can be generated for p3; the user
        // opened later has no forwarded hands.
        ApiService.forwardRoomData(state, "{\"handId\":\"h1\",\"players\":[{\"userId\":\"p3\",\"nickname\":\"Cid\"}]}");

        UserDetailActivity a = open("p3", "wpk").get();
        View root = a.getWindow().getDecorView();
        // The button label carries the remaining credits in parentheses.
        await(() -> find(root, "AI洞察(1)") != null && find(root, "尚未生成 AI 洞察") != null, 10000);
        find(root, "AI洞察(1)").performClick();
        await(() -> a.statusView.getText().toString().equals("AI 玩家洞察已生成"), 10000);
        assertTrue(find(root, "核心结论") != null && find(root, "样本 1 手") != null);
        // The single credit is spent, and zero credits disable the button.
        assertEquals(0, state.aiRemainingCredits);
        assertFalse(find(root, "AI洞察(0)").isEnabled());

        // Reopened: the saved insight comes back; no credits leaves the button disabled.
        UserDetailActivity b = open("p3", "wpk").get();
        View rootB = b.getWindow().getDecorView();
        await(() -> find(rootB, "上次分析") != null && find(rootB, "AI洞察(0)") != null, 10000);
        assertFalse(find(rootB, "AI洞察(0)").isEnabled());

        backend.setAiQuota("u1", 1);
        // A fresh credit enables the button for a user who has no hands, so only the generation
        // itself can fail.
        UserDetailActivity c = open("nobody", "wpk").get();
        View rootC = c.getWindow().getDecorView();
        await(() -> find(rootC, "AI洞察(1)") != null, 10000);
        find(rootC, "AI洞察(1)").performClick();
        await(() -> c.statusView.getText().toString().startsWith("AI 洞察失败："), 10000);
        assertEquals("AI 洞察失败：该玩家暂无手牌数据，无法生成 AI 洞察", c.statusView.getText().toString());
    }
}
