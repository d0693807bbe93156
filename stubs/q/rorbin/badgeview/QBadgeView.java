// Replacement of the BadgeView library's badge view: a red round number at the top end of the bound view, hidden at 0.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
    private String text = "";

    public QBadgeView(Context context) {
        super(context);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        setVisibility(GONE);
    }

    @Override
    public Badge setBadgeNumber(int number) {
        // Negative numbers show here as digits with a minus sign, where the library's QBadgeView
        // draws a plain dot instead.
        text = number > 99 ? "99+" : String.valueOf(number);
        setVisibility(number == 0 ? GONE : VISIBLE);
        requestLayout();
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1;
        params.setMarginEnd(Math.round(offsetX * scale));
        params.topMargin = Math.round(offsetY * scale);
        setLayoutParams(params);
        return this;
    }

    /** Adds the badge over the target, a ViewGroup, in place of a badge bound to it before. */
    @Override
    public Badge bindTarget(View target) {
        // Unlike the library, which wraps any target that has a parent in a new container, this
        // stub needs a ViewGroup target and adds the badge as its child.
        if (!(target instanceof ViewGroup)) throw new IllegalArgumentException("The badge target must be a ViewGroup");
        ViewGroup group = (ViewGroup) target;
        for (int i = group.getChildCount() - 1; i >= 0; i--)
            if (group.getChildAt(i) instanceof QBadgeView) group.removeViewAt(i);
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        group.addView(this, params);
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(paint.getTextSize() * 1.6f);
        setMeasuredDimension(Math.max(height, Math.round(paint.measureText(text) + height * 0.6f)), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.rgb(229, 57, 53));
        canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, w / 2, h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
