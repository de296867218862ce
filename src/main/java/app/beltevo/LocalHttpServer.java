package app.beltevo;

import app.hud.BackgroundTask;
import app.hud.DispatchTask;
import app.hud2.SeatComparator;
import app.net.HttpUtil;
import app.state.HudState;
import app.state.SeatState;
import app.state.SessionInfo;
import app.ui.Updater;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.wp.hook.HudService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalHttpServer {
    public final Context context;
    public ServerSocket serverSocket;
    public ThreadPoolExecutor httpExecutor;
    public ThreadPoolExecutor backgroundExecutor;
    public volatile boolean running;
    public volatile boolean statsBusy;
    public volatile long lastStatsTime;
    public String lastBeatRoom = "";
    public int beatCount = 0;
    public long lastBeatTime = 0L;
    public final StatBuffer seatTracker = new StatBuffer();

    public LocalHttpServer(HudService service) {
        this.context = service.getApplicationContext();
    }

    public synchronized void start() throws IOException {
        if (running) return;
        running = true;
        httpExecutor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(32), new NamedThreadFactory("WeHUD-HTTP-client"), new ThreadPoolExecutor.AbortPolicy());
        backgroundExecutor = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(48), new NamedThreadFactory("WeHUD-bg"), new ThreadPoolExecutor.AbortPolicy());
        HudState state = HudState.INSTANCE;
        state.ensureLocalToken(context);
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8990));
            new Thread(new BatchStatsTask(this, 0), "WeHUD-HTTP").start();
            state.log(context, "本地服务已启动: 127.0.0.1:8990，已启用本地 token 鉴权");
        } catch (Exception e) {
            running = false;
            try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignore) {}
            serverSocket = null;
            stopExecutors();
            throw e;
        }
    }

    public void dispatch(Socket socket) {
        ThreadPoolExecutor executor = httpExecutor;
        if (executor == null || executor.isShutdown()) {
            try { if (socket != null) socket.close(); } catch (Exception ignore) {}
            return;
        }
        try {
            executor.execute(new DispatchTask(this, socket, 8));
        } catch (RejectedExecutionException e) {
            try {
                writeResponse(socket.getOutputStream(), new IndexedName("{\"code\":503,\"msg\":\"server busy\"}", 503));
            } catch (Exception ignore) {}
            try { if (socket != null) socket.close(); } catch (Exception ignore) {}
            HudState.INSTANCE.log(context, "HTTP 请求过多，已拒绝新连接");
        }
    }

    public void stopExecutors() {
        if (httpExecutor != null) { httpExecutor.shutdownNow(); httpExecutor = null; }
        if (backgroundExecutor != null) { backgroundExecutor.shutdownNow(); backgroundExecutor = null; }
        synchronized (this) {
            statsBusy = false;
        }
    }

    public IndexedName route(String method, String target, String body, LinkedHashMap headers) throws UnsupportedEncodingException {
        String path = target;
        String query = "";
        int idx = target.indexOf('?');
        if (idx >= 0) {
            path = target.substring(0, idx);
            query = target.substring(idx + 1);
        }
        String cleanPath = URLDecoder.decode(path, "UTF-8");
        LinkedHashMap params = new LinkedHashMap();
        if (query.length() != 0) {
            String[] kvs = query.split("&");
            int len = kvs.length;
            for (int i = 0; i < len; ++i) {
                String pair = kvs[i];
                int eq = pair.indexOf('=');
                if (eq >= 0) {
                    String k = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                    String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    params.put(k, v);
                } else {
                    String k = URLDecoder.decode(pair, "UTF-8");
                    params.put(k, "");
                }
            }
        }
        boolean permitNoToken = "/".equals(cleanPath) || cleanPath.startsWith("/wp/deviceId/") || cleanPath.startsWith("/wp/token/") || cleanPath.startsWith("/wp/room/") || "/wp/setCurRoomInfo".equals(cleanPath) || "/wp/setCurRoomInfo/".equals(cleanPath) || "/wp/roomData".equals(cleanPath) || "/wp/roomData/".equals(cleanPath);
        HudState state = HudState.INSTANCE;
        String activeToken = state.localHttpToken;
        boolean authorized = false;
        if (!permitNoToken) {
            if (activeToken != null && activeToken.length() != 0) {
                String headerToken = firstNonEmpty((String)headers.get("x-wehud-token"), (String)headers.get("x-aihub-token"));
                if (headerToken.length() == 0 && headers.containsKey("authorization")) {
                    String auth = (String)headers.get("authorization");
                    if (auth != null && auth.toLowerCase(Locale.US).startsWith("bearer ")) {
                        headerToken = auth.substring(7).trim();
                    }
                }
                String providedToken = (headerToken == null || headerToken.length() == 0) ? firstNonEmpty((String)params.get("wehudToken"), (String)params.get("aihubToken"), (String)params.get("hudToken")) : headerToken;
                authorized = activeToken.equals(providedToken);
            }
            if (!authorized) {
                state.log(context, "HTTP 拒绝未授权请求: " + method + " " + cleanPath);
                return new IndexedName("{\"code\":401,\"msg\":\"missing or invalid local token\"}", 401);
            }
        } else {
            authorized = true;
        }
        if ("/".equals(cleanPath)) {
            Context ctx = context;
            try {
                JSONObject json = body.length() == 0 ? new JSONObject() : new JSONObject(body);
                String action = firstNonEmpty((String)params.get("action"), json.optString("action", ""));
                String deviceId = firstNonEmpty((String)params.get("devId"), (String)params.get("deviceId"), json.optString("devId", ""), json.optString("deviceId", ""));
                if (deviceId.length() == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        deviceId = firstNonEmpty(data.optString("devId", ""), data.optString("deviceId", ""));
                    }
                }
                if (deviceId.length() > 0) {
                    state.account.devId = deviceId;
                    state.save(ctx);
                }
                state.log(ctx, "root " + method + " action=" + action + "，设备标识已脱敏");
            } catch (Exception e) {
                state.log(ctx, "root " + method + " 请求体解析失败，原始内容未记录");
            }
            HudService.requestOverlayRefresh();
            return new IndexedName("{\"code\":0,\"msg\":\"ok\",\"success\":true,\"hwnd\":true,\"data\":{\"hwnd\":true,\"success\":true}}", 200);
        }

        if (cleanPath.startsWith("/wp/deviceId/")) {
            String deviceId = decodePath(cleanPath, "/wp/deviceId/");
            synchronized (state) {
                SessionInfo account = state.account;
                account.devId = deviceId;
                account.userId = valueOrDefault(params, "userId", account.userId);
                account.lang = valueOrDefault(params, "lang", account.lang);
                account.deviceType = valueOrDefault(params, "deviceType", account.deviceType);
                account.idfa = valueOrDefault(params, "idfa", account.idfa);
                account.platform = valueOrDefault(params, "platform", account.platform);
                account.channel = valueOrDefault(params, "channel", account.channel);
                state.save(context);
            }
            state.log(context, "设备初始化完成，账号标识已脱敏");
            submitBackground("设备注册", new BackgroundTask(this, resolveDeviceId(state), state.account.userId, 5, false));
            HudService.requestOverlayRefresh();
            return okResponse();
        }

        if (cleanPath.startsWith("/wp/token/")) {
            decodePath(cleanPath, "/wp/token/");
            state.save(context);
            state.log(context, "已忽略目标应用 sessionToken，避免保存或复用账号凭据");
            HudService.requestOverlayRefresh();
            return okResponse();
        }

        if (cleanPath.startsWith("/wp/room/")) {
            String roomId = decodePath(cleanPath, "/wp/room/");
            String status = (String) params.get("status");
            if ("exitroom".equals(status)) {
                synchronized (this) {
                    lastBeatRoom = "";
                    beatCount = 0;
                    lastBeatTime = 0L;
                }
                seatTracker.reset();
                state.log(context, "退出房间清空座位: room=" + maskToken(state.currentRoomId) + " seats=" + state.seats.size());
                state.resetRoom(context);
                state.log(context, "退出房间");
            } else {
                boolean candidateRoom;
                synchronized (state) {
                    candidateRoom = Updater.isValidPendingUpdate(state.currentRoomId, roomId, state.seats.size(), 0);
                }
                if ("inroombeat".equals(status) && candidateRoom) {
                    long nowMs = System.currentTimeMillis();
                    long lastHeartbeatMs = state.lastHeartbeatMillis;
                    if (lastHeartbeatMs > 0L && nowMs - lastHeartbeatMs <= 3000L) {
                        HudService.requestOverlayRefresh();
                        return okResponse();
                    }
                    boolean shouldProcess = true;
                    synchronized (this) {
                        long tickNow = System.currentTimeMillis();
                        if (!roomId.equals(lastBeatRoom)) {
                            lastBeatRoom = roomId;
                            beatCount = 1;
                            lastBeatTime = tickNow;
                            shouldProcess = false;
                        } else if (++beatCount < 3 && (tickNow - lastBeatTime) < 2000L) {
                            shouldProcess = false;
                        }
                    }
                    if (!shouldProcess) {
                        HudService.requestOverlayRefresh();
                        return okResponse();
                    }
                    seatTracker.reset();
                    state.log(context, "心跳发现候选房间，保留当前座位等待完整快照: old=" + maskToken(state.currentRoomId)
                            + " new=" + maskToken(roomId) + " seats=" + state.seats.size());
                }
                if (candidateRoom && !"inroombeat".equals(status)) {
                    seatTracker.reset();
                    state.log(context, "房间事件发现候选房间，保留当前座位等待完整快照: status=" + status
                            + " old=" + maskToken(state.currentRoomId) + " new=" + maskToken(roomId) + " seats=" + state.seats.size());
                }
                synchronized (this) {
                    lastBeatRoom = "";
                    beatCount = 0;
                    lastBeatTime = 0L;
                }
                synchronized (state) {
                    // Decided again under the lock the write holds, so a room that a snapshot on
                    // another worker switched in the meantime is not switched back.
                    candidateRoom = Updater.isValidPendingUpdate(state.currentRoomId, roomId, state.seats.size(), 0);
                    if (!candidateRoom) {
                        state.currentRoomId = roomId;
                    }
                    if ("inroombeat".equals(status) && !candidateRoom) {
                        state.lastHeartbeatMillis = System.currentTimeMillis();
                    }
                    state.save(context);
                }
                state.log(context, "房间事件 status=" + status);
            }
            HudService.requestOverlayRefresh();
            return okResponse();
        }

        if ("/wp/setCurRoomInfo".equals(cleanPath) || "/wp/setCurRoomInfo/".equals(cleanPath)) {
            Context ctx = context;
            String settingsData = params.containsKey("data") ? (String)params.get("data") : body;
            try {
                JSONObject settingsJson = settingsData == null || settingsData.length() == 0 ? new JSONObject() : new JSONObject(settingsData);
                applyRoomInfo(settingsJson, "setCurRoomInfo");
                state.log(ctx, "setCurRoomInfo 已处理，原始内容未记录");
            } catch (Exception e) {
                state.log(ctx, "setCurRoomInfo 解析失败，原始内容未记录");
            }
            HudService.requestOverlayRefresh();
            return okResponse();
        }

        if ("/wp/roomData".equals(cleanPath) || "/wp/roomData/".equals(cleanPath)) {
            Context ctx = context;
            if (!HudService.isLocalMembershipAllowed()) {
                state.clearVip(ctx);
                state.log(ctx, "roomData 已拒绝: 会员未生效或已到期");
                HudService.stopForMembershipExpired("roomData 会员拦截");
                return new IndexedName("{\"code\":403,\"msg\":\"membership expired\"}", 403);
            }
            HudService.requestMembershipCheck("roomData 触发会员复核");
            state.save(ctx);
            state.log(ctx, "接收 roomData: " + body.length() + " bytes，原始内容未记录");
            try {
                JSONObject json = new JSONObject(body);
                ApiResponse parsed = parseRoomData(json);
                boolean applyIncomingSeats = true;
                if (parsed.body != null) {
                    applyAccountInfo(parsed.body);
                    applyIncomingSeats = applyRoomInfo(parsed.body, "roomData");
                }
                JSONArray actions = parsed.items;
                if (applyIncomingSeats) {
                    updateSeatsFromActions(actions);
                } else if (actions.length() > 0) {
                    seatTracker.reset();
                    state.log(ctx, "候选房间名单未确认，暂不应用行动座位: actions=" + parsed.items.length());
                }
                state.save(ctx);
                if (parsed.body != null) {
                    parsed.body.toString();
                } else {
                    try {
                        JSONObject snapshot = new JSONObject();
                        snapshot.put("decodedText", parsed.message != null ? parsed.message : "");
                        snapshot.put("extractedActions", parsed.items);
                        snapshot.toString();
                    } catch (Exception ignore) {}
                }
                state.log(ctx, "牌局明文归档已关闭");
                int entryCount = countRoomEntries(json, parsed);
                broadcastLog("上报数据:" + entryCount + "条");
                submitBackground("roomData 转发", new BackgroundTask(this, body, parsed, 6, false));
            } catch (Exception e) {
                state.log(ctx, "roomData 解析失败: " + e.getMessage());
            }
            HudService.requestOverlayRefresh();
            return okResponse();
        }

        state.log(context, method + " " + cleanPath + " 未匹配");
        return new IndexedName("{\"code\":404,\"msg\":\"not found\"}", 404);
    }

    public void applyAccountInfo(Object node) {
        if (node instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) node;
            JSONObject accountInfo = jsonObject.optJSONObject("accountInfo");
            if (accountInfo != null) {
                HudState state = HudState.INSTANCE;
                synchronized (state) {
                    SessionInfo session = state.account;
                    session.userId = firstNonEmpty(accountInfo.optString("userId", ""), accountInfo.optString("uid", ""), session.userId);
                    session.lang = firstNonEmpty(accountInfo.optString("lang", ""), session.lang);
                    session.deviceType = firstNonEmpty(accountInfo.optString("deviceType", ""), session.deviceType);
                    session.devId = firstNonEmpty(accountInfo.optString("deviceId", ""), accountInfo.optString("devId", ""), session.devId);
                    session.idfa = firstNonEmpty(accountInfo.optString("idfa", ""), session.idfa);
                    session.platform = firstNonEmpty(accountInfo.optString("platform", ""), session.platform);
                    session.channel = firstNonEmpty(accountInfo.optString("channel", ""), session.channel);
                    state.save(context);
                }
            }
            JSONArray names = jsonObject.names();
            if (names != null) {
                for (int i = 0; i < names.length(); ++i) {
                    Object child = jsonObject.opt(names.optString(i));
                    if (child instanceof JSONObject || child instanceof JSONArray) {
                        applyAccountInfo(child);
                    }
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) node;
            for (int i = 0; i < jsonArray.length(); ++i) {
                Object child = jsonArray.opt(i);
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    applyAccountInfo(child);
                }
            }
        }
    }

    public void updateSeatsFromActions(JSONArray actions) {
        if (actions == null) {
            seatTracker.reset();
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null) {
                String userId = optFirstString(action, new String[] { "userId", "uid" });
                int seatIndex = optFirstPositiveInt(action, new String[] { "seatIndex", "seat_id" });
                String nickname = optFirstString(action, new String[] { "nickname", "name" });
                String actionName = optFirstString(action, new String[] { "action", "operate", "event" });
                int amount = optFirstPositiveInt(action, new String[] { "amount", "betAmount" });
                if (userId.length() > 0 && seatIndex > 0) {
                    HudState.INSTANCE.updateSeat(context, userId, seatIndex, nickname, actionName, amount);
                }
            }
        }

        LinkedHashMap<Integer, SeatState> seatByIndex = new LinkedHashMap<Integer, SeatState>();
        HashMap<String, Integer> seatIndexByUser = new HashMap<String, Integer>();
        int i = 0;
        boolean seatMapConsistent = true;
        while (i < actions.length()) {
            JSONObject object = actions.optJSONObject(i);
            if (object != null) {
                String userId = optFirstString(object, new String[] { "userId", "uid", "seatUserId", "playerId" });
                int seatIndex = optFirstPositiveInt(object, new String[] { "seatIndex", "seat_id", "seatId", "seat" });
                if (userId.length() != 0 && seatIndex > 0) {
                    SeatState existingSeat = seatByIndex.get(seatIndex);
                    Integer oldSeatIndex = seatIndexByUser.get(userId);
                    if ((existingSeat != null && !userId.equals(existingSeat.userId)) || (oldSeatIndex != null && oldSeatIndex != seatIndex)) {
                        seatMapConsistent = false;
                        break;
                    }
                    if (existingSeat == null) {
                        existingSeat = new SeatState();
                        existingSeat.userId = userId;
                        existingSeat.seatIndex = seatIndex;
                        seatByIndex.put(seatIndex, existingSeat);
                        seatIndexByUser.put(userId, seatIndex);
                    }
                    String nickname = optFirstString(object, new String[] { "nickname", "nickName", "name", "userName" });
                    if (nickname.length() > 0) {
                        existingSeat.nickname = nickname;
                    }
                }
            }
            i++;
        }

        ArrayList<SeatState> seats = new ArrayList<SeatState>();
        if (seatMapConsistent) {
            seats.addAll(seatByIndex.values());
            Collections.sort(seats, new SeatComparator(2));
        }

        HashSet<String> currentUsers = new HashSet<String>();
        HashSet<String> showdownUsers = new HashSet<String>();
        for (SeatState seat : seats) {
            currentUsers.add(seat.userId);
        }
        for (i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null) {
                String userId = optFirstString(action, new String[] { "userId", "uid", "seatUserId", "playerId" });
                String actionName = optFirstString(action, new String[] { "action", "operate", "event" });
                if (currentUsers.contains(userId) && ("开牌".equals(actionName) || "show".equalsIgnoreCase(actionName))) {
                    showdownUsers.add(userId);
                }
            }
        }
        int currentCount = showdownUsers.size();
        HudState state = HudState.INSTANCE;
        LinkedHashMap<String, String> knownSeatKeys = new LinkedHashMap<String, String>();
        HashSet<String> incomingSeatKeys = new HashSet<String>();
        String roomId;
        synchronized (state) {
            roomId = state.currentRoomId;
            for (SeatState seat : state.seats.values()) {
                knownSeatKeys.put(seatKey(seat), seat.userId);
            }
        }
        for (SeatState seat : seats) {
            incomingSeatKeys.add(seatKey(seat));
        }

        ArrayList<String> confirmedMissingSeats = new ArrayList<String>();
        synchronized (seatTracker) {
            HashSet<String> safeCurrentSeats = StatBuffer.copyNonEmpty(knownSeatKeys.keySet());
            HashSet<String> safeIncomingSeats = StatBuffer.copyNonEmpty(incomingSeatKeys);
            String trackerKey = roomId == null ? "" : roomId;
            if (!trackerKey.equals(seatTracker.roomId)) {
                seatTracker.entries.clear();
                seatTracker.roomId = trackerKey;
            }
            boolean showdownCurrentRound = false;
            if (safeIncomingSeats.size() > 0 && currentCount > 0 && currentCount >= Math.max(1, safeIncomingSeats.size() - 1)) {
                showdownCurrentRound = true;
            }
            if (!showdownCurrentRound) {
                seatTracker.entries.clear();
            } else {
                seatTracker.entries.keySet().retainAll(safeCurrentSeats);
                int missingLimit = safeIncomingSeats.size() == 1 ? seatTracker.singleSeatMissLimit : seatTracker.missLimit;
                for (String seatKey : safeCurrentSeats) {
                    if (safeIncomingSeats.contains(seatKey)) {
                        seatTracker.entries.remove(seatKey);
                        continue;
                    }
                    int count = seatTracker.entries.containsKey(seatKey) ? seatTracker.entries.get(seatKey) + 1 : 1;
                    seatTracker.entries.put(seatKey, count);
                    if (count >= missingLimit) {
                        confirmedMissingSeats.add(seatKey);
                    }
                }
            }
        }

        if (confirmedMissingSeats.isEmpty()) {
            return;
        }
        synchronized (state) {
            if (!roomId.equals(state.currentRoomId)) {
                seatTracker.reset();
                return;
            }
            int before = state.seats.size();
            int removed = 0;
            for (String seatKey : confirmedMissingSeats) {
                String userId = knownSeatKeys.get(seatKey);
                SeatState seat = state.seats.get(userId);
                if (seat != null && seatKey.equals(seatKey(seat))) {
                    state.seats.remove(userId);
                    removed++;
                }
            }
            synchronized (seatTracker) {
                for (String seatKey : confirmedMissingSeats) seatTracker.entries.remove(seatKey);
            }
            if (removed > 0) {
                state.playerCount = Math.max(1, Math.min(9, state.seats.size()));
                state.seatRosterComplete = true;
                state.save(context);
                state.log(context, "连续结算名单确认，清理离桌座位: oldSeats=" + before + " newSeats=" + state.seats.size());
            }
        }
    }

    public boolean applyRoomInfo(JSONObject root, String source) {
        HudState state = HudState.INSTANCE;
        String roomId = findFirstString(root, new String[] { "roomId", "room_id", "roomID" });
        int declaredCount = findPositiveInt(root, new String[] { "gamePersonNum", "playerCount", "personNum", "seatNum", "maxPlayerCount" });
        ArrayList<SeatState> parsedSeats = new ArrayList<SeatState>();
        boolean playerListFound = collectPlayers(root, parsedSeats);
        if (!playerListFound) {
            collectSeats(root, parsedSeats);
        }
        LinkedHashMap<Integer, SeatState> byIndex = new LinkedHashMap<Integer, SeatState>();
        for (SeatState seat : parsedSeats) {
            if (seat == null || seat.userId.length() <= 0 || seat.seatIndex <= 0) continue;
            byIndex.put(seat.seatIndex, seat);
        }
        ArrayList<SeatState> incoming = new ArrayList<SeatState>(byIndex.values());
        boolean allowRoomSwitchFromSnapshot = "setCurRoomInfo".equals(source);
        boolean fullSnapshot = incoming.size() > 0 && (playerListFound ? true : (declaredCount > 0 ? incoming.size() >= Math.min(9, declaredCount) : allowRoomSwitchFromSnapshot && incoming.size() >= 2));
        synchronized (state) {
            boolean forceReplaceSeats = state.currentRoomId.length() > 0 && roomId.length() > 0 && !roomId.equals(state.currentRoomId);
            boolean acceptCandidateRoom = Updater.isValidPendingUpdate(state.currentRoomId, roomId, state.seats.size(), fullSnapshot ? incoming.size() : 0);
            boolean changed = !forceReplaceSeats || state.seats.size() <= 0 || fullSnapshot;
            if (fullSnapshot) {
                seatTracker.reset();
                if (forceReplaceSeats) {
                    state.log(context, source + " 完整快照确认房间切换，原子替换座位: old=" + maskToken(state.currentRoomId)
                            + " new=" + maskToken(roomId) + " oldSeats=" + state.seats.size() + " newSeats=" + incoming.size());
                }
                if (roomId.length() > 0) {
                    state.currentRoomId = roomId;
                }
                state.replaceSeats(context, incoming);
            } else if (acceptCandidateRoom) {
                state.log(context, source + " 房间号变化但玩家快照不完整，保留当前座位: old=" + maskToken(state.currentRoomId)
                        + " candidate=" + maskToken(roomId) + " oldSeats=" + state.seats.size() + " incomingSeats=" + incoming.size());
            } else {
                if (roomId.length() > 0) {
                    state.currentRoomId = roomId;
                }
                state.updateSeats(context, incoming);
            }
            if (declaredCount > 0) {
                state.playerCount = Math.max(1, Math.min(9, declaredCount));
            }
            state.save(context);
            return changed;
        }
    }

    public ApiResponse parseRoomData(JSONObject root) {
        ApiResponse result = new ApiResponse();
        result.message = "";
        result.items = new JSONArray();
        JSONArray data = root.optJSONArray("data");
        if (data == null) {
            result.body = root;
            result.message = root.toString();
            result.items = extractActions(result.message);
            return result;
        }
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < data.length(); ++i) {
            String value = data.optString(i, "");
            try {
                byte[] cipherText = Base64.decode(value, 0);
                int[] codes = HttpUtil.encodedBytes;
                char[] keyChars = new char[848];
                for (int x = 0; x < 848; ++x) {
                    keyChars[x] = (char) (codes[x] ^ 35);
                }
                byte[] keyBytes = Base64.decode(new String(keyChars), 0);
                RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(2, key);
                value = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
            } catch (Exception ignore) {
            }
            decoded.append(value);
        }
        String text = decoded.toString();
        result.message = text;
        result.items = extractActions(result.message);
        try {
            if (text.trim().startsWith("{")) {
                result.body = new JSONObject(text);
            } else if (text.trim().startsWith("[")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("data", new JSONArray(text));
                result.body = wrapper;
            }
        } catch (Exception e) {
            HudState.INSTANCE.log(context, "roomData JSON 不完整，启用容错提取: " + e.getMessage());
        }
        return result;
    }

    public void mergeSeatsFrom(Object node) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String userId = optFirstString(o, new String[] { "userId", "uid", "seatUserId", "playerId" });
            int seatIndex = optFirstPositiveInt(o, new String[] { "seatIndex", "seat_id", "seatId", "seat" });
            String nickname = optFirstString(o, new String[] { "nickname", "nickName", "name", "userName" });
            if (userId.length() > 0 && seatIndex > 0) {
                HudState state = HudState.INSTANCE;
                synchronized (state) {
                    if (userId.length() != 0 && seatIndex > 0) {
                        state.removeOtherSeatsAtIndex(userId, seatIndex);
                        SeatState seat = state.seats.get(userId);
                        if (seat == null) {
                            seat = new SeatState();
                            seat.userId = userId;
                            state.seats.put(userId, seat);
                        }
                        seat.seatIndex = seatIndex;
                        if (nickname.length() > 0) {
                            seat.nickname = nickname;
                        }
                        state.applyCachedStat(seat);
                        state.save(context);
                    }
                }
            }
            JSONArray names = o.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    Object value = o.opt(names.optString(i));
                    if (value instanceof JSONObject || value instanceof JSONArray) mergeSeatsFrom(value);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object value = a.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) mergeSeatsFrom(value);
            }
        }
    }

    public static boolean collectPlayers(Object node, ArrayList out) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            JSONArray names = o.names();
            if (names == null) return false;
            boolean found = false;
            for (int i = 0; i < names.length(); i++) {
                String key = names.optString(i);
                Object value = o.opt(key);
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) continue;
                String normalized = "";
                if (key != null) normalized = key.toLowerCase(Locale.US).replace("_", "");
                boolean isPlayerKey = "users".equals(normalized) || "players".equals(normalized) || "seats".equals(normalized)
                    || "userlist".equals(normalized) || "playerlist".equals(normalized) || "seatlist".equals(normalized)
                    || "gameplayers".equals(normalized) || "roomplayers".equals(normalized) || "tableplayers".equals(normalized)
                    || "playerinfos".equals(normalized) || "userinfos".equals(normalized);
                if (isPlayerKey) {
                    int before = out.size();
                    collectSeats(value, out);
                    found = found || out.size() > before;
                } else {
                    found = collectPlayers(value, out) || found;
                }
            }
            return found;
        }
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            boolean found = false;
            for (int i = 0; i < a.length(); i++) {
                Object value = a.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) found = collectPlayers(value, out) || found;
            }
            return found;
        }
        return false;
    }

    public static void collectSeats(Object node, ArrayList out) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String userId = optFirstString(o, new String[] { "userId", "uid", "seatUserId", "playerId" });
            int seatIndex = optFirstPositiveInt(o, new String[] { "seatIndex", "seat_id", "seatId", "seat" });
            String nickname = optFirstString(o, new String[] { "nickname", "nickName", "name", "userName" });
            if (userId.length() > 0 && seatIndex > 0) {
                SeatState seat = new SeatState();
                seat.userId = userId;
                seat.seatIndex = seatIndex;
                seat.nickname = nickname;
                out.add(seat);
            }
            JSONArray names = o.names();
            if (names == null) return;
            for (int i = 0; i < names.length(); i++) {
                Object value = o.opt(names.optString(i));
                if (value instanceof JSONObject || value instanceof JSONArray) collectSeats(value, out);
            }
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object value = a.opt(i);
                if (value instanceof JSONObject || value instanceof JSONArray) collectSeats(value, out);
            }
        }
    }

    public static JSONArray extractActions(String plain) {
        JSONArray actions = new JSONArray();
        if (plain == null || plain.length() == 0) return actions;
        Matcher players = Pattern.compile("\\\"(?:uid|userId|seatUserId)\\\"\\s*:\\s*\\\"?\\d+\\\"?").matcher(plain);
        int[][] positions = new int[256][2];
        int count = 0;
        while (players.find() && count < positions.length) {
            positions[count][0] = players.start();
            count++;
        }
        for (int i = 0; i < count; i++) {
            try {
                int end = i + 1 < count ? positions[i + 1][0] : Math.min(plain.length(), positions[i][0] + 1600);
                String object = plain.substring(positions[i][0], end);
                String userId = findQuotedNumber(object, new String[] { "uid", "userId", "seatUserId" });
                String nickname = findQuotedString(object, new String[] { "name", "nickname", "nickName", "userName" });
                String seatRaw = findQuotedNumber(object, new String[] { "seat_id", "seatIndex", "seatId", "seat" });
                int seatIndex = 0;
                try { if (seatRaw.length() != 0) seatIndex = Integer.parseInt(seatRaw); } catch (Exception ignore) {}
                if (userId.length() == 0 || nickname.length() == 0 || seatIndex <= 0) continue;
                JSONObject actionObj = new JSONObject();
                actionObj.put("userId", userId);
                actionObj.put("uid", userId);
                actionObj.put("nickname", nickname);
                actionObj.put("name", nickname);
                actionObj.put("seatIndex", seatIndex);
                actionObj.put("seat_id", seatIndex);
                String actionValue = findQuotedString(object, new String[] { "action", "operate", "event" });
                if (actionValue.length() > 0) actionObj.put("action", actionValue);
                String amount = findQuotedNumber(object, new String[] { "total_amount", "totalAmount", "stack" });
                if (amount.length() > 0) actionObj.put("total_amount", Integer.parseInt(amount));
                String betAmount = findQuotedNumber(object, new String[] { "amount", "betAmount" });
                if (betAmount.length() > 0) actionObj.put("amount", Integer.parseInt(betAmount));
                String profit = findQuotedNumber(object, new String[] { "profit", "winLose" });
                if (profit.length() > 0) actionObj.put("profit", Integer.parseInt(profit));
                actions.put(actionObj);
            } catch (Exception ignore) {}
        }
        return actions;
    }

    public static String findQuotedString(String text, String... names) {
        for (String name : names) {
            Matcher m = Pattern.compile("\\\"" + Pattern.quote(name) + "\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(text);
            if (m.find()) return m.group(1);
        }
        return "";
    }

    public static String findQuotedNumber(String text, String... names) {
        for (String name : names) {
            Matcher m = Pattern.compile("\\\"" + Pattern.quote(name) + "\\\"\\s*:\\s*\\\"?(-?\\d+)\\\"?").matcher(text);
            if (m.find()) return m.group(1);
        }
        return "";
    }

    public static int optFirstPositiveInt(JSONObject object, String... keys) {
        for (String key : keys) {
            int value = object.optInt(key, 0);
            if (value > 0) return value;
        }
        return 0;
    }

    public static int findPositiveInt(Object node, String... keys) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            int direct = optFirstPositiveInt(o, keys);
            if (direct > 0) return direct;
            JSONArray names = o.names();
            if (names == null) return 0;
            for (int i = 0; i < names.length(); i++) {
                Object value = o.opt(names.optString(i));
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    int nested = findPositiveInt(value, keys);
                    if (nested > 0) return nested;
                }
            }
            return 0;
        }
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                int nested = findPositiveInt(a.opt(i), keys);
                if (nested > 0) return nested;
            }
        }
        return 0;
    }

    public static String optFirstString(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            if (value.length() > 0 && !"null".equals(value)) return value;
        }
        return "";
    }

    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0 && !"null".equals(value)) return value;
        }
        return "";
    }

    public static String findFirstString(Object node, String... keys) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String direct = optFirstString(o, keys);
            if (direct.length() > 0) return direct;
            JSONArray names = o.names();
            if (names == null) return "";
            for (int i = 0; i < names.length(); i++) {
                Object value = o.opt(names.optString(i));
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    String nested = findFirstString(value, keys);
                    if (nested.length() > 0) return nested;
                }
            }
            return "";
        }
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                String nested = findFirstString(a.opt(i), keys);
                if (nested.length() > 0) return nested;
            }
        }
        return "";
    }

    public static String valueOrDefault(LinkedHashMap params, String key, String fallback) {
        String value = (String)params.get(key);
        return (value == null || value.length() == 0) ? fallback : value;
    }

    public static String resolveDeviceId(HudState state) {
        if (state.loginAccount != null && state.loginAccount.length() > 0) {
            return HttpUtil.md5(state.loginAccount);
        }
        String deviceId = state.account.devId;
        return deviceId == null ? "" : deviceId;
    }

    public static String registerDevice(LocalHttpServer server, HudState state, String deviceId, String userId, String remark) throws Exception {
        if (deviceId != null && deviceId.length() != 0) {
            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("userId", userId == null ? "" : userId);
            SessionInfo account = state.account;
            json.put("lang", account.lang);
            json.put("deviceType", account.deviceType);
            json.put("idfa", account.idfa);
            json.put("platform", account.platform);
            json.put("channel", account.channel);
            json.put("remark", remark);
            HashMap<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put("x-app", "wepoker");
            String response = HttpUtil.postJson(baseUrl().concat("/prod-api/wepoker/client/register"), json.toString(), requestHeaders, 12000);
            String registration = new JSONObject(response).optString("data", "");
            if (registration.length() > 0) {
                account.registrationId = registration;
                state.save(server.context);
            }
            state.log(server.context, "设备注册完成，响应内容未记录");
            return registration;
        }
        return "";
    }

    public static String baseUrl() {
        String configured = HudState.normalizeBaseUrl(HudState.INSTANCE.backendBaseUrl);
        String url;
        for (url = (configured == null || configured.trim().length() == 0 ? "https://api.service.example" : configured).trim(); url.endsWith("/"); url = url.substring(0, url.length() - 1)) {}
        return url;
    }

    public boolean submitBackground(String label, Runnable task) {
        ThreadPoolExecutor executor = backgroundExecutor;
        if (running && executor != null && !executor.isShutdown()) {
            try {
                executor.execute(task);
                return true;
            } catch (RejectedExecutionException e) {
                HudState.INSTANCE.log(context, label + "任务过多，已跳过");
                return false;
            }
        }
        return false;
    }

    public static void writeResponse(OutputStream out, IndexedName response) throws IOException {
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + response.status + " OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    public static LinkedHashMap<String, String> parseHeaders(String[] lines) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            String key = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
            String value = lines[i].substring(colon + 1).trim();
            headers.put(key, value);
        }
        return headers;
    }

    public static String seatKey(SeatState seat) {
        return seat == null ? "" : seat.seatIndex + ":" + seat.userId;
    }

    public static IndexedName okResponse() {
        return new IndexedName("{\"code\":0,\"msg\":\"ok\"}", 200);
    }

    public static void triggerBatchStats(LocalHttpServer server) {
        long now = System.currentTimeMillis();
        synchronized (server) {
            if (server.statsBusy || now - server.lastStatsTime < 3000L) return;
            server.statsBusy = true;
            server.lastStatsTime = now;
        }
        if (!server.submitBackground("批量统计", new BatchStatsTask(server, 1))) {
            synchronized (server) {
                server.statsBusy = false;
            }
        }
    }

    public static String buildStatsSummary(JSONObject stats) {
        JSONArray rates = stats.optJSONArray("rateList");
        if (rates == null) {
            rates = stats.optJSONArray("aggList");
        }
        String handCount = "";
        String vpip = "";
        String pfr = "";
        String threeBet = "";
        String foldTo3B = "";
        String cbet = "";
        String wtsd = "";
        String af = "";
        if (rates != null) {
            for (int i = 0; i < rates.length(); i++) {
                JSONObject item = rates.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", "");
                String value = item.optString("value", "");
                if (name.contains("手数")) {
                    handCount = value;
                } else if (name.contains("入池")) {
                    vpip = value;
                } else if (name.contains("翻前加注") || "PFR".equalsIgnoreCase(name)) {
                    pfr = value;
                } else if ((name.contains("弃给3B") || name.contains("F23B")) && foldTo3B.length() == 0) {
                    foldTo3B = value;
                } else if (name.contains("3B")) {
                    threeBet = value;
                } else if (name.contains("持续下注") || "CB".equalsIgnoreCase(name)) {
                    cbet = value;
                } else if (name.contains("摊牌") || "WTSD".equalsIgnoreCase(name)) {
                    wtsd = value;
                } else if (name.contains("激进比") || "AF".equalsIgnoreCase(name)) {
                    af = value;
                }
            }
        }
        JSONObject hudProfile = stats.optJSONObject("hudProfile");
        JSONObject styleMetrics = stats.optJSONObject("styleMetrics");
        String style = "";
        if (hudProfile != null) {
            style = optFirstString(hudProfile, new String[] { "playerType", "styleLabel", "style" });
        }
        if (style.length() == 0 && styleMetrics != null) {
            style = optFirstString(styleMetrics, new String[] { "playerType", "styleLabel", "style" });
        }
        if (style.length() == 0) {
            style = optFirstString(stats, new String[] { "playerType", "styleLabel", "style" });
        }
        if (handCount.length() == 0) {
            handCount = stats.optString("hands", stats.optString("handCount", ""));
        }
        if (vpip.length() == 0) {
            vpip = stats.optString("vpip", "");
        }
        if (pfr.length() == 0) {
            pfr = stats.optString("pfr", "");
        }
        if (threeBet.length() == 0) {
            threeBet = stats.optString("threeBet", stats.optString("threeBetRate", ""));
        }
        if (hudProfile != null) {
            if (foldTo3B.length() == 0) foldTo3B = hudProfile.optString("foldTo3Bet", "");
            if (cbet.length() == 0) cbet = hudProfile.optString("cbRate", "");
            if (wtsd.length() == 0) wtsd = hudProfile.optString("wtsd", "");
            if (af.length() == 0) af = hudProfile.optString("af", "");
        }
        if (styleMetrics != null) {
            if (foldTo3B.length() == 0 && styleMetrics.optInt("foldTo3BetOpportunities", 0) > 0) {
                foldTo3B = appendPercent(styleMetrics.optString("foldTo3Bet", ""));
            }
            if (cbet.length() == 0) cbet = appendPercent(styleMetrics.optString("cbRate", ""));
            if (wtsd.length() == 0) {
                wtsd = appendPercent(styleMetrics.optString("wtsd", styleMetrics.optString("showdownRate", "")));
            }
            if (af.length() == 0) af = styleMetrics.optString("af", "");
        }
        StringBuilder sb = new StringBuilder();
        appendField(sb, "TY", style);
        appendField(sb, "H", handCount);
        appendField(sb, "V", vpip);
        appendField(sb, "P", pfr);
        appendField(sb, "3B", threeBet);
        appendField(sb, "F3B", foldTo3B);
        appendField(sb, "CB", cbet);
        appendField(sb, "WT", wtsd);
        appendField(sb, "AF", af);
        return sb.toString();
    }

    public static String appendPercent(String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) return "";
        return value.endsWith("%") ? value : value + "%";
    }

    public static void appendField(StringBuilder sb, String name, String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) return;
        if (sb.length() > 0) sb.append(" ");
        sb.append(name).append(":").append(value);
    }

    public static int countRoomEntries(JSONObject root, ApiResponse parsed) {
        JSONArray data = root.optJSONArray("data");
        if (data != null) return data.length();
        if (parsed.body != null) {
            JSONArray innerData = parsed.body.optJSONArray("data");
            if (innerData != null) return innerData.length();
            JSONArray innerUsers = parsed.body.optJSONArray("users");
            if (innerUsers != null) return innerUsers.length();
            JSONObject innerObject = parsed.body.optJSONObject("data");
            if (innerObject != null) {
                JSONArray nestedUsers = innerObject.optJSONArray("users");
                if (nestedUsers != null) return nestedUsers.length();
            }
        }
        if (parsed.items.length() > 0) return parsed.items.length();
        return 1;
    }

    public void broadcastLog(String content) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", 6);
            json.put("content", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + ":" + content);
            Intent intent = new Intent("action_to_main");
            intent.putExtra("data", json.toString());
            context.sendBroadcast(intent, "com.game.ai.permission.INTERNAL_BROADCAST");
        } catch (Exception ignore) {}
    }

    public static String decodePath(String value, String prefix) throws UnsupportedEncodingException {
        String encoded;
        for (encoded = value.substring(prefix.length()); encoded.endsWith("/") && encoded.length() > 0; encoded = encoded.substring(0, encoded.length() - 1)) {}
        return URLDecoder.decode(encoded, "UTF-8");
    }

    public static String maskToken(String value) {
        if (value == null || value.length() == 0) return "-";
        if (value.length() <= 8) return value;
        String prefix = value.substring(0, 4);
        String suffix = value.substring(value.length() - 4);
        return prefix + "..." + suffix;
    }

}
