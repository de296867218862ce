/*
 * Dialog button handler with two behaviours picked by mode. Mode 0 runs membership verification
 * again with true. Any other mode records in HudState that the disclaimer was accepted, saves it,
 * ticks the disclaimer checkbox, refreshes the primary auth button and clears the member message.
 */
package app.hud3;

import android.content.DialogInterface;

import com.wp.hook.MainActivity;

import app.state.HudState;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                this.activity.verifyMembership(true);
                return;
            default:
                HudState state = HudState.INSTANCE;
                // The acceptance is saved whether or not the views exist; the null checks cover
                // screens that have no checkbox or message view.
                state.disclaimerAccepted = true;
                state.save(activity);
                if (activity.disclaimerCheckBox != null) {
                    activity.disclaimerCheckBox.setChecked(true);
                }
                activity.updateAuthPrimaryButtonState();
                if (activity.memberMessageView != null) {
                    activity.memberMessageView.setText("");
                    return;
                }
                return;
        }
    }
}
