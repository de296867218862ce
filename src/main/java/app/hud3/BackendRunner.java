/*
 * Starts one named backend job through the activity's runBackend, picked by mode. Modes 0 to 3, 6
 * and 7 pair a label with a BackendCall, while modes 4, 5 and the default use an ApiCallTask built
 * from this runner with codes 9, 10 and 11. The label is the only thing naming each job to
 * runBackend, so a new mode needs a matching label and request.
 */
package app.hud3;

import com.wp.hook.MainActivity;

import app.hud.ApiCallTask;

public final class BackendRunner implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public BackendRunner(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Runner modes don't match BackendCall modes: runner mode 0 uses call mode 2,
                // runner mode 1 uses call mode 3 (stats), and so on up to runner mode 7 with call
                // mode 7.
                this.activity.runBackend("vipLevels", new BackendCall(2));
                return;
            case 1:
                this.activity.runBackend("statsInfo", new BackendCall(3));
                return;
            case 2:
                this.activity.runBackend("exercise", new BackendCall(4));
                return;
            case 3:
                this.activity.runBackend("explain", new BackendCall(5));
                return;
            case 4:
                this.activity.runBackend("payVip", new ApiCallTask(this, 9));
                return;
            case 5:
                this.activity.runBackend("order", new ApiCallTask(this, 10));
                return;
            case 6:
                this.activity.runBackend("announcement", new BackendCall(6));
                return;
            case 7:
                this.activity.runBackend("notice", new BackendCall(7));
                return;
            default:
                this.activity.runBackend("updatePwd", new ApiCallTask(this, 11));
                return;
        }
    }
}
