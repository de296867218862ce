/*
 * Handles a click in one of two dialogs, picked by mode: applying a line choice in
 * WebGameActivity, or returning MainActivity to the login form after a password reset. For the
 * line choice, payload is a one-element int array holding the chosen index, where 0 means
 * automatic and n means entry n-1 of wpkLines, and target is the line preferences.
 */
package app.hud;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.wehud.web.WebGameActivity;
import com.wp.hook.MainActivity;

import java.io.Serializable;

// mode 0 应用线路选择，其余为重置密码后回到登录页。
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Serializable payload;
    public final Object target;
    public final int mode;

    public DialogClickHandler(Activity activity, Serializable payload, Object target, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int unused) {
        switch (mode) {
            default: {
                MainActivity activity = (MainActivity) this.activity;
                // In this mode payload is the username and target the new password; the login
                // layout is set before the inputs are filled.
                activity.setContentView(activity.buildLoginContent());
                activity.usernameInput.setText((String) payload);
                activity.passwordInput.setText((String) target);
                activity.showLoginMessage("密码已重置，请点击登录。");
                return;
            }
            case 0: {
                int selected = ((int[]) payload)[0];
                WebGameActivity activity = (WebGameActivity) this.activity;
                SharedPreferences preferences = (SharedPreferences) target;
                // Bumping the generation voids any refresh still in flight, since LineRefreshTask
                // returns when its generation no longer matches.
                activity.lineRequestGeneration++;
                LineDescriptor line;
                // Index 0 or below means automatic: the saved choice is removed and a line is
                // picked again from the current lines and probes.
                if (selected <= 0) {
                    preferences.edit().remove("selected_line").apply();
                    line = activity.selectInitialLine(activity.wpkLines, activity.lineProbes, preferences);
                } else {
                    // Index n maps to wpkLines entry n-1, e.g. choice 2 opens the second line; the
                    // choice is saved and that line's failure record cleared.
                    line = (LineDescriptor) activity.wpkLines.get(selected - 1);
                    preferences.edit().putString("selected_line", line.id).apply();
                    activity.clearLineFailure(line.id);
                    // A line whose probe failed is still opened, with a short notice; a line with
                    // no probe result opens without one.
                    ProbeResult probe = (ProbeResult) activity.lineProbes.get(line.id);
                    if (probe != null && !probe.available) {
                        Toast.makeText(activity, "该线路检测失败，仍为你尝试打开", Toast.LENGTH_SHORT).show();
                    }
                }
                // Failed line ids are cleared in both branches before the new line becomes active.
                activity.failedLineIds.clear();
                activity.activeLine = line;
                // When no line results, the unavailable notice replaces loading a WebView.
                if (line == null) {
                    activity.showAutomaticLineUnavailable();
                } else {
                    activity.createAndLoadWebView();
                }
            }
        }
    }
}
