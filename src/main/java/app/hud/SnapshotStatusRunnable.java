package app.hud;

import com.wehud.web.WebGameActivity;

public final class SnapshotStatusRunnable implements Runnable {
    public final int playerCount;
    public final int actionCount;
    public final WebGameActivity activity;

    public SnapshotStatusRunnable(WebGameActivity activity, int playerCount, int actionCount) {
        this.playerCount = playerCount;
        this.actionCount = actionCount;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setStatus("已识别快照 " + activity.snapshotCount
                + " · 玩家 " + playerCount
                + " · 动作 " + actionCount + "，准备回传", WebGameActivity.ACCENT);
    }
}
