package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.hud.DispatchTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Updater {
    public static final String AUTHORITY = "com.game.ai.apkprovider";

    private Updater() {
    }

    // 房间切换规则：已有房间和座位时，新的房间号只是候选，等待完整快照再替换座位。
    public static boolean isValidPendingUpdate(String currentRoomId, String candidateRoomId, int currentSeatCount, int incomingCount) {
        return currentRoomId != null && currentRoomId.length() > 0
                && candidateRoomId != null && candidateRoomId.length() > 0
                && !candidateRoomId.equals(currentRoomId)
                && currentSeatCount > 0;
    }

    public static void checkForUpdate(Activity activity) {
        AlertDialog dialog = progressDialog(activity, "正在检查更新...");
        new Thread(new DispatchTask(activity, dialog)).start();
    }

    public static void dismissSafely(AlertDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    public static int installedVersionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void showUpdatePrompt(final Activity activity, final UpdateInfo info) {
        String message = info.changelog.length() > 0 ? info.changelog : "发现新版本，是否立即更新？";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.versionName)
                .setMessage(message)
                .setCancelable(!info.forceUpdate)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AlertDialog dialog = progressDialog(activity, "正在下载更新...");
                        new Thread(new UpdateResultRunnable(dialog, activity, info, 1)).start();
                    }
                });
        if (!info.forceUpdate) builder.setNegativeButton("稍后", null);
        builder.show();
    }

    static File downloadApk(Activity activity, UpdateInfo info) throws Exception {
        File dir = activity.getExternalCacheDir();
        if (dir == null) throw new IOException("外部缓存不可用");
        String url = info.downloadUrl;
        if (url.length() == 0) throw new IOException("缺少下载地址");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            File apk = new File(dir, "update-" + info.versionCode + ".apk");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return apk;
        } finally {
            conn.disconnect();
        }
    }

    public static void installApk(Activity activity, File apk, boolean force) {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(apk.getName()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // 强制更新时旧版本不可继续使用。
        if (force) activity.finish();
    }

    private static AlertDialog progressDialog(Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).create();
        dialog.show();
        return dialog;
    }
}
