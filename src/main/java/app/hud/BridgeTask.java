/*
 * Runs on the activity's handler to finish one of three jobs chosen by mode: forwarding a bridge
 * event from BridgeInterface, installing a downloaded update, or reporting a failed update. Its
 * generic fields hold different things per constructor, so run casts them according to mode.
 */
package app.hud;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import app.ui.UpdateInfo;
import app.ui.Updater;

import com.wehud.web.WebGameActivity;

import java.io.File;
import java.io.Serializable;

// mode 0 处理网页桥接事件，mode 1 安装已下载的更新，其余显示更新失败。
public final class BridgeTask implements Runnable {
    /**
     * BridgeInterface in mode 0; the UpdateInfo in the update modes.
     */
    public final Object owner;
    /**
     * Nonce string in mode 0; the progress AlertDialog otherwise.
     */
    public final Object token;
    /**
     * Game event name in mode 0; the Activity otherwise.
     */
    public final Object activity;
    /**
     * Event payload string in mode 0, the downloaded APK File in mode 1, and an Exception in any
     * other mode.
     */
    public final Serializable payload;
    public final int mode;

    public BridgeTask(BridgeInterface owner, String nonce, String gameEvent, String payload) {
        this.mode = 0;
        this.owner = owner;
        this.token = nonce;
        this.activity = gameEvent;
        this.payload = payload;
    }

    public BridgeTask(AlertDialog dialog, Activity activity, Serializable payload, UpdateInfo info, int mode) {
        this.mode = mode;
        this.owner = info;
        this.token = dialog;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1: {
                UpdateInfo info = (UpdateInfo) owner;
                File apk = (File) payload;
                // The dialog is dismissed before the finishing check, so it is closed even when
                // the activity is going away.
                Updater.dismissSafely((AlertDialog) token);
                Activity activity = (Activity) this.activity;
                if (activity.isFinishing()) {
                    return;
                }
                // The pending APK path, version code and force flag are written before the install
                // starts; apply writes them asynchronously.
                activity.getSharedPreferences("aihub_update", Activity.MODE_PRIVATE)
                        .edit()
                        .putString("pending_apk", apk.getAbsolutePath())
                        .putInt("pending_version_code", info.versionCode)
                        .putBoolean("pending_force", info.forceUpdate)
                        .apply();
                Updater.installApk(activity, apk, info.forceUpdate);
                return;
            }
            default: {
                Exception e = (Exception) this.payload;
                Updater.dismissSafely((AlertDialog) token);
                Activity activity = (Activity) this.activity;
                if (activity.isFinishing()) {
                    return;
                }
                Toast.makeText(activity, "更新失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                UpdateInfo info = (UpdateInfo) owner;
                // Only a forced update shows the prompt again after the failure toast; an optional
                // one ends here.
                if (info.forceUpdate) {
                    Updater.showUpdatePrompt(activity, info);
                }
                return;
            }
            case 0: {
                BridgeInterface bridge = (BridgeInterface) owner;
                final WebGameActivity activity = bridge.activity;
                // Rechecked on the handler thread because the flags or nonce may have changed
                // since BridgeInterface.post queued this task.
                if (!activity.bridgeAllowedByRemoteConfig()
                        || !activity.bridgeEnabled
                        || !activity.bridgeNonce.equals((String) token)) {
                    return;
                }
                // The event is also dropped unless the activity still accepts the bridge's
                // WebView, creation time and line.
                if (!activity.currentTopLevelHostAllowed(bridge.webView, bridge.createdAt, bridge.line)) {
                    return;
                }
                activity.processGameEvent((String) this.activity, (String) payload);
            }
        }
    }
}
