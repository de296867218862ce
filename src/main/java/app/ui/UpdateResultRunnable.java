package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import app.hud.BridgeTask;

// mode 0 在主线程处理版本检查结果，mode 1 在工作线程下载安装包。
public final class UpdateResultRunnable implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final UpdateInfo info;
    public final int mode;

    public UpdateResultRunnable(AlertDialog dialog, Activity activity, UpdateInfo info) {
        this(dialog, activity, info, 0);
    }

    public UpdateResultRunnable(AlertDialog dialog, Activity activity, UpdateInfo info, int mode) {
        this.dialog = dialog;
        this.activity = activity;
        this.info = info;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            try {
                activity.runOnUiThread(new BridgeTask(dialog, activity, Updater.downloadApk(activity, info), info, 1));
            } catch (Exception e) {
                activity.runOnUiThread(new BridgeTask(dialog, activity, e, info, 2));
            }
            return;
        }
        Updater.dismissSafely(dialog);
        if (activity.isFinishing()) return;
        if (info == null || info.versionCode <= Updater.installedVersionCode(activity)) {
            Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        Updater.showUpdatePrompt(activity, info);
    }
}
