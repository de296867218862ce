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
                String exerciseToken = HudState.INSTANCE.loginToken;
                String exerciseQuery = ApiService.baseUrl().concat("/prod-api/api/hud/videos/exercise");
                return HttpUtil.get(exerciseQuery, ApiService.authHeaders(exerciseToken));
            case 5:
                String explainToken = HudState.INSTANCE.loginToken;
                String explainQuery = ApiService.baseUrl().concat("/prod-api/api/hud/videos/explain");
                return HttpUtil.get(explainQuery, ApiService.authHeaders(explainToken));
            case 6:
                long now = System.currentTimeMillis();
                Map<String, String> foreverParams = new HashMap<>();
                String foreverTime = String.valueOf(now);
                foreverParams.put("timestamp", foreverTime);
                String foreverQuery = ApiService.baseUrl().concat("/prod-api/api/messages/announcement");
                return HttpUtil.get(foreverQuery, foreverParams);
            default:
                long timestamp = System.currentTimeMillis();
                Map<String, String> forever2Params = new HashMap<>();
                String queryTime = String.valueOf(timestamp);
                forever2Params.put("timestamp", queryTime);
                String forever2Query = ApiService.baseUrl().concat("/prod-api/api/messages/notice");
                return HttpUtil.get(forever2Query, forever2Params);
        }
    }
}
