/*
 * Applies an AI summary result to the activity, but only when the result's generation still equals
 * aiSummaryGeneration. Mode 0 handles a saved summary loaded by a UiUpdateTask, and mode 1 handles
 * a newly generated one from an AiSummaryErrorTask. The owner's class must match the mode, because
 * each branch casts it to reach the activity.
 */
package userdetail.async;

import com.wp.ui.userdetail.UserDetailActivity;

import app.state.HudState;

import org.json.JSONObject;

public final class AiSummaryUpdate implements Runnable {
    public final int mode;
	public final int generation;
	public final JSONObject summary;
	public final int snapshotHands;
	public final String generatedAt;
	public final int remaining;
	public final Runnable owner;
	public AiSummaryUpdate(Runnable owner, int generation, JSONObject summary, int snapshotHands, String generatedAt, int remaining, int mode) {
		this.mode = mode;
		this.generation = generation;
		this.summary = summary;
		this.snapshotHands = snapshotHands;
		this.generatedAt = generatedAt;
		this.remaining = remaining;
		this.owner = owner;
	}
	@Override
	public final void run() {
				switch (mode) {
            case 0: {
                UserDetailActivity a = (UserDetailActivity) ((UiUpdateTask) owner).payload;
                if (generation == a.aiSummaryGeneration) {
                    a.aiSummaryLoading = false;
                    a.aiSummaryLoadFailed = false;
                    a.aiSummaryData = summary;
                    // Only a saved summary that was actually returned counts as from history; a
                    // null summary leaves the flag false.
                    a.aiSummaryFromHistory = summary != null;
                    a.aiSummarySnapshotHands = snapshotHands;
                    a.aiSummaryGeneratedAt = generatedAt;
                    a.aiRemaining = remaining;
                    a.updateAiButton();
                    // Rendering happens only after remote data has been rendered once; before
                    // that, only the fields are updated.
                    if (a.renderedData != null) {
                        a.renderRemoteDataOnly();
                    }
                }
                break;
            }
            default: {
                UserDetailActivity a = (UserDetailActivity) ((AiSummaryErrorTask) owner).owner;
                if (generation == a.aiSummaryGeneration) {
                    a.aiSummaryData = summary;
                    a.aiSummaryFromHistory = false;
                    a.aiSummarySnapshotHands = snapshotHands;
                    a.aiSummaryGeneratedAt = generatedAt;
                    a.aiRemaining = remaining;
                    // Unlike mode 0, the new count is also written to the shared HudState and
                    // saved.
                    HudState.INSTANCE.aiRemainingCredits = remaining;
                    HudState.INSTANCE.save(a);
                    a.updateAiButton();
                    a.renderRemoteDataOnly();
                    a.statusView.setText(summary == null ? "暂未生成 AI 洞察" : "AI 玩家洞察已生成");
                }
                break;
            }
			}
	}
}
