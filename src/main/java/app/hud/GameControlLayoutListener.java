package app.hud;

import android.view.View;
import android.widget.FrameLayout;

import com.wehud.web.WebGameActivity;

public final class GameControlLayoutListener implements View.OnLayoutChangeListener {
    public final boolean[] restoredFlag;
    public final FrameLayout container;
    public final View control;
    public final String positionKey;
    public final WebGameActivity activity;

    public GameControlLayoutListener(WebGameActivity activity, boolean[] restoredFlag, FrameLayout container,
                                     View control, String positionKey) {
        this.restoredFlag = restoredFlag;
        this.container = container;
        this.control = control;
        this.positionKey = positionKey;
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top,
                               int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean sizeChanged = (right - left) != (oldRight - oldLeft)
                || (bottom - top) != (oldBottom - oldTop);
        // Restore once, then again whenever the container size changes.
        if (!restoredFlag[0] || sizeChanged) {
            activity.restoreGameControlPosition(container, control, positionKey);
            restoredFlag[0] = true;
        }
    }
}
