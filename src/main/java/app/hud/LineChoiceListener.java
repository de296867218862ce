/*
 * Serves two dialog callbacks by mode: mode 0 asks WebGameActivity to probe its lines again, and
 * any other mode stores the tapped item index into a shared one-element int array.
 */
package app.hud;

import android.content.DialogInterface;

import com.wehud.web.WebGameActivity;

// mode 0 重新检测线路，其余记录所选下标。
public final class LineChoiceListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int mode;

    public LineChoiceListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int[] choice;
        switch (mode) {
            default: {
                choice = (int[]) target;
                // Each tap overwrites the previous one, so only the latest index is kept.
                choice[0] = which;
                return;
            }
            case 0: {
                ((WebGameActivity) target).refreshLineProbes();
            }
        }
    }
}
