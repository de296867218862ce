package app.hud2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.wp.ui.userdetail.UserDetailActivity;

/**
 * A tap on a seat opens that player's detail page. Without a seat view (the toggle label) the tap
 * hides or shows the seats and remembers the choice.
 */
public final class SeatClickListener implements View.OnClickListener {
    public final HudSeatController controller;
    public final HudSeatView seatView;

    public SeatClickListener(HudSeatController controller, HudSeatView seatView) {
        this.controller = controller;
        this.seatView = seatView;
    }

    @Override
    public void onClick(View v) {
        if (seatView == null) {
            controller.hidden = !controller.hidden;
            controller.activity.getSharedPreferences("wehudweb_in_app_hud", Context.MODE_PRIVATE).edit()
                    .putBoolean("hidden", controller.hidden).apply();
            controller.lastState = "";
            HudSeatController.refresh(controller);
            return;
        }
        String userId = seatView.seatUserId;
        if (userId == null || userId.length() == 0) return;
        // DPZX seats are kept as "dpzx:<id>"; the detail page adds the prefix itself.
        if (userId.startsWith("dpzx:")) userId = userId.substring(5);
        Intent intent = new Intent(controller.activity, UserDetailActivity.class);
        intent.setAction("com.wp.10010.UserDetailActivity_action");
        intent.putExtra("userId", userId);
        intent.putExtra("gamePlatform", controller.activity.gamePlatform);
        controller.activity.startActivity(intent);
    }
}
