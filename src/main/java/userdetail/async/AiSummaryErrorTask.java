/*
 * Runs one of two jobs chosen by mode. Mode 1 fetches a fresh AI player summary and posts an
 * AiSummaryUpdate that names this task as its owner. If anything throws, mode 1 instead posts a
 * mode 0 instance wrapping itself, and that instance reports the failure on the activity's
 * handler. Both outcomes carry the generation captured when the request started, so stale results
 * can be dropped.
 */
package userdetail.async;

import app.net.ApiService;
import app.state.HudState;

import com.wp.ui.userdetail.UserDetailActivity;

import org.json.JSONObject;

public final class AiSummaryErrorTask implements Runnable {
    public final int mode;
	public final int generation;
	public final String message;
	public final Object owner;
	/**
	 * The mode 0 constructor expects owner to be a mode 1 task, because run() reaches the activity
	 * through that task's owner with two casts.
	 */
	public AiSummaryErrorTask(AiSummaryErrorTask owner, int generation, String message) {
		this.mode = 0;
		this.generation = generation;
		this.message = message;
		this.owner = owner;
	}
    public AiSummaryErrorTask(UserDetailActivity activity, String requestId, int generation) {
        this.mode = 1;
        this.message = requestId;
        this.generation = generation;
        this.owner = activity;
    }
	@Override
	public final void run() {
				switch (mode) {
            case 0: {
                UserDetailActivity a = (UserDetailActivity) ((AiSummaryErrorTask) owner).owner;
                // A newer request changes aiSummaryGeneration, so a failure from an older request
                // leaves the screen untouched.
                if (generation == a.aiSummaryGeneration) {
                    a.updateAiButton();
                    // A null exception message falls back to a fixed retry hint.
                    a.statusView.setText("AI 洞察失败：" + (message == null ? "请稍后重试" : message));
                    a.refreshAiQuota();
                }
                break;
            }
            default: {
                UserDetailActivity a = (UserDetailActivity) owner;
                try {
                        String raw = ApiService.fetchPlayerSummary(HudState.INSTANCE, a.userId, message, a.gamePlatform);
                        JSONObject root = new JSONObject(raw);
                        JSONObject data = root.optJSONObject("data");
                        JSONObject summary = data == null ? null : data.optJSONObject("summary");
                        JSONObject quota = data == null ? null : data.optJSONObject("quota");
                        // If the quota object or its remaining key is missing, the current
                        // a.aiRemaining is kept; for example, 3 stays 3.
                        int remaining = quota == null ? a.aiRemaining : quota.optInt("remaining", a.aiRemaining);
                    int snapshotHands = data == null ? 0 : data.optInt("snapshotHands", 0);
                    String generatedAt = data == null ? "" : data.optString("generatedAt", "");
                    a.handler.post(new AiSummaryUpdate(this, generation, summary, snapshotHands, generatedAt, remaining, 1));
                } catch (Exception e) {
                        a.handler.post(new AiSummaryErrorTask(this, generation, e.getMessage()));
                }
                break;
            }
			}
	}
}
