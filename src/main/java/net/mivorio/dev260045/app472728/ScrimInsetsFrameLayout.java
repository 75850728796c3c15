/*
 * Paints a scrim drawable over the system-window inset bands around a FrameLayout's children. The
 * constructors read the drawable from styled attributes. fitSystemWindows stores the insets, turns
 * drawing on only when a scrim exists, and schedules a redraw. draw then paints four edge bands on
 * top of the children. Attach and detach link and unlink the drawable's callback.
 */
package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Drawable used for every band; null when the attribute is absent, which keeps painting off.
     */
    private Drawable scrim;
    /**
     * Reused for each band so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call, and draw paints nothing while it is null.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
        readAttributes(context, attr, defStyle);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attr) {
        super(context, attr);
        readAttributes(context, attr, 0);
    }

    private void readAttributes(final Context context, final AttributeSet attr, final int defStyle) {
        // Index 0 below is the first attribute listed in this styleable.
        final TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a==null) return;
        scrim = a.getDrawable(0);
        // Recycling must come after getDrawable, because the array must not be read once recycled.
        a.recycle();
        // Lets the framework skip this view's own draw pass until fitSystemWindows finds a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the bands fixed to the visible edges instead of
            // scrolling with the content.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, w, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, h - insets.bottom, w, h);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
            // Side bands run only between the top and bottom insets, so corners are painted once.
            // With w=1080, h=1920, top=75, bottom=126 and left=0, this band is (0,75,0,1794),
            // which has zero width.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Undoes the scroll translation for whatever draws after this.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so that later changes to the caller's Rect do not move the stored bands.
        this.insets = new Rect(insets);
        if (scrim == null) setWillNotDraw(true);
        else setWillNotDraw(false);
        ViewCompat.postInvalidateOnAnimation(this);
        // Super is not called, so no padding is applied, and true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or changing scrim invalidate this view. It is cleared on detach so
            // the drawable stops referencing the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback cb) {
        insetsCallback = cb;
    }

    public interface InsetsCallback {
    }
}
