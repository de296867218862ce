/*
 * Keeps one shared, persisted state object for an overlay: the account session, the seats of the
 * current room keyed by user id, a per-player stat cache, membership and backend settings, and a
 * rolling log. load rebuilds everything from a JSON string in SharedPreferences, and save writes
 * toJson back. Nearly every synchronized mutator ends by calling save, so each change is persisted
 * at once. Seat writers keep at most one user per seat index and seed new seats from the stat
 * cache. applyServerData merges a backend membership reply, then downgrades it to expired when
 * isVipActive says the term has ended.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HudState {
    /**
     * Shared singleton, but the constructor is public, so other instances can exist and would not
     * see this one's fields.
     */
    public static final HudState INSTANCE = new HudState();
    private static final String PRODUCTION_BACKEND = "https://api.backend.example";
    private static final String LEGACY_PRODUCTION_BACKEND = "https://legacy-backend.example";

    /**
     * Final reference whose string fields start empty; load refills it in place through
     * fillFromJson rather than replacing it.
     */
    public final SessionInfo account;
    public String currentRoomId = "";
    /**
     * Keyed by user id and kept in insertion order, which toJson preserves, so seats reload in the
     * order they were first added.
     */
    public final LinkedHashMap<String, SeatState> seats = new LinkedHashMap<>();
    /**
     * Insertion order doubles as age order: putStat re-inserts on every write, so the first key is
     * always the one evicted.
     */
    public final LinkedHashMap<String, PlayerStats> statCache = new LinkedHashMap<>();
    public int playerCount = 9;
    /**
     * Set only when replaceSeats installs a full roster, and cleared by resetRoom; partial seat
     * updates leave it as it is.
     */
    public boolean seatRosterComplete;
    public long lastHeartbeatMillis;
    public boolean overlayHidden;

    public String loginAccount = "";
    public String loginToken = "";
    public boolean vipActive;
    public String vipUntil = "";
    public String expireDate = "";
    public String memberPhone = "";
    public String memberNickname = "";
    public int remainingDays;
    public int aiRemainingCredits;
    public boolean memberWarning;
    public String memberStatus = "";
    public String captchaUuid = "";
    public String captchaImage = "";
    public String lastBackendResponse = "";
    /**
     * Always passed through normalizeBaseUrl on load, so a stored local or plain-http address is
     * never restored.
     */
    public String backendBaseUrl = PRODUCTION_BACKEND;
    public String localHttpToken = "";
    public long lastVipCheckMillis;
    public int vipCheckFailureCount;
    public boolean disclaimerAccepted;
    /**
     * Volatile and outside the synchronized methods, so another thread can poll these without
     * taking the lock.
     */
    public volatile boolean syncing;
    public volatile String syncMessage = "";
    public long lastUpdateMillis;
    /**
     * Newest entry first, with at most 120 entries kept by log.
     */
    public final ArrayList<String> logs = new ArrayList<>();

    public HudState() {
        SessionInfo session = new SessionInfo();
        session.devId = "";
        session.userId = "";
        session.lang = "";
        session.deviceType = "";
        session.idfa = "";
        session.platform = "";
        session.channel = "";
        session.userToken = "";
        account = session;
    }

    /**
     * Locking the whole load keeps other synchronized methods from seeing a half-restored state.
     */
    public synchronized void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("aihub_state", Context.MODE_PRIVATE);
        String text = prefs.getString("state_json", "");
        // The second preference file is read only when the current one has no state. load never
        // writes, so the data moves over on the next save.
        if (text == null || text.length() == 0) {
            SharedPreferences legacy = context.getSharedPreferences("wpkhud_state", Context.MODE_PRIVATE);
            text = legacy.getString("state_json", "");
        }
        if (text == null || text.length() == 0) {
            return;
        }
        // A parse failure leaves the fields assigned so far in place and silently ends the load,
        // so the state can end up partly restored.
        try {
            JSONObject json = new JSONObject(text);
            account.fillFromJson(json.optJSONObject("account"));
            currentRoomId = json.optString("currentRoomId", "");
            // Clamped to at least 1, so a stored 0 or a negative count comes back as 1.
            playerCount = Math.max(1, json.optInt("playerCount", 9));
            lastHeartbeatMillis = json.optLong("lastHeartbeatMillis", 0L);
            overlayHidden = json.optBoolean("overlayHidden", false);
            loginAccount = json.optString("loginAccount", "");
            loginToken = json.optString("loginToken", "");
            vipActive = json.optBoolean("vipActive", false);
            vipUntil = json.optString("vipUntil", "");
            expireDate = json.optString("expireDate", "");
            memberPhone = json.optString("memberPhone", "");
            memberNickname = json.optString("memberNickname", "");
            remainingDays = json.optInt("remainingDays", 0);
            aiRemainingCredits = json.optInt("aiRemainingCredits", 0);
            memberWarning = json.optBoolean("memberWarning", false);
            memberStatus = json.optString("memberStatus", "");
            captchaUuid = json.optString("captchaUuid", "");
            captchaImage = json.optString("captchaImage", "");
            lastBackendResponse = json.optString("lastBackendResponse", "");
            backendBaseUrl = normalizeBaseUrl(json.optString("backendBaseUrl", PRODUCTION_BACKEND));
            localHttpToken = json.optString("localHttpToken", "");
            lastVipCheckMillis = json.optLong("lastVipCheckMillis", 0L);
            vipCheckFailureCount = json.optInt("vipCheckFailureCount", 0);
            disclaimerAccepted = json.optBoolean("disclaimerAccepted", false);

            // Collections are cleared before refilling, so entries from an earlier load never
            // survive a reload.
            seats.clear();
            JSONArray seatArray = json.optJSONArray("seats");
            if (seatArray != null) {
                for (int i = 0; i < seatArray.length(); i++) {
                    SeatState seat = SeatState.fromJson(seatArray.optJSONObject(i));
                    if (seat != null) {
                        seats.put(seat.userId, seat);
                    }
                }
            }
            // Older saved states lack this key, so a non-empty seat list counts as a complete
            // roster and an empty one does not.
            seatRosterComplete = json.has("seatRosterComplete") ? json.optBoolean("seatRosterComplete", false) : !seats.isEmpty();
            statCache.clear();
            JSONArray statArray = json.optJSONArray("statCache");
            if (statArray != null) {
                for (int i = 0; i < statArray.length(); i++) {
                    PlayerStats stats = PlayerStats.fromJson(statArray.optJSONObject(i));
                    // Stats fetched more than five minutes ago are dropped while loading rather
                    // than cached.
                    if (stats != null && isFresh(stats.updatedAt)) {
                        statCache.put(stats.userId, stats);
                    }
                }
            }
            // Seats keep their stat text even after it goes stale; this only marks such seats as
            // coming from the cache.
            expireStaleStats();

            logs.clear();
            JSONArray logArray = json.optJSONArray("logs");
            if (logArray != null) {
                for (int i = 0; i < logArray.length(); i++) {
                    logs.add(logArray.optString(i));
                }
            }
        } catch (JSONException ignored) {
        }
    }

    public synchronized void save(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("aihub_state", Context.MODE_PRIVATE);
            // apply() writes asynchronously, so a crash right after this call can lose the change.
            prefs.edit().putString("state_json", toJson().toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Forces the expired state and persists it, the same downgrade applyServerData does when
     * isVipActive fails.
     */
    public synchronized void clearVip(Context context) {
        vipActive = false;
        remainingDays = 0;
        memberWarning = false;
        memberStatus = "expired";
        save(context);
    }

    public synchronized void ensureLocalToken(Context context) {
        // Any token under 24 characters, including an empty or null one, is replaced. Two
        // dash-free UUIDs give 64 hex characters.
        if (localHttpToken == null || localHttpToken.length() < 24) {
            localHttpToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            save(context);
        }
    }

    /**
     * A missing or unparseable end time (parse result 0) does not end membership; only the flag,
     * an "expired" status or a past end time does.
     */
    public synchronized boolean isVipActive() {
        if (!vipActive) return false;
        if ("expired".equalsIgnoreCase(memberStatus)) return false;
        long until = parseDateMillis(vipUntil);
        return until <= 0L || until > System.currentTimeMillis();
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("account", account.toJson());
        json.put("currentRoomId", currentRoomId);
        json.put("playerCount", playerCount);
        json.put("seatRosterComplete", seatRosterComplete);
        json.put("lastHeartbeatMillis", lastHeartbeatMillis);
        // These keys are always written empty, so room payloads are never persisted.
        json.put("lastRoomData", "");
        json.put("lastDecodedRoomData", "");
        json.put("overlayHidden", overlayHidden);
        json.put("loginAccount", loginAccount);
        json.put("loginToken", loginToken);
        json.put("vipActive", vipActive);
        json.put("vipUntil", vipUntil);
        json.put("expireDate", expireDate);
        json.put("memberPhone", memberPhone);
        json.put("memberNickname", memberNickname);
        json.put("remainingDays", remainingDays);
        json.put("aiRemainingCredits", aiRemainingCredits);
        json.put("memberWarning", memberWarning);
        json.put("memberStatus", memberStatus);
        json.put("captchaUuid", captchaUuid);
        json.put("captchaImage", captchaImage);
        json.put("lastBackendResponse", lastBackendResponse);
        json.put("backendBaseUrl", backendBaseUrl);
        json.put("localHttpToken", localHttpToken);
        json.put("lastVipCheckMillis", lastVipCheckMillis);
        json.put("vipCheckFailureCount", vipCheckFailureCount);
        json.put("disclaimerAccepted", disclaimerAccepted);

        JSONArray seatArray = new JSONArray();
        for (SeatState seat : seats.values()) {
            seatArray.put(seat.toJson());
        }
        json.put("seats", seatArray);

        JSONArray statArray = new JSONArray();
        for (PlayerStats stats : statCache.values()) {
            statArray.put(stats.toJson());
        }
        json.put("statCache", statArray);

        JSONArray logArray = new JSONArray();
        for (String log : logs) {
            logArray.put(log);
        }
        json.put("logs", logArray);
        return json;
    }

    /**
     * Every log line also triggers a full save of the whole state.
     */
    public synchronized void log(Context context, String text) {
        Log.i("WeHUD", text);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logs.add(0, time + "  " + text);
        // Trims from the tail, where the oldest entries sit. For example, a 121st entry removes
        // the oldest one, leaving 120.
        while (logs.size() > 120) {
            logs.remove(logs.size() - 1);
        }
        save(context);
    }

    /**
     * Records a live action for one seat. Calls with an empty user id or an index of 0 or below
     * are ignored, though a null userId throws.
     */
    public synchronized void updateSeat(Context context, String userId, int seatIndex, String name, String action, int amount) {
        if (userId.length() == 0 || seatIndex <= 0) return;
        // Runs before the lookup so that a user who takes over an index evicts whoever held it
        // before.
        removeOtherSeatsAtIndex(userId, seatIndex);
        SeatState seat = seats.get(userId);
        if (seat == null) {
            seat = new SeatState();
            seat.userId = userId;
            seats.put(userId, seat);
            // Only brand-new seats pull from the cache; existing seats keep their own stats.
            applyCachedStat(seat);
        }
        seat.seatIndex = seatIndex;
        if (name != null && name.length() > 0) seat.nickname = name;
        // An empty label, such as for blinds and antes, leaves the previous live advice, action
        // and timestamp unchanged.
        String advice = formatAction(action, amount);
        if (advice.length() > 0) {
            seat.liveAdvice = advice;
            seat.liveAction = action == null ? "" : action;
            seat.liveAmount = amount;
            seat.liveUpdatedAt = System.currentTimeMillis();
        }
        save(context);
    }

    /**
     * Batch form of updateSeat with no live action. Null or invalid entries are skipped, and a
     * blank nickname keeps the stored one.
     */
    public synchronized void updateSeats(Context context, ArrayList<SeatState> updates) {
        if (updates.isEmpty()) return;
        for (SeatState update : updates) {
            if (update == null || update.userId.length() == 0 || update.seatIndex <= 0) continue;
            removeOtherSeatsAtIndex(update.userId, update.seatIndex);
            SeatState seat = seats.get(update.userId);
            if (seat == null) {
                seat = new SeatState();
                seat.userId = update.userId;
                seats.put(update.userId, seat);
                applyCachedStat(seat);
            }
            seat.seatIndex = update.seatIndex;
            if (update.nickname.length() > 0) seat.nickname = update.nickname;
        }
        save(context);
    }

    /**
     * Builds the new roster apart from the live map, reusing existing SeatState objects so their
     * stats and live advice carry over.
     */
    public synchronized void replaceSeats(Context context, ArrayList<SeatState> replacements) {
        LinkedHashMap<String, SeatState> next = new LinkedHashMap<>();
        for (SeatState replacement : replacements) {
            if (replacement == null || replacement.userId.length() == 0 || replacement.seatIndex <= 0) continue;
            SeatState seat = seats.get(replacement.userId);
            if (seat == null) {
                seat = new SeatState();
                seat.userId = replacement.userId;
                applyCachedStat(seat);
            }
            seat.seatIndex = replacement.seatIndex;
            if (replacement.nickname.length() > 0) seat.nickname = replacement.nickname;
            next.put(seat.userId, seat);
        }
        // A non-empty roster that yields no valid seats leaves the current one untouched
        if (!replacements.isEmpty() && next.isEmpty()) {
            return;
        }
        seats.clear();
        seats.putAll(next);
        seatRosterComplete = true;
        // Clamped to the range 1 to 9. For example, 12 valid seats give 9, and an empty
        // replacement list clears the seats and gives 1.
        playerCount = Math.max(1, Math.min(9, next.size()));
        save(context);
    }

    /**
     * Users without a seat only get a cache entry. Seated users get their seat updated, then the
     * merged seat values are cached.
     */
    public synchronized void updateSeatStat(Context context, String userId, String nickname, String summary, String raw) {
        if (userId == null || userId.length() == 0) return;
        SeatState seat = seats.get(userId);
        if (seat == null) {
            putStat(userId, nickname, summary, raw, System.currentTimeMillis());
            save(context);
            return;
        }
        if (nickname != null && nickname.length() > 0) seat.nickname = nickname;
        if (summary.length() > 0) seat.statSummary = summary;
        if (raw != null && raw.length() > 0) seat.statRaw = raw;
        seat.statUpdatedAt = System.currentTimeMillis();
        seat.statFromCache = false;
        // Caches the seat's merged values, so fields left blank in this call still carry the
        // earlier nickname, summary or raw text.
        putStat(userId, seat.nickname, seat.statSummary, seat.statRaw, seat.statUpdatedAt);
        save(context);
    }

    public synchronized void resetRoom(Context context) {
        currentRoomId = "";
        seats.clear();
        seatRosterComplete = false;
        lastHeartbeatMillis = 0L;
        save(context);
    }

    /**
     * Not synchronized itself; its callers in this class all hold the lock. Entries with no raw
     * text are never cached.
     */
    public void putStat(String userId, String nickname, String summary, String raw, long updatedAt) {
        if (userId == null || userId.length() == 0 || raw == null || raw.length() == 0) return;
        PlayerStats stats = new PlayerStats();
        stats.userId = userId;
        stats.nickname = nickname == null ? "" : nickname;
        stats.statSummary = summary == null ? "" : summary;
        stats.statRaw = raw;
        stats.updatedAt = updatedAt;
        // Removing first moves an existing key to the end, so a refreshed player is the last one
        // to be evicted.
        statCache.remove(userId);
        statCache.put(userId, stats);
        // Evict the oldest entries once the cache exceeds its size limit
        while (statCache.size() > 400) {
            String eldest = statCache.keySet().iterator().next();
            statCache.remove(eldest);
        }
    }

    /**
     * Skips seats that already hold raw stats. A stale cache entry still lends its nickname, then
     * is deleted so it is never applied later.
     */
    public void applyCachedStat(SeatState seat) {
        if (seat.userId.length() == 0 || seat.statRaw.length() > 0) return;
        PlayerStats cached = statCache.get(seat.userId);
        if (cached != null) {
            if (!isFresh(cached.updatedAt)) {
                if (seat.nickname.length() == 0 && cached.nickname.length() > 0) seat.nickname = cached.nickname;
                statCache.remove(seat.userId);
                return;
            }
            if (seat.nickname.length() == 0 && cached.nickname.length() > 0) seat.nickname = cached.nickname;
            seat.statSummary = cached.statSummary;
            seat.statRaw = cached.statRaw;
            seat.statUpdatedAt = cached.updatedAt;
            seat.statFromCache = true;
        }
    }

    public void expireStaleStats() {
        for (SeatState seat : seats.values()) {
            // Seats without stats, and seats whose stats are still fresh, are left as they are.
            if (seat == null || seat.statRaw.length() <= 0 || isFresh(seat.statUpdatedAt)) continue;
            seat.statFromCache = true;
        }
    }


    // Stats count as fresh for five minutes after they were fetched
    public static boolean isFresh(long updatedAt) {
        if (updatedAt <= 0L) return false;
        long age = System.currentTimeMillis() - updatedAt;
        // For example, stats 4 minutes old give an age of 240000 ms, which is fresh. A timestamp
        // in the future gives a negative age and is not fresh.
        return age >= 0L && age <= 5L * 60L * 1000L;
    }

    // Plain-http and local/private-network addresses fall back to the production backend
    public static String normalizeBaseUrl(String value) {
        if (value == null || value.trim().length() == 0) return PRODUCTION_BACKEND;
        String trimmed = value.trim();
        // Strips every trailing slash but keeps a lone "/", so a value ending in "//" loses both
        // slashes.
        while (trimmed.endsWith("/") && trimmed.length() > 1) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (LEGACY_PRODUCTION_BACKEND.equalsIgnoreCase(trimmed)) {
            return PRODUCTION_BACKEND;
        }
        String normalized = trimmed.toLowerCase(Locale.US);
        boolean publicProduction = !normalized.startsWith("http://")
                && !normalized.contains("://127.")
                && !normalized.contains("://localhost")
                && !normalized.contains("://0.0.0.0")
                && !normalized.contains("://10.")
                && !normalized.contains("://192.168.")
                && !normalized.matches(".*://172\\.(1[6-9]|2[0-9]|3[0-1])\\..*")
                && !"http://10.0.2.2:18080".equals(trimmed);
        return publicProduction ? trimmed : PRODUCTION_BACKEND;
    }

    public static long parseDateMillis(String value) {
        if (value == null) return 0L;
        String text = value.trim();
        if (text.length() == 0 || "null".equals(text)) return 0L;
        // Tried in order: full date-time, ISO-style with 'T', then date only. The first strict
        // parse that succeeds wins.
        String[] patterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over into the next month.
                format.setLenient(false);
                java.util.Date date = format.parse(text);
                if (date != null) {
                    // A bare date is valid until the last millisecond of that day
                    return "yyyy-MM-dd".equals(pattern) ? date.getTime() + (24L * 60L * 60L * 1000L - 1L) : date.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Each field falls back to its current value when the key is missing, so a partial reply
     * changes only what it contains. A successful merge also resets the failure count.
     */
    public synchronized void applyServerData(JSONObject payload, long requestMillis) {
        JSONObject data = payload.optJSONObject("data");
        // Accepts the fields either wrapped in a "data" object or directly at the top level.
        if (data == null) data = payload;
        vipActive = data.optBoolean("vipActive", vipActive);
        vipUntil = data.optString("vipUntil", vipUntil);
        // Defaults to the first 10 characters of the new vipUntil, its date part, when that string
        // is long enough.
        expireDate = data.optString("expireDate", vipUntil.length() >= 10 ? vipUntil.substring(0, 10) : expireDate);
        memberPhone = data.optString("phone", memberPhone);
        memberNickname = data.optString("nickname", data.optString("nickName", memberNickname));
        remainingDays = data.optInt("remainingDays", remainingDays);
        JSONObject quota = data.optJSONObject("aiQuota");
        if (quota != null) aiRemainingCredits = quota.optInt("remaining", aiRemainingCredits);
        // The default depends on values just merged above. For example, an active member with 5
        // days left gets a warning unless the reply says otherwise.
        memberWarning = data.optBoolean("warning", vipActive && remainingDays <= 7);
        memberStatus = data.optString("memberStatus", vipActive ? "active" : "expired");
        // Runs after the merge, so a reply marking the member active with a past vipUntil still
        // ends up expired.
        if (!isVipActive()) {
            vipActive = false;
            remainingDays = 0;
            memberWarning = false;
            memberStatus = "expired";
        }
        // A zero or negative request time keeps the previous check time.
        if (requestMillis > 0) lastVipCheckMillis = requestMillis;
        vipCheckFailureCount = 0;
    }

    /**
     * Maps Chinese or English action names to a short label. Raise, bet and call get a different
     * label at amounts of 1000 or more.
     */
    public static String formatAction(String action, int amount) {
        if (action == null || action.length() == 0) return "";
        if ("ALL_IN".equals(action) || "allin".equalsIgnoreCase(action)) return "本手: ALLIN";
        if ("加注".equals(action) || "raise".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额加注" : "本手: 刚加注";
        }
        if ("下注".equals(action) || "bet".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额下注" : "本手: 刚下注";
        }
        if ("跟注".equals(action) || "call".equalsIgnoreCase(action)) {
            return amount >= 1000 ? "本手: 大额跟注" : "本手: 刚跟注";
        }
        if ("弃牌".equals(action) || "fold".equalsIgnoreCase(action)) return "本手: 已弃牌";
        if ("让牌".equals(action) || "check".equalsIgnoreCase(action)) return "本手: 刚让牌";
        if ("开牌".equals(action) || "show".equalsIgnoreCase(action)) return "本手: 摊牌";
        // Blind and ante postings give no label, so updateSeat leaves the seat's live advice as it
        // was.
        if ("小盲".equals(action) || "大盲".equals(action) || "前注".equals(action)) return "";
        return "本手: " + action;
    }

    // Drops every other seat that occupies the same seat index
    public void removeOtherSeatsAtIndex(String userId, int seatIndex) {
        // Uses the iterator's own remove, because removing through the map while looping would
        // throw a ConcurrentModificationException.
        java.util.Iterator<Map.Entry<String, SeatState>> iterator = seats.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, SeatState> entry = iterator.next();
            SeatState other = entry.getValue();
            if (other != null && other.seatIndex == seatIndex && !entry.getKey().equals(userId)) {
                iterator.remove();
            }
        }
    }

}
