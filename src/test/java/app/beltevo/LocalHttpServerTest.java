package app.beltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wp.hook.HudService;
import com.wp.hook.HudServiceTestBase;

import org.junit.Test;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.hud3.HudGridView;
import app.net.HttpUtil;
import app.state.SeatState;

public class LocalHttpServerTest extends HudServiceTestBase {
    private static final String ROSTER = "{\"roomId\":\"r1\",\"gamePersonNum\":3,\"players\":["
            + "{\"userId\":\"101\",\"seatIndex\":1,\"nickname\":\"Alice\"},"
            + "{\"userId\":\"102\",\"seatIndex\":2,\"nickname\":\"Bob\"},"
            + "{\"userId\":\"103\",\"seatIndex\":3,\"nickname\":\"Cara\"}]}";

    private HudService serve() throws Exception {
        signIn(true);
        return startService();
    }

    @Test
    public void rootDeviceIdAndTokenRoutes() throws Exception {
        serve();
        String[] root = http("POST", "/", "{\"action\":\"init\",\"devId\":\"d-1\"}");
        assertEquals("200", root[0]);
        assertTrue(root[1].contains("\"hwnd\":true"));
        assertEquals("d-1", state.account.devId);

        assertEquals("200", http("GET", "/wp/deviceId/dev-9?userId=42&lang=zh", "")[0]);
        assertEquals("dev-9", state.account.devId);
        assertEquals("42", state.account.userId);
        assertEquals("zh", state.account.lang);
        await(() -> ("reg-" + HttpUtil.md5("u1")).equals(state.account.registrationId), 10000);
        assertEquals(1, backend.count("/prod-api/wepoker/client/register"));

        assertEquals("200", http("GET", "/wp/token/secret-token", "")[0]);
        assertFalse(state.toJson().toString().contains("secret-token"));
    }

    @Test
    public void roomRoutesKeepSeatsForCandidateRoomsAndClearOnExit() throws Exception {
        serve();
        CompletableFuture<String[]> event;
        synchronized (state) {
            event = CompletableFuture.supplyAsync(() -> {
                try {
                    return http("GET", "/wp/room/r0?status=enterroom", "");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Thread.sleep(300);
            assertEquals("a room event waits for the state lock", "", state.currentRoomId);
        }
        assertEquals("200", event.get()[0]);
        assertEquals("r0", state.currentRoomId);
        assertEquals("200", http("POST", "/wp/setCurRoomInfo", ROSTER)[0]);
        assertEquals("r1", state.currentRoomId);
        assertEquals(3, state.seats.size());
        assertEquals(3, state.playerCount);

        assertEquals("200", http("GET", "/wp/room/r2?status=enterroom", "")[0]);
        assertEquals("candidate room keeps the seated room", "r1", state.currentRoomId);
        assertEquals(3, state.seats.size());
        http("GET", "/wp/room/r1?status=inroombeat", "");
        assertTrue(state.lastHeartbeatMillis > 0);

        http("GET", "/wp/room/r1?status=exitroom", "");
        assertEquals("", state.currentRoomId);
        assertTrue(state.seats.isEmpty());
    }

    @Test
    public void roomDataUpdatesSeatsOverlayBackendAndStats() throws Exception {
        HudService service = serve();
        backend.seedStats("101", "{\"hudProfile\":{\"vpip\":25,\"pfr\":18,\"threeBetOpportunities\":9,\"foldTo3BetOpportunities\":5},"
                + "\"rateList\":[{\"name\":\"F23B\",\"value\":\"70%\"},{\"name\":\"3B\",\"value\":\"12%\"}]}");
        String body = "{\"roomId\":\"r1\",\"handId\":\"h1\",\"players\":["
                + "{\"userId\":\"101\",\"seatIndex\":1,\"nickname\":\"Alice\"},"
                + "{\"userId\":\"102\",\"seatIndex\":2,\"nickname\":\"Bob\"}],"
                + "\"actions\":[{\"userId\":\"101\",\"seatIndex\":1,\"nickname\":\"Alice\",\"action\":\"raise\",\"amount\":200}]}";
        String[] answer = http("POST", "/wp/roomData", body);
        assertEquals("200", answer[0]);
        assertEquals(2, state.seats.size());
        assertEquals("本手: 刚加注", state.seats.get("101").liveAdvice);
        boolean logged = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            logged |= "action_to_main".equals(intent.getAction()) && intent.getStringExtra("data").contains("上报数据");
        }
        assertTrue(logged);

        await(() -> state.seats.get("101").statSummary.contains("H:1") && state.seats.get("102").statRaw.length() > 0, 10000);
        assertEquals(1, backend.hands("101"));
        assertEquals(1, backend.hands("102"));
        HudGridView seat = (HudGridView) overlayViews(service).get(1);
        await(() -> "V25".equals(seat.snapshot.rows[2][0]), 5000);
        assertEquals("Alice", seat.snapshot.rows[0][0]);
        assertEquals("3B12", seat.snapshot.rows[3][0]);
        assertEquals("F70", seat.snapshot.rows[3][1]);
        assertEquals(3, overlayViews(service).size());
    }

    @Test
    public void seatsMissingFromConsecutiveShowdownsAreRemoved() throws Exception {
        serve();
        http("POST", "/wp/setCurRoomInfo", ROSTER);
        String showdown = "{\"roomId\":\"r1\",\"actions\":["
                + "{\"userId\":\"101\",\"seatIndex\":1,\"nickname\":\"Alice\",\"action\":\"开牌\"},"
                + "{\"userId\":\"102\",\"seatIndex\":2,\"nickname\":\"Bob\",\"action\":\"开牌\"}]}";
        http("POST", "/wp/roomData", showdown);
        assertTrue("one miss is not enough", state.seats.containsKey("103"));
        http("POST", "/wp/roomData", showdown);
        assertFalse(state.seats.containsKey("103"));
        assertEquals(2, state.playerCount);
    }

    @Test
    public void localTokenRuleAndErrorAnswers() throws Exception {
        HudService service = serve();
        String[] denied = http("GET", "/wp/logs", "");
        assertEquals("401", denied[0]);
        assertEquals("401", http("GET", "/wp/logs?wehudToken=wrong", "")[0]);
        assertEquals("404", http("GET", "/wp/logs", "", "X-WeHUD-Token: " + state.localHttpToken)[0]);
        assertEquals("404", http("GET", "/wp/logs?hudToken=" + state.localHttpToken, "")[0]);
        assertEquals("413", http("POST", "/wp/roomData", "", "Content-Length: 600000")[0]);

        state.clearVip(app);
        assertEquals("403", http("POST", "/wp/roomData", "{}")[0]);
        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
    }

    @Test
    public void busyServerAnswers503AndRecovers() throws Exception {
        serve();
        List<Socket> idle = new ArrayList<>();
        try {
            // 4 workers and 32 queued requests wait for headers; the next connection is turned away.
            for (int i = 0; i < 40; i++) idle.add(new Socket("127.0.0.1", 8990));
            Socket last = idle.get(idle.size() - 1);
            last.setSoTimeout(10000);
            String[] busy = readResponse(last.getInputStream());
            assertEquals("503", busy[0]);
            assertTrue(busy[1].contains("server busy"));
        } finally {
            for (Socket socket : idle) socket.close();
        }
        await(() -> {
            try {
                return "200".equals(http("GET", "/", "")[0]);
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        assertTrue(state.logs.toString().contains("HTTP 请求过多"));
    }
}
