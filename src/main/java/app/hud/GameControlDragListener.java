package app.hud;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.wehud.web.WebGameActivity;

public final class GameControlDragListener implements View.OnTouchListener {
    public final FrameLayout container;
    public final int touchSlop;
    public final String positionKey;
    public final WebGameActivity activity;
    public float downRawX;
    public float downRawY;
    public float startX;
    public float startY;
    public boolean dragging;

    public GameControlDragListener(WebGameActivity activity, FrameLayout container, int touchSlop, String positionKey) {
        this.container = container;
        this.touchSlop = touchSlop;
        this.positionKey = positionKey;
        this.activity = activity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = v.getX();
                startY = v.getY();
                dragging = false;
                v.setPressed(true);
                v.bringToFront();
                container.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && dx * dx + dy * dy >= touchSlop * touchSlop) {
                    dragging = true;
                    v.setPressed(false);
                }
                if (dragging) {
                    v.setX(activity.clampGameControlX(container, v, startX + dx));
                    v.setY(activity.clampGameControlY(container, v, startY + dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                container.requestDisallowInterceptTouchEvent(false);
                if (dragging) {
                    activity.saveGameControlPosition(container, v, positionKey);
                    return true;
                }
                v.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                container.requestDisallowInterceptTouchEvent(false);
                if (dragging) {
                    activity.saveGameControlPosition(container, v, positionKey);
                    return true;
                }
                return true;
        }
        return false;
    }
}
