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
                BackendCall job = new BackendCall(2);
                this.activity.runBackend("vipLevels", job);
                return;
            case 1:
                BackendCall job2 = new BackendCall(3);
                this.activity.runBackend("statsInfo", job2);
                return;
            case 2:
                BackendCall job3 = new BackendCall(4);
                this.activity.runBackend("exercise", job3);
                return;
            case 3:
                BackendCall job4 = new BackendCall(5);
                this.activity.runBackend("explain", job4);
                return;
            case 4:
                ApiCallTask job5 = new ApiCallTask(this, 9);
                this.activity.runBackend("payVip", job5);
                return;
            case 5:
                ApiCallTask job6 = new ApiCallTask(this, 10);
                this.activity.runBackend("order", job6);
                return;
            case 6:
                BackendCall job7 = new BackendCall(6);
                this.activity.runBackend("announcement", job7);
                return;
            case 7:
                BackendCall job8 = new BackendCall(7);
                this.activity.runBackend("notice", job8);
                return;
            default:
                ApiCallTask job9 = new ApiCallTask(this, 11);
                this.activity.runBackend("updatePwd", job9);
                return;
        }
    }
}
