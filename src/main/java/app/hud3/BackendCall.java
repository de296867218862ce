/*
 * Maps a mode number to one backend GET request and returns the raw reply body, which
 * BackendRunner hands to runBackend. Modes 0 and 3 both fetch stats through HudState, and modes 1
 * and 2 call the course and VIP-level endpoints with no second argument. Modes 4 and 5 send auth
 * headers built from the stored login token, while mode 6 and any higher mode add a timestamp to
 * the announcement or notice request. Exceptions from the HTTP layer reach the caller unchanged.
 */
package app.hud3;

import java.util.HashMap;
import java.util.Map;

import app.net.ApiService;
import app.net.HttpUtil;
import app.state.HudState;

public final class BackendCall implements BackendRequest {
    public final int mode;

    public BackendCall(int mode) {
        this.mode = mode;
    }

    @Override
    public final String call() throws Exception {
        switch (mode) {
            case 0:
                return ApiService.fetchStats(HudState.INSTANCE);
            case 1:
                String courseQuery = ApiService.baseUrl().concat("/prod-api/api/courses");
                return HttpUtil.get(courseQuery, null);
            case 2:
                String levelQuery = ApiService.baseUrl().concat("/prod-api/wepoker/vip/levels");
                return HttpUtil.get(levelQuery, null);
            case 3:
                return ApiService.fetchStats(HudState.INSTANCE);
            case 4:
                String exerciseQuery = ApiService.baseUrl().concat("/prod-api/api/hud/videos/exercise");
                // The token is read from HudState each time the call runs, so a login that
                // finished after this object was built is still used.
                return HttpUtil.get(exerciseQuery, ApiService.authHeaders(HudState.INSTANCE.loginToken));
            case 5:
                String explainQuery = ApiService.baseUrl().concat("/prod-api/api/hud/videos/explain");
                return HttpUtil.get(explainQuery, ApiService.authHeaders(HudState.INSTANCE.loginToken));
            case 6:
                Map<String, String> announcementParams = new HashMap<>();
                // The timestamp is the current time in milliseconds, so every announcement or
                // notice request carries a different value.
                announcementParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                String announcementQuery = ApiService.baseUrl().concat("/prod-api/api/messages/announcement");
                return HttpUtil.get(announcementQuery, announcementParams);
            default:
                Map<String, String> noticeParams = new HashMap<>();
                noticeParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                String noticeQuery = ApiService.baseUrl().concat("/prod-api/api/messages/notice");
                return HttpUtil.get(noticeQuery, noticeParams);
        }
    }
}
