package app.beltevo;

import com.wp.hook.HudService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;
import app.state.SeatState;

public final class BatchStatsTask implements Runnable {
    public final LocalHttpServer server;
    public final int mode;

    public BatchStatsTask(LocalHttpServer server, int mode) {
        this.server = server;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Accept loop of the local server. HudService.onDestroy clears running and closes
                // the socket, which ends it.
                while (server.running) {
                    ServerSocket serverSocket = server.serverSocket;
                    if (serverSocket == null) break;
                    try {
                        server.dispatch(serverSocket.accept());
                    } catch (Exception e) {
                        if (!server.running || serverSocket.isClosed()) break;
                        HudState.INSTANCE.log(server.context, "本地服务接收连接失败: " + e.getMessage());
                    }
                }
                break;
            default: {
                HudState state = HudState.INSTANCE;
                try {
                    ArrayList<SeatState> seats = new ArrayList<>();
                    synchronized (state) {
                        for (SeatState seat : state.seats.values()) seats.add(seat.copy());
                    }
                    int updated = 0;
                    for (SeatState seat : seats) {
                        // Seats with fresh stats of their own are skipped; cached or stale ones are
                        // fetched again.
                        if (seat.statRaw.length() > 0 && !seat.statFromCache && HudState.isFresh(seat.statUpdatedAt)) continue;
                        try {
                            HashMap headers = ApiService.signedHeaders(state, String.valueOf(System.currentTimeMillis() / 1000L * 1000L));
                            String raw = HttpUtil.get(ApiService.baseUrl() + "/prod-api/wepoker/games/stats?seatUserId=" + seat.userId, headers);
                            ApiService.checkResponse(raw);
                            JSONObject root = new JSONObject(raw);
                            JSONObject stats = root.optJSONObject("data");
                            if (stats == null) {
                                JSONArray list = root.optJSONArray("data");
                                stats = list != null && list.optJSONObject(0) != null ? list.optJSONObject(0) : root;
                            }
                            String nickname = LocalHttpServer.optFirstString(stats, "nickname", "nickName", "name");
                            state.updateSeatStat(server.context, seat.userId, nickname.length() > 0 ? nickname : seat.nickname,
                                    LocalHttpServer.buildStatsSummary(stats), raw);
                            updated++;
                        } catch (Exception e) {
                            state.log(server.context, "批量统计失败: " + e.getMessage());
                        }
                    }
                    if (updated > 0) HudService.requestOverlayRefresh();
                } finally {
                    synchronized (server) {
                        server.statsBusy = false;
                    }
                }
                break;
            }
        }
    }
}
