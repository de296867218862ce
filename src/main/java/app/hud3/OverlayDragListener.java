package app.hud3;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.wp.hook.HudService;

public final class OverlayDragListener implements View.OnTouchListener {
    public final HudService service;
    public final int touchSlop;
    public float downRawX;
    public float downRawY;
    public int startX;
    public int startY;
    public boolean dragging;

    public OverlayDragListener(HudService service) {
        this.service = service;
        this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v.getLayoutParams() instanceof WindowManager.LayoutParams)) return false;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = lp.x;
                startY = lp.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && dx * dx + dy * dy >= touchSlop * touchSlop) dragging = true;
                if (dragging) {
                    lp.x = service.clampX(Math.round(startX + dx), lp.width);
                    lp.y = service.clampY(Math.round(startY + dy), lp.height);
                    try {
                        service.windowManager.updateViewLayout(v, lp);
                    } catch (Exception ignored) {
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    service.savePosition(v);
                    return true;
                }
                v.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) service.savePosition(v);
                return true;
        }
        return false;
    }
}
