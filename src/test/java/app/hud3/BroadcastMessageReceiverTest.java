package app.hud3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.wp.hook.HudService;
import com.wp.hook.HudServiceTestBase;

import org.junit.Test;

public class BroadcastMessageReceiverTest extends HudServiceTestBase {

    private void send(String type) {
        app.sendBroadcast(new Intent("action_to_service").putExtra("data", "{\"type\":\"" + type + "\"}"),
                HudService.INTERNAL_BROADCAST_PERMISSION);
        await(() -> true, 0);
    }

    @Test
    public void serviceBroadcastsRefreshHideShowAndStop() throws Exception {
        signIn(true);
        HudService service = startService();
        HudGridView seat = (HudGridView) overlayViews(service).get(1);

        state.updateSeat(app, "101", 1, "Alice", "", 0);
        send("refresh");
        assertEquals("Alice", seat.snapshot.rows[0][0]);

        send("hide");
        assertTrue(state.overlayHidden);
        assertEquals(View.GONE, seat.getVisibility());
        send("show");
        assertFalse(state.overlayHidden);
        assertEquals(View.VISIBLE, seat.getVisibility());

        send("stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
