package app.hud3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wp.hook.HudService;
import com.wp.hook.HudServiceTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OverlayTest extends HudServiceTestBase {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    @Test
    public void seatWindowsDrawCardsAndOpenDetailsAndPillHidesAndRestoresOverlay() throws Exception {
        signIn(true);
        state.updateSeat(app, "101", 1, "Alice", "", 0);
        state.updateSeat(app, "102", 2, "Bob", "", 0);
        HudService service = startService();
        List<View> views = overlayViews(service);
        assertEquals("pill + one window per seat", 3, views.size());
        TextView pill = (TextView) views.get(0);
        HudGridView seat = (HudGridView) views.get(1);
        assertEquals("隐藏", pill.getText().toString());

        List<String> texts = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        seat.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                colors.add(paint.getColor());
            }
        });
        assertEquals("Alice", texts.get(0));
        String cell = seat.snapshot.rows[2][0];
        assertEquals(HudService.cellColor(cell), (int) colors.get(texts.indexOf(cell)));
        assertTrue("the advice for a seat without hands", texts.contains("先观察"));

        tap(seat);
        Intent detail = shadowOf(service).getNextStartedActivity();
        assertEquals("com.wp.10010.UserDetailActivity_action", detail.getAction());
        assertEquals("101", detail.getStringExtra("userId"));
        assertEquals(View.GONE, seat.getVisibility());
        HudService.setDetailOverlayActive(false);
        await(() -> seat.getVisibility() == View.VISIBLE, 2000);

        tap(pill);
        assertTrue(state.overlayHidden);
        assertTrue(app.getSharedPreferences("aihub_state", Context.MODE_PRIVATE)
                .getString("state_json", "").contains("\"overlayHidden\":true"));
        assertEquals(View.VISIBLE, pill.getVisibility());
        assertEquals("显示", pill.getText().toString());
        assertEquals(View.GONE, seat.getVisibility());
        tap(pill);
        assertFalse(state.overlayHidden);
        assertEquals(View.VISIBLE, seat.getVisibility());
    }

    @Test
    public void dragMovesInsideScreenAndSavesUnderLabelWhilePlaceholdersIgnoreTaps() throws Exception {
        signIn(true);
        HudService service = startService();
        View pill = overlayViews(service).get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pill.getLayoutParams();
        touch(pill, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pill, MotionEvent.ACTION_MOVE, 100000, 100000);
        touch(pill, MotionEvent.ACTION_UP, 100000, 100000);
        assertEquals(service.clampX(100000, lp.width), lp.x);
        assertEquals(service.clampY(100000, lp.height), lp.y);
        assertTrue(lp.x > 0 && lp.y > 0);
        assertEquals(lp.x, app.getSharedPreferences("aihub_overlay_positions", Context.MODE_PRIVATE).getInt("ctrl_x", -1));
        assertEquals(lp.y, app.getSharedPreferences("aihub_overlay_positions", Context.MODE_PRIVATE).getInt("ctrl_y", -1));
        assertFalse("a drag is no click", state.overlayHidden);

        tap(overlayViews(service).get(1));
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
