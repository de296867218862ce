/*
 * Loads a previously saved AI summary and keeps the AI credit count in step, using three modes.
 * The default mode takes the activity as payload and does the network call. It then posts either
 * an AiSummaryUpdate in mode 0 or a mode 1 instance of this class wrapping itself. Mode 0 receives
 * a credit count from UserDetailLoader. The value field holds a generation in the summary modes
 * and a credit count in mode 0.
 */
package userdetail.async;

import app.net.ApiService;
import app.state.HudState;

import com.wp.ui.userdetail.UserDetailActivity;

import org.json.JSONObject;

public final class UiUpdateTask implements Runnable {
    public final int mode;
	public final int value;
	public final Object payload;
	public UiUpdateTask(Object payload, int value, int mode) {
		this.mode = mode;
		this.value = value;
		this.payload = payload;
	}
	@Override
	public final void run() {
				switch (mode) {
            case 0: {
                // 更新剩余 AI 次数
                UserDetailActivity a = ((UserDetailLoader) payload).activity;
                // The value can be -1 when the quota response had no remaining count, and it is
                // stored as-is.
                a.aiRemaining = value;
                HudState.INSTANCE.aiRemainingCredits = value;
                HudState.INSTANCE.save(a);
				a.updateAiButton();
                if (a.renderedData != null) {
                    a.renderRemoteDataOnly();
                }
                break;
            }
            case 1: {
                // 读取已保存的 AI 洞察失败
                UserDetailActivity a = (UserDetailActivity) ((UiUpdateTask) payload).payload;
                final int generation = value;
                if (generation == a.aiSummaryGeneration) {
                    a.aiSummaryLoading = false;
                    a.aiSummaryLoadFailed = true;
                    if (a.renderedData != null) {
                        a.renderRemoteDataOnly();
                    }
                }
                break;
            }
            default: {
                // 后台读取已保存的 AI 洞察
                UserDetailActivity a = (UserDetailActivity) payload;
                try {
                    JSONObject data = new JSONObject(ApiService.fetchSavedSummary(HudState.INSTANCE, a.userId, a.gamePlatform))
                            .optJSONObject("data");
                    JSONObject quota = null;
                    // A summary is taken only when found is true. A response with no data, or with
                    // found false, yields null, which AiSummaryUpdate treats as not from history.
                    JSONObject summary = data != null && data.optBoolean("found", false)
                            ? data.optJSONObject("summary") : null;
                    int snapshotHands = data != null ? data.optInt("snapshotHands", 0) : 0;
                    String generatedAt = data != null ? data.optString("generatedAt", "") : "";
                    if (data != null) {
                        quota = data.optJSONObject("quota");
                    }
                    // Falls back to the current aiRemaining when quota or its remaining key is
                    // absent.
                    int remaining = quota == null ? a.aiRemaining : quota.optInt("remaining", a.aiRemaining);
                    a.handler.post(new AiSummaryUpdate(this, value, summary, snapshotHands, generatedAt, remaining, 0));
                } catch (Exception e) {
                    a.handler.post(new UiUpdateTask(this, value, 1));
                }
                break;
            }
			}
	}
}
