/*
 * Click handler that starts payment for one VIP level: it keeps the level id given when it was
 * built and passes it to the activity's payVip on every click.
 */
package app.hud3;

import android.view.View;

import com.wp.hook.MainActivity;

public final class VipPayClickListener implements View.OnClickListener {
    public final long vipId;

    public final MainActivity activity;

    public VipPayClickListener(MainActivity activity, long vipId) {
        this.vipId = vipId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.payVip(this.vipId);
    }
}
