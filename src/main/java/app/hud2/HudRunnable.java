package app.hud2;

/**
 * mode 0 refreshes the in-app HUD from HudState about once a second while it is shown.
 */
public final class HudRunnable implements Runnable {
    public final HudSeatController controller;
    public final int mode;

    public HudRunnable(HudSeatController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void run() {
        HudSeatController.refresh(controller);
        if (controller.shown && !controller.activity.isFinishing()) {
            controller.handler.removeCallbacks(this);
            controller.handler.postDelayed(this, 1000L);
        }
    }
}
