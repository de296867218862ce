package app.hud3;

import com.wp.hook.HudService;

public final class HudTimerTask implements Runnable {
    public static final long REFRESH_INTERVAL_MS = 2000L;
    public static final long MEMBERSHIP_INTERVAL_MS = 60L * 1000L;
    public final HudService service;
    public final int mode;

    public HudTimerTask(HudService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Periodic redraw, so the stale-stats marker follows the clock.
                service.safeRefreshOverlay("刷新悬浮窗");
                service.handler.postDelayed(this, REFRESH_INTERVAL_MS);
                break;
            case 1:
                // verifyMembershipAsync throttles unforced checks to one per 15 minutes.
                service.verifyMembershipAsync("定时会员复核", false);
                service.handler.postDelayed(this, MEMBERSHIP_INTERVAL_MS);
                break;
            case 2:
                service.safeRefreshOverlay("刷新悬浮窗");
                break;
            case 3:
                service.safeRefreshOverlay("切换详情页悬浮窗");
                break;
            default:
                service.removeOverlay();
                service.stopSelf();
                break;
        }
    }
}
