/*
 * Runs a foreground service that passes an integrity check and a local membership check, then
 * starts a local HTTP server and, unless the manifest marks embedded mode, draws floating windows:
 * a small control pill and one to nine seat cards laid out around the screen. refreshOverlay
 * rebuilds the cards from the seats in HudState.INSTANCE, sorts them, and resizes the card list to
 * the roster. Card positions are saved per label in shared preferences and clamped to the screen.
 * While a user detail page is open the overlay is hidden, and on return a copy of the earlier
 * seats can stand in for up to 90 seconds until the roster is complete. Static helpers reach the
 * running service through the instance field, which is set in onCreate and cleared in onDestroy.
 */
package com.wp.hook;

import app.hud.BackgroundTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.game.ai.R;
import com.wp.ui.userdetail.UserDetailActivity;

import app.hud2.SeatComparator;

import app.hud3.HudCard;
import app.hud3.HudGridView;
import app.hud3.HudSnapshot;
import app.hud3.HudTimerTask;
import app.hud3.OverlayClickListener;
import app.hud3.OverlayDragListener;
import app.hud3.BroadcastMessageReceiver;
import app.hud3.UserTag;

import app.beltevo.LocalHttpServer;

import app.net.ApiService;

import app.state.HudState;
import app.state.SeatState;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class HudService extends Service {
    private static final String CHANNEL_ID = "aihub";
    /**
     * Preferences file holding one x and one y per overlay label, stored as label + "_x" and label
     * + "_y"; the labels are "ctrl" and "seat_0" to "seat_8".
     */
    private static final String POSITION_PREFS = "aihub_overlay_positions";
    /**
     * All size constants here are in dp and become pixels through dp(), so a 116 dp seat is 232 px
     * at density 2.
     */
    private static final int CONTROL_WIDTH_DP = 76;
    private static final int CONTROL_HEIGHT_DP = 28;
    private static final int SEAT_WIDTH_DP = 116;
    private static final int SEAT_HEIGHT_DP = 78;
    private static final int EDGE_MARGIN_DP = 12;
    public static final String ACTION_STOP = "com.game.ai.STOP";
    /**
     * 15 minutes, or 900 000 ms; a non-forced verifyMembershipAsync returns early if the last
     * check is newer than this.
     */
    private static final long VIP_CHECK_INTERVAL_MS = 15L * 60L * 1000L;
    public static final long VIP_CHECK_RETRY_MS = 60L * 1000L;
    public static final long VIP_CHECK_MAX_STALE_MS = 24L * 60L * 60L * 1000L;
    private static final long DETAIL_SNAPSHOT_RETURN_GRACE_MS = 90L * 1000L;
    /**
     * Only senders holding this permission can reach the receiver registered for
     * "action_to_service".
     */
    public static final String INTERNAL_BROADCAST_PERMISSION = "com.game.ai.permission.INTERNAL_BROADCAST";
    /**
     * Static helpers read this into a local first and do nothing when it is null, that is, while
     * the service is not running.
     */
    private static HudService instance;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for a service
     * is the main thread, so posted overlay work runs where views may be touched.
     */
    public final Handler handler = new Handler();
    public WindowManager windowManager;
    private TextView controlView;
    private LocalHttpServer server;
    private BroadcastReceiver serviceReceiver;
    /**
     * While true, refreshOverlay hides both the control pill and every seat card, and it also
     * blocks use of the detail snapshot.
     */
    private boolean detailOverlayActive;
    /**
     * Keeps a second background membership check from starting while one is running; volatile so a
     * write from another thread is seen on the main thread.
     */
    public volatile boolean membershipCheckRunning;
    /**
     * The list index is the seat slot: view i uses positionKey(i) and defaultSeatPosition(i), so
     * views are removed and added only at the end.
     */
    private final ArrayList<HudGridView> seatViews = new ArrayList<>();
    /**
     * Copies of the seats taken when a detail page opens, shown in place of a partial roster after
     * the page closes.
     */
    private final ArrayList<SeatState> detailSnapshotSeats = new ArrayList<>();
    private long detailSnapshotAtMillis;
    /**
     * Set after the fallback message is logged once, so repeated refreshes don't repeat it; reset
     * on capture and on clear.
     */
    private boolean detailSnapshotFallbackLogged;
    private final Runnable refreshRunnable = new HudTimerTask(this, 0);
    private final Runnable membershipCheckRunnable = new HudTimerTask(this, 1);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any early return, so the static helpers can reach the service even
        // during startup.
        instance = this;
        // State must be loaded before the checks, because isVipActive and loginToken read from it.
        HudState.INSTANCE.load(this);
        try {
            // A SecurityException stops the service before it ever goes to the foreground.
            ApiService.verifyIntegrity(this);
        } catch (SecurityException e) {
            stopSelf();
            return;
        }
        // Goes to the foreground before the membership check, so the service is promoted even when
        // it stops right after.
        startForeground(110191900, buildNotification());
        // On failure ensureLocalMembershipAllowed has already cleared the stored membership and
        // logged the source.
        if (!ensureLocalMembershipAllowed("服务启动")) {
            stopSelf();
            return;
        }
        // If the server fails to start, the error is only logged and the overlay and membership
        // checks still start.
        server = new LocalHttpServer(this);
        try {
            server.start();
        } catch (Exception e) {
            HudState.INSTANCE.log(this, "启动 8990 失败: " + e.getMessage());
        }
        // windowManager must be set before any overlay call: createOverlayIfAllowed, removeOverlay
        // and syncSeatViewCount all return early while it is null.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        registerServiceReceiver();
        // In embedded mode no overlay is created and the refresh runnable is never posted, but the
        // membership runnable below still is.
        if (usesSystemOverlay()) {
            createOverlayIfAllowed();
            handler.post(refreshRunnable);
        }
        handler.post(membershipCheckRunnable);
        // force is true, so this check runs even when the last one is within the 15-minute window.
        verifyMembershipAsync("服务启动复核", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is handled before state is reloaded; START_NOT_STICKY keeps the system
        // from recreating the service afterwards.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        HudState state = HudState.INSTANCE;
        // Reloaded on every command so values written since onCreate are seen by the membership
        // check.
        state.load(this);
        if (!ensureLocalMembershipAllowed("服务启动命令")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated commands don't duplicate the overlay, because createOverlayIfAllowed returns
        // once the control view exists.
        if (usesSystemOverlay()) createOverlayIfAllowed();
        // Not forced, so it is skipped if the last check is less than 15 minutes old.
        verifyMembershipAsync("服务启动命令复核", false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops every pending post, including the refresh and membership runnables, so none of
        // them touch the overlay after it is removed.
        handler.removeCallbacksAndMessages(null);
        removeOverlay();
        unregisterServiceReceiver();
        LocalHttpServer server = this.server;
        if (server != null) {
            // The server is locked while its running flag is cleared, its socket is closed and
            // nulled, and its executors are stopped; close errors are ignored so shutdown still
            // finishes.
            synchronized (server) {
                server.running = false;
                try {
                    ServerSocket serverSocket = server.serverSocket;
                    if (serverSocket != null) serverSocket.close();
                } catch (Exception ignored) {
                }
                server.serverSocket = null;
                server.stopExecutors();
                HudState.INSTANCE.log(server.context, "本地服务已停止");
            }
        }
        // Cleared only after teardown, so static helpers called from here on become no-ops.
        instance = null;
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "WeHUD", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to a bare ACTION_MAIN intent limited to this package when there is no
        // launcher entry.
        if (launchIntent == null) launchIntent = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags());

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("WeHUD")
                .setContentText("WeHUD 正在运行")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        // Ties the notification to the low-importance channel created above, which Android 8 and
        // later require for it to show.
        builder.setChannelId(CHANNEL_ID);
        return builder.build();
    }

    private void createOverlayIfAllowed() {
        // Returns early when there is no window manager or the overlay already exists, so repeated
        // calls are harmless.
        if (windowManager == null || controlView != null) return;
        // A missing permission is only logged; the addView attempt decides, and its failure lands
        // in the catch below.
        if (!Settings.canDrawOverlays(this)) HudState.INSTANCE.log(this, "悬浮窗权限未确认，尝试创建悬浮窗");
        try {
            controlView = makeControlView();
            // Uses (24 dp, 120 dp) unless a saved position exists, in which case the saved one is
            // clamped to the screen.
            int[] pos = initialPosition("ctrl", dp(24), dp(120), controlWidth(), controlHeight());
            windowManager.addView(controlView, params(pos[0], pos[1], controlWidth(), controlHeight(), Gravity.TOP | Gravity.START));
            // The first seat count comes from state.playerCount; refreshOverlay may then resize it
            // to the actual roster.
            syncSeatViewCount(desiredSeatCount(HudState.INSTANCE));
            refreshOverlay();
        } catch (Exception e) {
            HudState.INSTANCE.log(this, "创建悬浮窗失败，请授权悬浮窗权限: " + e.getMessage());
            // Removes whatever was added before the failure and nulls controlView, so a later
            // refresh can try again.
            removeOverlay();
        }
    }

    private int controlWidth() {
        return dp(CONTROL_WIDTH_DP);
    }

    private int controlHeight() {
        return dp(CONTROL_HEIGHT_DP);
    }

    private int screenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) windowManager.getDefaultDisplay().getMetrics(metrics);
        else metrics = getResources().getDisplayMetrics();
        // The floor keeps the clamp range non-negative on small screens: at density 2 a seat is
        // 232 px and the margins 48 px, so the width is at least 280 px.
        return Math.max(seatWidth() + edgeMargin() * 2, metrics.widthPixels);
    }

    private int screenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) windowManager.getDefaultDisplay().getMetrics(metrics);
        else metrics = getResources().getDisplayMetrics();
        return Math.max(seatHeight() + edgeMargin() * 2, metrics.heightPixels);
    }

    private int seatWidth() {
        return dp(SEAT_WIDTH_DP);
    }

    private int seatHeight() {
        return dp(SEAT_HEIGHT_DP);
    }

    private int edgeMargin() {
        return dp(EDGE_MARGIN_DP);
    }

    public final int clampX(int x, int width) {
        // Keeps the whole view on screen: with a screen 1080 wide and a 232 px view, x = 900
        // becomes 848 and x = -5 becomes 0.
        return Math.max(0, Math.min(Math.max(0, screenWidth() - width), x));
    }

    public final int clampY(int y, int height) {
        return Math.max(0, Math.min(Math.max(0, screenHeight() - height), y));
    }

    /**
     * Nine default slots go around the table, starting bottom centre and moving up the left side,
     * across the top and down the right. At width 1080 and density 2, rightX = 1080 - 232 - 24 =
     * 824, centerX = 424 and leftX = max(24, 54) = 54.
     */
    private int[] defaultSeatPosition(int index) {
        int width = screenWidth();
        int height = screenHeight();
        int seatW = seatWidth();
        int seatH = seatHeight();
        int margin = edgeMargin();
        int rightX = Math.max(margin, width - seatW - margin);
        int centerX = Math.max(margin, (width - seatW) / 2);
        int leftX = Math.max(margin, Math.round(width * 0.05f));
        int rightEdgeX = clampX(Math.round(width * 0.72f), seatW);
        int upperMidX = clampX(Math.round(width * 0.34f), seatW);
        int upperSeatCenterX = clampX(Math.round(width * 0.53f), seatW);
        int topY = clampY(Math.round(height * 0.16f), seatH);
        int upperY = clampY(Math.round(height * 0.28f), seatH);
        int middleY = clampY(Math.round(height * 0.50f), seatH);
        int lowerY = clampY(Math.round(height * 0.74f), seatH);
        int bottomY = clampY(Math.round(height * 0.84f), seatH);
        int[][] positions = new int[][]{
                {centerX, bottomY},
                {leftX, lowerY},
                {margin, middleY},
                {leftX, upperY},
                {upperMidX, topY},
                {upperSeatCenterX, topY},
                {rightEdgeX, upperY},
                {rightX, middleY},
                {rightEdgeX, lowerY}
        };
        // Indexes past 8 reuse the last slot; syncSeatViewCount never asks for more than nine
        // views.
        return positions[Math.min(index, positions.length - 1)];
    }

    private GradientDrawable pillBackground(int fill, int stroke, float cornerDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(cornerDp));
        background.setStroke(Math.max(1, dp(1)), stroke);
        return background;
    }

    private GradientDrawable seatBackground(boolean hasFirstPlacePrediction, boolean hasLastPlacePrediction) {
        // A last-place prediction takes priority over a first-place one when both are set; with
        // neither, the card gets the default blue-grey colours.
        int fill = hasLastPlacePrediction ? Color.argb(224, 70, 29, 43)
                : hasFirstPlacePrediction ? Color.argb(224, 9, 75, 67) : Color.argb(224, 15, 42, 65);
        int stroke = hasLastPlacePrediction ? Color.argb(225, 255, 116, 116)
                : hasFirstPlacePrediction ? Color.argb(225, 78, 227, 178) : Color.argb(190, 89, 166, 192);
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(9));
        background.setStroke(Math.max(1, dp(1)), stroke);
        return background;
    }

    private TextView makeControlView() {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(12);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackground(pillBackground(Color.argb(220, 13, 53, 72), Color.argb(210, 78, 227, 207), 18));
        view.setText("WeHUD");
        // The label "ctrl" is the same key initialPosition reads, so a drag saved through
        // savePosition restores here.
        view.setTag(new UserTag("ctrl", ""));
        view.setOnClickListener(new OverlayClickListener(this, 0));
        attachDrag(view);
        return view;
    }

    private HudGridView makeSeatView(int number) {
        HudGridView view = new HudGridView(this, this);
        view.setBackground(seatBackground(false, false));
        // Placeholder numbers are one-based, while the position key uses number - 1, so seat 1 is
        // stored as "seat_0".
        view.snapshot = HudCard.placeholder(number);
        view.invalidate();
        view.setTag(new UserTag(positionKey(number - 1), ""));
        view.setOnClickListener(new OverlayClickListener(this, 1));
        attachDrag(view);
        return view;
    }

    /**
     * Errors from views that are no longer attached are ignored so every view is still removed and
     * the list cleared; windowManager is kept, so the overlay can be created again.
     */
    public final void removeOverlay() {
        if (windowManager == null) return;
        if (controlView != null) {
            try {
                windowManager.removeView(controlView);
            } catch (Exception ignored) {
            }
            controlView = null;
        }
        for (HudGridView view : seatViews) {
            try {
                windowManager.removeView(view);
            } catch (Exception ignored) {
            }
        }
        seatViews.clear();
    }

    public final void refreshOverlay() {
        // With no control view it only tries to create one; a successful creation calls back into
        // this method itself, so returning here avoids a second pass.
        if (controlView == null) {
            createOverlayIfAllowed();
            return;
        }
        HudState state = HudState.INSTANCE;
        boolean overlayHidden = state.overlayHidden;
        boolean hideForDetail = detailOverlayActive;
        // The control pill is hidden only while a detail page is open. With the overlay hidden it
        // stays, showing the label that brings the overlay back.
        controlView.setVisibility(hideForDetail ? View.GONE : View.VISIBLE);
        // The label reflects the hidden flag; tapping the pill is handled by OverlayClickListener.
        controlView.setText(overlayHidden ? "显示" : "隐藏");

        ArrayList<SeatState> seats;
        int seatCount;
        // The state object is locked so the copied seats and the seatRosterComplete flag are read
        // together, under the same lock captureDetailSnapshot uses.
        synchronized (state) {
            seats = new ArrayList<>(state.seats.values());
            ArrayList<SeatState> detailSnapshot = freshDetailSnapshot();
            // The snapshot is used only with the detail page closed, the snapshot fresh and
            // non-empty, and the roster incomplete; the merged list keeps the snapshot's seats but
            // uses current data for each matching user.
            if (!hideForDetail && detailSnapshot.size() > 0 && !state.seatRosterComplete) {
                seats = mergeDetailSnapshot(detailSnapshot, seats);
                if (!detailSnapshotFallbackLogged) {
                    detailSnapshotFallbackLogged = true;
                    state.log(this, "详情页返回时沿用完整小窗快照，等待完整牌桌名单");
                }
            } else if (!seats.isEmpty()) {
                detailSnapshotFallbackLogged = false;
                if (!hideForDetail && !detailSnapshotSeats.isEmpty()) clearDetailSnapshot();
            }
            // Six shown seats give six views; with no seats and playerCount 9, nine placeholder
            // cards are shown.
            seatCount = desiredSeatCount(state, seats);
        }
        syncSeatViewCount(seatCount);

        // This sort order decides which slot, and so which screen position, each player gets.
        seats.sort(new SeatComparator(1));
        // If syncSeatViewCount stopped after a failed addView, there are fewer views than seats
        // and the extra seats are not drawn.
        final int rosterSize = Math.min(seats.size(), seatViews.size());

        for (int index = 0; index < seatViews.size(); index++) {
            HudGridView view = seatViews.get(index);
            boolean hasSeat = index < rosterSize;
            SeatState seat = hasSeat ? seats.get(index) : null;
            boolean visible = !overlayHidden && !hideForDetail;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) continue;
            // Re-clamps on each refresh so cards stay on screen if the screen size changed, for
            // example after rotation.
            keepViewInBounds(view);
            if (seat == null) {
                // An empty slot keeps its position key and an empty user id, so a drag still saves
                // the slot's position and a click carries no user.
                setOverlayTag(view, positionKey(index), "");
                view.setBackground(seatBackground(false, false));
                view.snapshot = HudCard.placeholder(index + 1);
                view.invalidate();
            } else {
                // The user id on the tag is what the click listener for this card can read.
                setOverlayTag(view, positionKey(index), seat.userId);
                HudCard data = HudCard.fromPlayer(seat);
                view.setBackground(seatBackground(data.winning, data.losing));
                view.snapshot = data;
                view.invalidate();
            }
        }
    }

    private void attachDrag(View view) {
        view.setOnTouchListener(new OverlayDragListener(this));
    }

    /**
     * Saves the current window coordinates under the tag's label; views without a UserTag are
     * skipped and errors are ignored. apply() writes asynchronously.
     */
    public final void savePosition(View view) {
        try {
            if (!(view.getTag() instanceof UserTag)) return;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            getSharedPreferences(POSITION_PREFS, MODE_PRIVATE).edit()
                    .putInt(((UserTag) view.getTag()).label + "_x", lp.x)
                    .putInt(((UserTag) view.getTag()).label + "_y", lp.y)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    private void syncSeatViewCount(int count) {
        if (windowManager == null) return;
        // Clamps to 1..9, so an empty table still shows one card. Views are removed from the end,
        // so the ones left keep their slots.
        int desired = Math.max(1, Math.min(9, count));
        while (seatViews.size() > desired) {
            HudGridView view = seatViews.remove(seatViews.size() - 1);
            try {
                windowManager.removeView(view);
            } catch (Exception ignored) {
            }
        }
        while (seatViews.size() < desired) {
            int index = seatViews.size();
            HudGridView seatView = makeSeatView(index + 1);
            int[] defaultPosition = defaultSeatPosition(index);
            // New views start at their saved position if both coordinates exist, otherwise at the
            // slot default.
            int[] pos = initialPosition(
                    positionKey(index),
                    defaultPosition[0],
                    defaultPosition[1],
                    seatWidth(),
                    seatHeight()
            );
            try {
                windowManager.addView(seatView, params(pos[0], pos[1], seatWidth(), seatHeight(), Gravity.TOP | Gravity.START));
                seatViews.add(seatView);
            } catch (Exception e) {
                HudState.INSTANCE.log(this, "添加座位悬浮窗失败: " + e.getMessage());
                // Stops at the first failed add, so later slots are not tried until the next
                // refresh.
                return;
            }
        }
    }

    private int desiredSeatCount(HudState state) {
        // A null state counts as a full table of nine.
        int count = state != null ? state.playerCount : 9;
        return Math.max(1, Math.min(9, count));
    }

    private int desiredSeatCount(HudState state, List<SeatState> seats) {
        // The roster size, when there is one, wins over playerCount; 12 seats still give 9.
        if (seats != null && !seats.isEmpty()) return Math.max(1, Math.min(9, seats.size()));
        return desiredSeatCount(state);
    }

    private int[] initialPosition(String label, int defaultX, int defaultY, int width, int height) {
        SharedPreferences prefs = getSharedPreferences(POSITION_PREFS, MODE_PRIVATE);
        // Both keys must exist; a lone x or y is ignored and the defaults are used. Defaults are
        // not clamped here, but params() clamps them.
        if (prefs.contains(label + "_x") && prefs.contains(label + "_y")) {
            return new int[] {
                    clampX(prefs.getInt(label + "_x", defaultX), width),
                    clampY(prefs.getInt(label + "_y", defaultY), height)
            };
        }
        return new int[] {defaultX, defaultY};
    }

    private WindowManager.LayoutParams params(int x, int y, int w, int h, int gravity) {
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; FLAG_NOT_FOCUSABLE keeps
        // key input going to the app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w,
                h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        lp.gravity = gravity;
        lp.x = clampX(x, w);
        lp.y = clampY(y, h);
        return lp;
    }

    private void keepViewInBounds(View view) {
        try {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            int clampedX = clampX(lp.x, lp.width);
            int clampedY = clampY(lp.y, lp.height);
            // The layout is updated only when clamping moved the view, which avoids needless
            // layout passes.
            if (clampedX != lp.x || clampedY != lp.y) {
                lp.x = clampedX;
                lp.y = clampedY;
                windowManager.updateViewLayout(view, lp);
            }
        } catch (Exception ignored) {
        }
    }

    public final int dp(float value) {
        // Rounded to whole pixels: 12 dp at density 2.75 gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final float sp(float value) {
        // Unlike dp, this keeps the fraction and follows the user's font scale.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    private int pendingFlags() {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * The checks run in order and the first match wins: empty or "-" is grey, certain characters
     * or '+' give red, two other groups give cyan and green, any digit gives teal, and everything
     * else is pale. "+3" is red because the '+' test comes before the digit test.
     */
    public static int cellColor(String value) {
        if (value == null || value.length() == 0 || "-".equals(value)) return Color.rgb(148, 173, 188);
        if (value.indexOf(0x51f6) >= 0 || value.indexOf(0x9ad8) >= 0 || value.indexOf('+') >= 0) {
            return Color.rgb(255, 114, 114);
        }
        if (value.indexOf(0x5f31) >= 0 || value.indexOf(0x4f4e) >= 0) return Color.rgb(111, 248, 245);
        if (value.indexOf(0x666e) >= 0 || value.indexOf(0x7a33) >= 0 || value.indexOf(0x4e2d) >= 0) {
            return Color.rgb(143, 226, 183);
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) return Color.rgb(97, 246, 214);
        }
        return Color.rgb(214, 235, 240);
    }

    public static int displayCellColor(String value) {
        return cellColor(value);
    }

    public static boolean isLocalMembershipAllowed() {
        // Reads local state only and makes no network call.
        return HudState.INSTANCE.isVipActive();
    }

    public static Intent overlaySettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    public static void requestMembershipCheck(String reason) {
        HudService service = instance;
        // A non-forced check, subject to the 15-minute window, and a no-op while the service is
        // not running.
        if (service != null) service.verifyMembershipAsync(reason, false);
    }

    public static void setDetailOverlayActive(boolean active) {
        HudService service = instance;
        if (service == null || !service.usesSystemOverlay()) return;
        if (active) {
            service.captureDetailSnapshot();
        } else {
            // On close, if a page was open and a snapshot exists, the capture time is reset to
            // now, so the 90-second grace counts from the return and not from the opening.
            service.detailSnapshotAtMillis = service.detailOverlayActive && service.detailSnapshotSeats.size() > 0
                    ? System.currentTimeMillis() : service.detailSnapshotAtMillis;
        }
        service.detailOverlayActive = active;
        service.handler.post(new HudTimerTask(service, 3));
    }

    public static void requestOverlayRefresh() {
        HudService service = instance;
        if (service == null || !service.usesSystemOverlay()) return;
        service.handler.post(new HudTimerTask(service, 2));
    }

    public static HudSnapshot displayForSeat(SeatState seat) {
        // A null seat gives placeholder 0.
        return displayData(seat == null ? HudCard.placeholder(0) : HudCard.fromPlayer(seat));
    }

    public static HudSnapshot placeholderDisplay(int index) {
        return displayData(HudCard.placeholder(index));
    }

    private static HudSnapshot displayData(HudCard data) {
        return new HudSnapshot(data.rows, data.winning, data.losing);
    }

    public static boolean isSessionExpired(String message) {
        if (message == null) return false;
        // "401" and "unauthorized" match case-insensitively, so "HTTP 401" and "Unauthorized" both
        // count; the Chinese phrases are matched as written. Null is never treated as expired.
        String normalized = message.toLowerCase();
        return normalized.contains("401")
                || normalized.contains("unauthorized")
                || message.contains("重新登录")
                || message.contains("其他设备");
    }

    public static void stopForMembershipExpired(String reason) {
        HudService service = instance;
        if (service != null) service.stopForMembership(reason);
    }

    public final void safeRefreshOverlay(String action) {
        try {
            // Any exception is logged with the action as prefix and the overlay is removed; the
            // next refresh rebuilds it, because refreshOverlay creates the overlay when
            // controlView is null.
            refreshOverlay();
        } catch (Exception e) {
            HudState.INSTANCE.log(this, action + "失败: " + e.getMessage());
            removeOverlay();
        }
    }

    private boolean ensureLocalMembershipAllowed(String source) {
        HudState state = HudState.INSTANCE;
        if (state.isVipActive()) return true;
        // Checking has a side effect: an inactive membership is cleared from stored state.
        state.clearVip(this);
        state.log(this, source + ": 会员未生效或已到期，HUD 服务已停止");
        return false;
    }

    public final void stopForMembership(String reason) {
        HudState state = HudState.INSTANCE;
        // The state is cleared and logged at once, while the follow-up is posted to the
        // main-thread handler, so this can be called from a background thread.
        state.clearVip(this);
        state.log(this, reason + "，HUD 服务已停止");
        handler.post(new HudTimerTask(this, 4));
    }

    public final void openUserDetail(String userId) {
        try {
            // The snapshot is taken before the flag is set, so it holds the seats that were on
            // screen; the refresh then hides the overlay before the activity starts.
            captureDetailSnapshot();
            detailOverlayActive = true;
            refreshOverlay();
            Intent intent = new Intent(this, UserDetailActivity.class);
            intent.setAction("com.wp.10010.UserDetailActivity_action");
            intent.putExtra("userId", userId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // On failure the overlay is shown again; the snapshot is kept with its original time
            // and expires on its own.
            detailOverlayActive = false;
            refreshOverlay();
            HudState.INSTANCE.log(this, "打开用户详情失败: " + e.getMessage());
        }
    }

    private void captureDetailSnapshot() {
        HudState state = HudState.INSTANCE;
        synchronized (state) {
            // With no seats the previous snapshot is kept untouched rather than replaced by an
            // empty one.
            if (state.seats.isEmpty()) return;
            detailSnapshotSeats.clear();
            // Copies are kept so later changes to the live seats don't change the snapshot.
            for (SeatState seat : state.seats.values()) detailSnapshotSeats.add(seat.copy());
            detailSnapshotAtMillis = System.currentTimeMillis();
            detailSnapshotFallbackLogged = false;
        }
    }

    private void clearDetailSnapshot() {
        detailSnapshotSeats.clear();
        detailSnapshotAtMillis = 0L;
        detailSnapshotFallbackLogged = false;
    }

    private ArrayList<SeatState> freshDetailSnapshot() {
        ArrayList<SeatState> result = new ArrayList<>();
        int snapshotSize = detailSnapshotSeats.size();
        long capturedAt = detailSnapshotAtMillis;
        long now = System.currentTimeMillis();
        // Returns an empty list if there is no snapshot, no capture time, the clock went
        // backwards, or more than 90 s have passed: captured at t and read at t + 100 000 ms gives
        // empty.
        if (snapshotSize <= 0 || capturedAt <= 0L || now - capturedAt < 0L ||
                now - capturedAt > DETAIL_SNAPSHOT_RETURN_GRACE_MS) {
            return result;
        }
        for (SeatState seat : detailSnapshotSeats) result.add(seat.copy());
        return result;
    }

    private ArrayList<SeatState> mergeDetailSnapshot(List<SeatState> snapshot, List<SeatState> current) {
        ArrayList<SeatState> result = new ArrayList<>();
        // The output follows the snapshot's order and size: live seats missing from the snapshot
        // are dropped, and a snapshot seat with a live match shows the live data.
        for (SeatState snapshotSeat : snapshot) {
            SeatState displaySeat = snapshotSeat;
            for (SeatState currentSeat : current) {
                if (snapshotSeat.userId.equals(currentSeat.userId)) {
                    displaySeat = currentSeat;
                    break;
                }
            }
            result.add(displaySeat.copy());
        }
        return result;
    }

    private void setOverlayTag(View view, String label, String userId) {
        Object tag = view.getTag();
        // An existing tag object is updated in place; a null user id is stored as "".
        if (tag instanceof UserTag) {
            ((UserTag) tag).label = label;
            ((UserTag) tag).userId = userId != null ? userId : "";
        } else {
            view.setTag(new UserTag(label, userId != null ? userId : ""));
        }
    }

    private static String positionKey(int seatIndex) {
        // Zero-based, so the nine slots are "seat_0" to "seat_8".
        return "seat_" + seatIndex;
    }

    public final void verifyMembershipAsync(String reason, boolean force) {
        HudState state = HudState.INSTANCE;
        // The order is: local membership, then login token, then the interval window, then the
        // running guard. With the last check 10 minutes ago and force false, nothing starts.
        if (!ensureLocalMembershipAllowed(reason)) {
            stopSelf();
            return;
        }
        if (state.loginToken.length() == 0) {
            stopForMembership(reason + ": 未登录");
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && state.lastVipCheckMillis > 0 && now - state.lastVipCheckMillis < VIP_CHECK_INTERVAL_MS) return;
        if (membershipCheckRunning) return;
        // The flag is set before the thread starts, so a second call made in the meantime returns
        // at the guard above.
        membershipCheckRunning = true;
        new Thread(new BackgroundTask(this, state, reason, 2, false), "WeHUD-member-service-check").start();
    }

    private void registerServiceReceiver() {
        // Registering only once keeps a second receiver from piling up on repeated calls.
        if (serviceReceiver != null) return;
        serviceReceiver = new BroadcastMessageReceiver(this, 0);
        // The permission argument limits senders to apps holding INTERNAL_BROADCAST_PERMISSION.
        registerReceiver(serviceReceiver, new IntentFilter("action_to_service"),
                INTERNAL_BROADCAST_PERMISSION, null);
    }

    private void unregisterServiceReceiver() {
        if (serviceReceiver == null) return;
        try {
            // Errors from a receiver that is already unregistered are ignored, and the field is
            // nulled either way.
            unregisterReceiver(serviceReceiver);
        } catch (Exception ignored) {
        }
        serviceReceiver = null;
    }

    public final boolean usesSystemOverlay() {
        try {
            // Metadata is read on every call; only an EMBEDDED_MODE value of true turns the
            // overlay off, and a failed lookup counts as overlay mode.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.getBoolean("com.wehud.web.EMBEDDED_MODE", false)) return false;
        } catch (Exception ignored) {
        }
        return true;
    }
}
