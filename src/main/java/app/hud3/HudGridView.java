package app.hud3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.wp.hook.HudService;

/**
 * One seat window: row 0 is the name with the advice at its right end, rows 1-4 are three cells
 * each.
 */
public final class HudGridView extends View {
    public final HudService service;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public HudCard snapshot;

    public HudGridView(HudService service, Context context) {
        super(context);
        this.service = service;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        HudCard card = snapshot;
        if (card == null || card.rows == null || card.rows.length == 0) return;
        int pad = service.dp(6);
        float width = getWidth() - pad * 2;
        float rowHeight = (getHeight() - pad * 2) / (float) card.rows.length;
        for (int r = 0; r < card.rows.length; r++) {
            String[] row = card.rows[r];
            if (row == null) continue;
            float baseline = pad + rowHeight * (r + 1) - rowHeight * 0.25f;
            paint.setTextSize(service.sp(r == 0 ? 12 : 11));
            paint.setTypeface(r == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (r == 0) {
                String name = row.length > 0 && row[0] != null ? row[0] : "";
                String tip = row.length > 2 && row[2] != null ? row[2] : "";
                float tipWidth = paint.measureText(tip);
                paint.setColor(Color.WHITE);
                canvas.drawText(name.substring(0, paint.breakText(name, true, Math.max(0f, width - tipWidth - pad), null)), pad, baseline, paint);
                paint.setColor(HudService.cellColor(tip));
                canvas.drawText(tip, pad + width - tipWidth, baseline, paint);
                continue;
            }
            float cellWidth = width / 3f;
            for (int c = 0; c < row.length && c < 3; c++) {
                String cell = row[c] == null ? "" : row[c];
                paint.setColor(HudService.cellColor(cell));
                canvas.drawText(cell, pad + cellWidth * c, baseline, paint);
            }
        }
    }
}
