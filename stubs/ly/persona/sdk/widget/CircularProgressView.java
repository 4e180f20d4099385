// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring that draws progress / max of a full turn clockwise from the top (a quarter turn when
 * indeterminate).
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean indeterminate;
    private int maxProgress = 100;
    private int progress;

    public CircularProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; invalidate(); }
    public void setColor(int color) { paint.setColor(color); invalidate(); }
    public void setThickness(int px) { paint.setStrokeWidth(px); invalidate(); }
    public void setMaxProgress(int max) { maxProgress = max; invalidate(); }
    public int getMaxProgress() { return maxProgress; }
    public void setProgress(int progress) { this.progress = progress; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = indeterminate ? 90 : 360f * progress / maxProgress;
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
