package app.ui;

import static com.wp.hook.HudServiceTestBase.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.state.HudState;
import stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private BackendStandIn backend;
    private Activity activity;

    @Before
    public void setUp() {
        backend = BackendStandIn.shared();
        backend.reset();
        HudState.INSTANCE.backendBaseUrl = backend.baseUrl();
        HudState.INSTANCE.loginToken = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static boolean toast(String prefix) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.startsWith(prefix);
    }

    private AlertDialog awaitPrompt(Dialog previous) {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != previous && d != null && d.isShowing()
                    && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
        }, 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkSaysUpToDateThenDownloadsAndInstallsNewerVersion() throws Exception {
        // The stand-in's default answer is the installed version.
        Updater.checkForUpdate(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> toast("已是最新版本"), 10000);
        assertFalse(progress.isShowing());

        byte[] apk = "fake-apk-bytes".getBytes("UTF-8");
        backend.set("version", "{\"versionCode\":99,\"versionName\":\"9.9\",\"forceUpdate\":false,\"url\":\""
                + FileHost.serve("app-99.apk", apk) + "\"}");
        Updater.checkForUpdate(activity);
        AlertDialog prompt = awaitPrompt(progress);
        assertTrue(shadowOf(prompt).isCancelable());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.game.ai.apkprovider/update-99.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = new File(activity.getExternalCacheDir(), "update-99.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(),
                activity.getSharedPreferences("aihub_update", 0).getString("pending_apk", ""));
        // The installer's URI resolves through the app's provider.
        try (Cursor c = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(apk.length, c.getLong(c.getColumnIndex("_size")));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedForcedDownloadPromptsAgainAndFailedCheckToasts() throws Exception {
        backend.set("version", "{\"versionCode\":99,\"forceUpdate\":true,\"url\":\""
                + FileHost.serve("gone.apk", null) + "\"}");
        Updater.checkForUpdate(activity);
        AlertDialog prompt = awaitPrompt(ShadowDialog.getLatestDialog());
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = awaitPrompt(prompt);
        assertTrue(toast("更新失败: HTTP 404"));
        assertFalse(shadowOf(again).isCancelable());
        // The download progress dialog is gone; only the new prompt shows.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertEquals(d == again, d.isShowing());

        HudState.INSTANCE.backendBaseUrl = "https://backend.test:1";
        Updater.checkForUpdate(activity);
        await(() -> toast("检查更新失败: "), 15000);
    }
}
