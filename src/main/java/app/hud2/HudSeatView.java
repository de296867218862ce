package app.hud2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.wp.hook.HudService;

import app.hud3.HudSnapshot;

/**
 * One seat of the in-app HUD: draws the snapshot's five rows of three cells.
 */
public final class HudSeatView extends android.view.View {
    public final HudSeatController controller;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public HudSnapshot snapshot;
    public String seatUserId = "";

    public HudSeatView(HudSeatController controller, Context context) {
        super(context);
        this.controller = controller;
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        HudSnapshot snapshot = this.snapshot;
        if (snapshot == null || snapshot.rows == null) return;
        int pad = controller.dp(5.0F);
        int rowCount = Math.max(1, snapshot.rows.length);
        float rowHeight = (getHeight() - pad * 2) / (float) rowCount;
        float cellWidth = (getWidth() - pad * 2) / 3.0F;
        paint.setTextSize(Math.min(rowHeight * 0.72F, controller.dp(11.0F)));
        for (int r = 0; r < snapshot.rows.length; r++) {
            String[] row = snapshot.rows[r];
            if (row == null) continue;
            float baseline = pad + rowHeight * r + rowHeight * 0.78F;
            paint.setTypeface(r == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float tipWidth = r == 0 && row.length > 2 && row[2] != null ? paint.measureText(row[2]) : 0f;
            for (int c = 0; c < row.length && c < 3; c++) {
                String cell = row[c] == null ? "" : row[c];
                if (cell.length() == 0) continue;
                paint.setColor(HudService.displayCellColor(cell));
                // Row 0 holds the name, which takes the width left of the advice at its right end.
                float width = r == 0 ? getWidth() - pad * 3 - tipWidth : cellWidth;
                float x = r == 0 && c == 2 ? getWidth() - pad - tipWidth : pad + cellWidth * c;
                canvas.drawText(r == 0 && c == 2 ? cell : fit(cell, width), x, baseline, paint);
            }
        }
    }

    private String fit(String text, float width) {
        int count = paint.breakText(text, true, width, null);
        return count >= text.length() ? text : text.substring(0, Math.max(0, count));
    }
}
