package app.ui.annotations;

import app.util.AppUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import c.b.a.p;

import com.ellatia.mainscanner.R;

public abstract class AnnotationShape extends p {
    public Paint paint;
    public int color;
    public Rect bounds;
    public boolean selected = false;

    public PointF handleOffset = new PointF();

    public AnnotationShape(Context context, c.b.a.b0.a_2 doodle, int order, float x, float y) {
        super(doodle, order, x, y);
        bounds = new Rect();
        paint = new Paint();
        color = b.k.e.a_2.c(context, R.color.colorPrimary);
    }

    @Override
    public void i(Canvas canvas) {
        if (s) {
            int save = canvas.save();
            float scale = 1f / b_4.getDoodleScale();

            canvas.scale(scale, scale, i - c_4.x, j_2 - c_4.y);
            bounds.set(p);

            AppUtils.scaleRect(bounds, b_4.getDoodleScale(),
                    i - c_4.x, j_2 - c_4.y);

            float unitSize = b_4.getUnitSize();
            bounds.left -= unitSize * 3;
            bounds.top -= unitSize * 3;
            bounds.right += unitSize * 3;
            bounds.bottom += unitSize * 3;

            //Paint it with a transparent shade
            paint.setShader(null);
            paint.setColor( 0x888888 );
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1f);
            canvas.drawRect(bounds, paint);

            //Draw the selection border
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unitSize * 3f);
            paint.setPathEffect(new DashPathEffect(new float[] { 60, 60 }, 0 ));
            canvas.drawRect(bounds, paint);
            paint.setPathEffect(null);

            canvas.drawLine(bounds.right, bounds.top + bounds.height() / 2,
                    bounds.right + 19 * unitSize, bounds.top + bounds.height() / 2, paint);
            canvas.drawCircle(bounds.right + 27 * unitSize, bounds.top + bounds.height() / 2, unitSize * 8, paint);

            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean l(float touchX, float touchY) {
        float locationX = c_4.x;
        float locationY = c_4.y;
        PointF point = AppUtils.rotatePoint(handleOffset, (int) -a_6, touchX - locationX, touchY - locationY,
                i - locationX, j_2 - locationY);
        bounds.set(p);
        float padding = b_4.getUnitSize() * 13f / b_4.getDoodleScale();
        bounds.top -= padding;
        bounds.right += padding;
        bounds.bottom += padding;

        //Only the handle area to the right of the bounds counts as a hit
        if (point.x >= bounds.right && point.x <= b_4.getUnitSize() * 35f / b_4.getDoodleScale() + bounds.right) {
            if (point.y >= bounds.top && point.y <= bounds.bottom)
                return true;
        }
        return false;
    }

    @Override
    public boolean m() {
        return selected;
    }

    @Override
    public void n(boolean b) {
        selected = b;
    }
}
