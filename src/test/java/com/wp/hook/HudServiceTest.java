/*
 * Runs HudService in Robolectric against the backend from HudServiceTestBase and checks its
 * lifecycle. It always enters the foreground and stops itself when membership is missing or lost.
 * Otherwise it runs a local HTTP server, overlay views, a seat refresh tick and a membership check
 * loop. Looper time moves only through idleFor, and await polls until a background check has
 * cleared membershipCheckRunning before asserting.
 */
package com.wp.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;

import app.hud3.HudGridView;
import app.net.ApiService;

public class HudServiceTest extends HudServiceTestBase {

    @Test
    public void startWithoutMembershipGoesForegroundAndStops() throws Exception {
        signIn(false);
        HudService service = startService();
        // The foreground notification is posted even when the service stops right away.
        assertEquals(110191900, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.windowManager);
        assertEquals("expired", state.memberStatus);
    }

    @Test
    public void startWithMembershipRunsServerOverlayAndLoopsUntilStopped() throws Exception {
        signIn(true);
        HudService service = startService();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(110191900, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("forced check at start", 2, backend.count("/prod-api/getInfo"));
        assertTrue(state.isVipActive());
        assertEquals("pill + playerCount seats", 10, overlayViews(service).size());
        // The local server answers the root path with status 200, read from the first element of
        // the helper's result.
        assertEquals("200", http("GET", "/", "")[0]);

        // Refresh loop: a seat stored without a refresh request shows up on the next tick.
        state.updateSeat(app, "101", 1, "Alice", "", 0);
        // Three seconds of looper time run the refresh tick, which reads the stored seat into the
        // grid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Alice", ((HudGridView) overlayViews(service).get(1)).snapshot.rows[0][0]);
        // Membership loop: once the last check is older than 15 minutes it checks again.
        state.lastVipCheckMillis = System.currentTimeMillis() - 16L * 60L * 1000L;
        // A 61-second idle reaches the next membership tick, which sees the stale check and calls
        // getInfo a third time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> backend.count("/prod-api/getInfo") == 3 && !service.membershipCheckRunning, 10000);

        controller.withIntent(new Intent(app, HudService.class).setAction(HudService.ACTION_STOP)).startCommand(0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        assertTrue(overlayViews(service).isEmpty());
        // Connecting to port 8990 must fail once the service is destroyed, showing the server has
        // closed.
        try (Socket ignored = new Socket("127.0.0.1", 8990)) {
            throw new AssertionError("local server still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void forcedCheckStopsOnLostMembershipOrExpiredSession() throws Exception {
        signIn(true);
        HudService first = startService();
        // An end date in the past makes the forced check stop the service and clear the overlay.
        backend.grantVip("u1", "2000-01-01 00:00:00");
        first.verifyMembershipAsync("会员复核", true);
        await(() -> shadowOf(first).isStoppedBySelf(), 10000);
        assertFalse(state.isVipActive());
        assertFalse(first.membershipCheckRunning);
        assertTrue(overlayViews(first).isEmpty());
        controller.destroy();

        backend.grantVip("u1", "2099-01-01 00:00:00");
        // Fetching account info again and saving it restores membership before the second start.
        state.applyServerData(new JSONObject(ApiService.fetchAccountInfo(state.loginToken)), System.currentTimeMillis());
        state.save(app);
        HudService second = startService();
        assertFalse(shadowOf(second).isStoppedBySelf());
        // A login from another device expires the saved token, which the next forced check also
        // treats as a reason to stop.
        ApiService.login("u1", "pw1", "other-device", "android");
        second.verifyMembershipAsync("会员复核", true);
        await(() -> shadowOf(second).isStoppedBySelf(), 10000);
        assertFalse(state.isVipActive());
        assertFalse(second.membershipCheckRunning);
    }

    @Test
    public void networkFailureRetriesUntilTheLastGoodCheckIsStale() throws Exception {
        signIn(true);
        HudService service = startService();
        // Port 1 on this host is unreachable, so each check fails on the network and increments
        // the failure count without stopping.
        state.backendBaseUrl = "https://backend.test:1";
        service.verifyMembershipAsync("会员复核", true);
        await(() -> state.vipCheckFailureCount == 1 && !service.membershipCheckRunning, 10000);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // After VIP_CHECK_RETRY_MS the check retries; membership stays active while the last good
        // check is recent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HudService.VIP_CHECK_RETRY_MS));
        await(() -> state.vipCheckFailureCount == 2 && !service.membershipCheckRunning, 10000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(state.isVipActive());

        // Once the last good check is older than VIP_CHECK_MAX_STALE_MS, the next failed retry
        // stops the service and clears membership.
        state.lastVipCheckMillis = System.currentTimeMillis() - HudService.VIP_CHECK_MAX_STALE_MS - 1000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HudService.VIP_CHECK_RETRY_MS));
        await(() -> shadowOf(service).isStoppedBySelf(), 10000);
        assertFalse(state.isVipActive());
    }
}
