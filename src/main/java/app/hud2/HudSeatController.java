/*
 * Draws one overlay view per table seat on top of a game activity's container, fed by a copy of
 * the shared HUD state. refresh copies the seats under the state's lock and builds a text key from
 * everything the views show. Only when that key changes does it add or remove views to match the
 * seat count, place new ones at saved or default positions, and update each view's visibility,
 * background and snapshot. The hidden flag and saved positions come from one private preferences
 * file. All placement is clamped to the container's current size, so refresh does nothing until
 * the container is laid out and toggleLabel is set.
 */
package app.hud2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wehud.web.WebGameActivity;
import com.wp.hook.HudService;

import app.hud3.HudSnapshot;
import app.state.HudState;
import app.state.SeatState;

import java.util.ArrayList;
import java.util.HashMap;

public final class HudSeatController {
    public final WebGameActivity activity;
    public final FrameLayout container;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the controller.
     */
    public final Handler handler = new Handler();
    public final ArrayList<HudSeatView> seatViews = new ArrayList<>();
    /**
     * Read from preferences at construction. When true, refresh hides every seat view, and the
     * flag is part of the change key.
     */
    public boolean hidden;
    public TextView toggleLabel;
    /**
     * Starts empty. A built key always begins with "true" or "false", so the first qualifying
     * refresh always rebuilds.
     */
    public String lastState = "";
    public final HudRunnable refreshTask = new HudRunnable(this, 0);
    /**
     * While false, refresh returns at once.
     */
    public boolean shown;

    public HudSeatController(WebGameActivity webGameActivity, FrameLayout frameLayout) {
        this.activity = webGameActivity;
        this.container = frameLayout;
        SharedPreferences sharedPreferences = webGameActivity.getSharedPreferences("wehudweb_in_app_hud", Context.MODE_PRIVATE);
        this.hidden = sharedPreferences.getBoolean("hidden", false);
        // Saves below schema 2 lose their control_x and control_y positions. Writing 2 back makes
        // this reset happen only once per install.
        if (sharedPreferences.getInt("position_schema", 0) < 2) {
            sharedPreferences.edit().remove("control_x").remove("control_y").putInt("position_schema", 2).apply();
        }
    }

    /**
     * Rebuilds the seat views from the current HUD state. A summary key of the state is kept
     * so the views are only touched when something visible has changed.
     */
    public static void refresh(HudSeatController controller) {
        // Layout math divides space by the container's size, so nothing runs before it has a width
        // or after the activity starts finishing.
        if (controller.shown && !controller.activity.isFinishing() && controller.toggleLabel != null && controller.container.getWidth() > 0) {
            HudState state = HudState.INSTANCE;
            int seatCount;
            ArrayList<SeatState> seats;
            // Seats are copied while holding the state's monitor, so the sorting and hashing below
            // work on a stable list.
            synchronized (state) {
                seats = new ArrayList<>();
                for (SeatState seat : state.seats.values()) {
                    seats.add(seat.copy());
                }
                seatCount = state.playerCount;
            }
            // A fixed order means the same set of seats always yields the same key.
            seats.sort(new SeatComparator(0));
            HashMap<Integer, SeatState> bySeat = new HashMap<>();
            int highestSeat = 0;
            for (SeatState seat : seats) {
                int seatIndex = seat.seatIndex;
                // Only seats 1 to 9 can be drawn. Seats outside that range still go into the key
                // and still make the seat list non-empty.
                if (seatIndex >= 1 && seatIndex <= 9) {
                    bySeat.put(seatIndex, seat);
                    highestSeat = Math.max(highestSeat, seat.seatIndex);
                }
            }
            // Worked cases: playerCount 6 with highest seat 8 gives 8 views; no seats and
            // playerCount 0 gives 1; playerCount 12 gives 9.
            int visibleSeats = Math.max(1, Math.min(9, !seats.isEmpty() ? Math.max(seatCount, highestSeat) : seatCount));
            StringBuilder builder = new StringBuilder(128);
            // The hidden flag and the container size are in the key, so toggling or resizing
            // forces a rebuild even when the seats are unchanged. Strings enter as hash codes, so
            // a hash collision would skip an update.
            builder.append(controller.hidden);
            builder.append('|');
            builder.append(controller.container.getWidth());
            builder.append('x');
            builder.append(controller.container.getHeight());
            builder.append('|');
            builder.append(visibleSeats);
            for (SeatState seat : seats) {
                builder.append('|');
                builder.append(seat.seatIndex);
                builder.append(':');
                builder.append(seat.userId.hashCode());
                builder.append(':');
                builder.append(safeHash(seat.nickname));
                builder.append(':');
                builder.append(safeHash(seat.statSummary));
                builder.append(':');
                builder.append(safeHash(seat.statRaw));
                builder.append(':');
                builder.append(seat.statUpdatedAt);
                builder.append(':');
                builder.append(seat.statFromCache);
                builder.append(':');
                builder.append(safeHash(seat.liveAdvice));
                builder.append(':');
                builder.append(safeHash(seat.liveAction));
                builder.append(':');
                builder.append(seat.liveAmount);
                builder.append(':');
                builder.append(seat.liveUpdatedAt);
            }

            String stateKey = builder.toString();
            if (!stateKey.equals(controller.lastState)) {
                controller.lastState = stateKey;
                controller.toggleLabel.setText(controller.hidden ? "\u663e\u793a" : "\u9690\u85cf");
                // The label is re-clamped here because the container may have changed size since
                // it was placed.
                controller.keepInBounds(controller.toggleLabel);
                FrameLayout container = controller.container;
                ArrayList<HudSeatView> seatViews = controller.seatViews;

                // Views are trimmed from the end, so view i always stands for seat i+1.
                while (seatViews.size() > visibleSeats) {
                    container.removeView(seatViews.remove(seatViews.size() - 1));
                }

                while (seatViews.size() < visibleSeats) {
                    int index = seatViews.size();
                    HudSeatView seatView = new HudSeatView(controller, controller.activity);
                    // Uses the placeholder for this seat number, falling back to placeholder 0
                    // when none exists.
                    HudSnapshot snapshot = HudService.placeholderDisplay(index + 1);
                    if (snapshot == null) {
                        snapshot = HudService.placeholderDisplay(0);
                    }
                    seatView.snapshot = snapshot;
                    seatView.invalidate();
                    seatView.setBackground(controller.seatBackground(false, false));
                    seatView.setOnClickListener(new SeatClickListener(controller, seatView));
                    String key = "seat_" + index;
                    // This key is the same one placeView reads with the _x and _y suffixes.
                    seatView.setOnTouchListener(new HudTouchListener(controller, key));

                    // Default seat positions around the table, relative to the container size.
                    int seatWidth = controller.dp(116.0F);
                    int areaWidth = Math.max(container.getWidth(), controller.dp(12.0F) * 2 + seatWidth);
                    int seatHeight = controller.dp(78.0F);
                    int areaHeight = Math.max(container.getHeight(), controller.dp(12.0F) * 2 + seatHeight);
                    int margin = controller.dp(12.0F);
                    int rightX = Math.max(margin, areaWidth - seatWidth - margin);
                    int leftX = Math.max(margin, Math.round(0.05F * areaWidth));
                    int rightEdgeX = controller.clampX(Math.round(0.72F * areaWidth), seatWidth);
                    int upperMidX = controller.clampX(Math.round(0.34F * areaWidth), seatWidth);
                    int upperSeatCenterX = controller.clampX(Math.round(areaWidth * 0.53F), seatWidth);
                    int centerX = Math.max(margin, (areaWidth - seatWidth) / 2);
                    int topY = controller.clampY(Math.round(0.16F * areaHeight), seatHeight);
                    int upperY = controller.clampY(Math.round(0.28F * areaHeight), seatHeight);
                    int middleY = controller.clampY(Math.round(0.5F * areaHeight), seatHeight);
                    int lowerY = controller.clampY(Math.round(0.74F * areaHeight), seatHeight);
                    int bottomY = controller.clampY(Math.round(0.84F * areaHeight), seatHeight);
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
                    // visibleSeats is at most 9, so index is at most 8. The min only guards the
                    // array bound.
                    int[] position = positions[Math.min(index, 8)];
                    controller.placeView(seatView, "seat_" + index, position[0], position[1], seatWidth, seatHeight);
                    seatViews.add(seatView);
                }

                for (int i = 0; i < controller.seatViews.size(); ++i) {
                    HudSeatView seatView = controller.seatViews.get(i);
                    SeatState seat = bySeat.get(i + 1);
                    // A view is shown when the HUD is not hidden and either no seats are known, so
                    // placeholders fill the table, or this seat has data.
                    seatView.setVisibility(!controller.hidden && (seats.isEmpty() || seat != null) ? View.VISIBLE : View.GONE);
                    if (seatView.getVisibility() == View.VISIBLE) {
                        controller.keepInBounds(seatView);
                        HudSnapshot snapshot;
                        if (seat == null) {
                            snapshot = HudService.placeholderDisplay(i + 1);
                        } else {
                            snapshot = HudService.displayForSeat(seat);
                        }

                        // Empty when the slot is a placeholder.
                        seatView.seatUserId = seat != null ? seat.userId : "";
                        seatView.setBackground(controller.seatBackground(snapshot.highlighted, snapshot.warning));
                        seatView.snapshot = snapshot;
                        seatView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Both null and any string whose hash is 0 map to 0 in the change key.
     */
    public static int safeHash(String s) {
        if (s == null) {
            return 0;
        }
        return s.hashCode();
    }

    /**
     * A saved position overrides the default. Before the container is measured, it is only kept
     * non-negative; keepInBounds clamps it later.
     */
    public final void placeView(View view, String key, int defaultX, int defaultY, int width, int height) {
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("wehudweb_in_app_hud", Context.MODE_PRIVATE);
        int savedX = sharedPreferences.getInt(key.concat("_x"), defaultX);
        int savedY = sharedPreferences.getInt(key.concat("_y"), defaultY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        boolean measured = this.container.getWidth() > 0 && this.container.getHeight() > 0;
        layoutParams.leftMargin = measured ? clampX(savedX, width) : Math.max(0, savedX);
        layoutParams.topMargin = measured ? clampY(savedY, height) : Math.max(0, savedY);
        this.container.addView(view, layoutParams);
    }

    /**
     * Keeps a view of the given width inside the container. A view wider than it is pinned to
     * 0.
     */
    public final int clampX(int x, int width) {
        return Math.max(0, Math.min(Math.max(0, this.container.getWidth() - width), x));
    }

    /**
     * Vertical counterpart of clampX. Example: height 1000, view 78, y 990 gives 922.
     */
    public final int clampY(int y, int height) {
        return Math.max(0, Math.min(Math.max(0, this.container.getHeight() - height), y));
    }

    public final int dp(float value) {
        // Converts density-independent units to pixels. Example: 116 at density 2.75 gives 319.
        return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void keepInBounds(View view) {
        // Only works on views added with FrameLayout params, as placeView does; any other params
        // type throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int clampedX = clampX(layoutParams.leftMargin, layoutParams.width);
        int clampedY = clampY(layoutParams.topMargin, layoutParams.height);
        // setLayoutParams triggers a new layout, so it is called only when a margin actually
        // moved.
        if (clampedX != layoutParams.leftMargin || clampedY != layoutParams.topMargin) {
            layoutParams.leftMargin = clampedX;
            layoutParams.topMargin = clampedY;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Warning overrides highlight for both the fill and the stroke colour.
     */
    public final GradientDrawable seatBackground(boolean highlighted, boolean warning) {
        int fillColor;
        int strokeColor;
        if (warning) {
            fillColor = Color.argb(224, 70, 29, 43);
        } else {
            fillColor = highlighted ? Color.argb(224, 9, 75, 67) : Color.argb(224, 15, 42, 65);
        }
        if (warning) {
            strokeColor = Color.argb(225, 255, 116, 116);
        } else {
            strokeColor = highlighted ? Color.argb(225, 78, 227, 178) : Color.argb(210, 89, 166, 192);
        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(dp(9.0f));
        // The stroke stays at least 1 px on low-density screens where dp(1) could round to 0.
        gradientDrawable.setStroke(Math.max(1, dp(1.0f)), strokeColor);
        return gradientDrawable;
    }
}
