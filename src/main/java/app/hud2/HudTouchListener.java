package app.hud2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Drags a HUD view inside its container; the position is saved under key_x/key_y on release. A
 * touch that does not move past the touch slop is a click.
 */
public final class HudTouchListener implements View.OnTouchListener {
    public final HudSeatController controller;
    public final String positionKey;
    public float downRawX;
    public float downRawY;
    public int startX;
    public int startY;
    public boolean dragging;

    public HudTouchListener(HudSeatController controller, String positionKey) {
        this.controller = controller;
        this.positionKey = positionKey;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = lp.leftMargin;
                startY = lp.topMargin;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (!dragging && dx * dx + dy * dy >= slop * slop) dragging = true;
                if (dragging) {
                    lp.leftMargin = controller.clampX(Math.round(startX + dx), lp.width);
                    lp.topMargin = controller.clampY(Math.round(startY + dy), lp.height);
                    v.setLayoutParams(lp);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    controller.activity.getSharedPreferences("wehudweb_in_app_hud", Context.MODE_PRIVATE).edit()
                            .putInt(positionKey + "_x", lp.leftMargin)
                            .putInt(positionKey + "_y", lp.topMargin)
                            .apply();
                    return true;
                }
                v.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }
}
